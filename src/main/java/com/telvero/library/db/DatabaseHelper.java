/*
 * Opens the app's SQLite database through OrmLite, creating the operation and parking tables and
 * migrating them when the stored version is below DATABASE_VERSION. Each getter builds its DAO on
 * first call and caches it in a field for the life of the helper. The operation, parking and map
 * street-section geometry DAOs run on this helper's connection source; the other getters build
 * theirs from a File. onUpgrade drops or alters tables and then calls onCreate to rebuild anything
 * it dropped.
 */
package com.telvero.library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper
{
	public static final String DATABASE_NAME = "integra_parking.db";
	/**
	 * Raising this makes onUpgrade run with the stored version as oldVersion; the migration steps
	 * there are keyed to these numbers.
	 */
	public static final int DATABASE_VERSION = 10;

	private static final String TAG = "DatabaseHelper";

	private DAOOperation operationDAO = null;
	private DAOParking parkingDAO = null;
	private DAOStreetSectionsGeometry streetSectionsGeometryDAO = null;
	private DAOStreetSectionsGrid streetSectionsGridDAO = null;
	private DAOStreetSectionsGridGeometry streetSectionsGridGeometryDAO = null;
	private DAOStreetSectionsTariffs streetSectionsTariffsDAO = null;
	private DAOMapStreetSectionGeometry mapStreetSectionGeometryDAO = null;
	private DAOMapDataVersion mapDataVersionDAO = null;
	private DAOStreets streetsDAO = null;

	public DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		try
		{
			// IfNotExists lets onUpgrade call this method again without failing on tables it kept.
			TableUtils.createTableIfNotExists(connectionSource, DBModelOperation.class);
			TableUtils.createTableIfNotExists(connectionSource, DBModelParking.class);
		}
		catch (final SQLException e)
		{
			com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
			// onCreate declares no checked exception, so the failure is wrapped and rethrown,
			// which stops the database open.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		try
		{
			// Steps add up by stored version: from 2 both tables are dropped and recreated empty,
			// from 4 only parkings is, and from 7 nothing is dropped and both columns are added.
			if (oldVersion < 3)
			{
				TableUtils.dropTable(connectionSource, DBModelOperation.class, true);
			}
			if (oldVersion < 6)
			{
				TableUtils.dropTable(connectionSource, DBModelParking.class, true);
			}
			// Below 6 the parkings table was just dropped; onCreate below recreates it with
			// these columns, so they are added only to a table that was kept.
			if (oldVersion >= 6 && oldVersion < 9)
			{
				getParkingDAO().executeRaw("ALTER TABLE `parkings` ADD COLUMN hiddenNotification INTEGER DEFAULT 0;");
			}
			if (oldVersion >= 6 && oldVersion < 10)
			{
				getParkingDAO().executeRaw("ALTER TABLE `parkings` ADD COLUMN read INTEGER DEFAULT 0;");
			}
			onCreate(database, connectionSource);
		}
		catch (SQLException e)
		{
			com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike getParkingDAO, a failure here reaches the caller as SQLException.
	 */
	public DAOOperation getOperationDAO() throws SQLException
	{
		if (operationDAO == null)
		{
			operationDAO = new DAOOperation(getConnectionSource(), DBModelOperation.class);
		}
		return operationDAO;
	}

	/**
	 * If the constructor throws, the exception is dropped and null is returned, and the next call
	 * tries again.
	 */
	public DAOParking getParkingDAO()
	{
		if (parkingDAO == null)
		{
			try
			{
				parkingDAO = new DAOParking(getConnectionSource(), DBModelParking.class);
			}
			catch (SQLException e)
			{

			}
		}
		return parkingDAO;
	}

	/**
	 * The file is used only on the first call; later calls return the cached DAO whatever file
	 * they pass, and the same holds for the other File-taking getters.
	 */
	public DAOStreetSectionsGeometry getStreetSectionsGeometryDAO(File file)
	{
		if (streetSectionsGeometryDAO == null)
		{
			streetSectionsGeometryDAO = new DAOStreetSectionsGeometry(file);
		}
		return streetSectionsGeometryDAO;
	}

	public DAOStreetSectionsGrid getStreetSectionsGridDAO(File file)
	{
		if (streetSectionsGridDAO == null)
		{
			streetSectionsGridDAO = new DAOStreetSectionsGrid(file);
		}
		return streetSectionsGridDAO;
	}

	public DAOStreetSectionsGridGeometry getStreetSectionsGridGeometryDAO(File file)
	{
		if (streetSectionsGridGeometryDAO == null)
		{
			streetSectionsGridGeometryDAO = new DAOStreetSectionsGridGeometry(file);
		}
		return streetSectionsGridGeometryDAO;
	}

	public DAOStreetSectionsTariffs getStreetSectionsTariffsDAO(File file)
	{
		if (streetSectionsTariffsDAO == null)
		{
			streetSectionsTariffsDAO = new DAOStreetSectionsTariffs(file);
		}
		return streetSectionsTariffsDAO;
	}

	public DAOMapDataVersion getMapDataVersionDAO(File file)
	{
		if (mapDataVersionDAO == null)
		{
			mapDataVersionDAO = new DAOMapDataVersion(file);
		}
		return mapDataVersionDAO;
	}

	public DAOMapStreetSectionGeometry getMapStreetSectionGeometryDAO()
	{
		if (mapStreetSectionGeometryDAO == null)
		{
			try
			{
				mapStreetSectionGeometryDAO =
						new DAOMapStreetSectionGeometry(getConnectionSource(),
								DBModelMapStreetSectionGeometry.class);
			}
			catch (Exception e)
			{

			}
		}
		return mapStreetSectionGeometryDAO;
	}

	public DAOStreets getStreetsDAO(File file)
	{
		if (streetsDAO == null)
		{
			streetsDAO = new DAOStreets(file);
		}
		return streetsDAO;
	}
}
