/*
 * Exercises DAOParking's queries on real SQLite under Robolectric. It covers per-user lists
 * ordered by end date, the variant that skips hidden notifications, and lookup by plate and zone.
 * It also checks that opening a version 5 database through DatabaseHelper leaves a usable parkings
 * table.
 */
package com.telvero.library.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DAOParkingTest {

    /**
     * Builds a parking that ends at end and starts one hour earlier, inserted at its start, always
     * with tariff 1 and zone 10, so getByPlate can find it by that zone.
     */
    private static DBModelParking parking(String user, String plate, DateTime end, boolean hidden) {
        DBModelParking p = new DBModelParking();
        p.user = user;
        p.plate = plate;
        p.tariffId = "1";
        p.zoneId = "10";
        p.zoneDescription = "Centre";
        p.parkingDetails = "{}";
        p.startDate = end.minusHours(1);
        p.insertedDate = p.startDate;
        p.endDate = end;
        p.hiddenNotification = hidden;
        return p;
    }

    @Test
    public void storesParkingsAndListsThemByEndDate() throws Exception {
        // SQLiteDatabase.create(null) opens an in-memory database, so the table lives only for
        // this test.
        AndroidConnectionSource source = new AndroidConnectionSource(SQLiteDatabase.create(null));
        TableUtils.createTable(source, DBModelParking.class);
        DAOParking dao = new DAOParking(source, DBModelParking.class);
        DateTime now = new DateTime(2026, 12, 17, 10, 0);
        dao.create(parking("ana", "1111AAA", now.plusHours(2), false));
        dao.create(parking("ana", "2222BBB", now.plusHours(1), true));
        dao.create(parking("bob", "3333CCC", now, false));

        // ana's two parkings come back earliest end first: 2222BBB, ending at now plus one hour,
        // before 1111AAA at now plus two. bob's parking is left out.
        List<DBModelParking> ana = dao.getOrderedByEndDate("ana");
        assertEquals(2, ana.size());
        assertEquals("2222BBB", ana.get(0).plate);
        assertEquals(now.plusHours(2).getMillis(), ana.get(1).endDate.getMillis());
        // Only 1111AAA remains, since 2222BBB was created with hiddenNotification true.
        assertEquals(1, dao.getOrderedByEndDateNotHidden("ana").size());
        assertEquals("1111AAA", dao.getByPlate("1111AAA", "10").plate);
    }

    @Test
    public void anUpgradeFromVersion5RecreatesTheParkingsTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writes a version 5 file under the helper's database name whose parkings table has only
        // id and plate. It is closed so DatabaseHelper opens the same file and runs its upgrade.
        SQLiteDatabase old = context.openOrCreateDatabase(DatabaseHelper.DATABASE_NAME, 0, null);
        old.execSQL("CREATE TABLE `parkings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `plate` VARCHAR)");
        old.setVersion(5);
        old.close();

        DAOParking dao = new DatabaseHelper(context).getParkingDAO();
        // Creating a full row succeeds only if the upgrade rebuilt the table with every
        // DBModelParking column.
        dao.create(parking("ana", "1111AAA", new DateTime(), false));
        assertEquals("1111AAA", dao.getOrderedByEndDate("ana").get(0).plate);
    }
}
