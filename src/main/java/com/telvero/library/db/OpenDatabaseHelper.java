package com.telvero.library.db;

import android.content.Context;

/**
 * The one DatabaseHelper of the process. It is built on the application context the first time it
 * is asked for, and the same instance is returned from any thread afterwards.
 */
public class OpenDatabaseHelper extends DatabaseHelper
{
	private static OpenDatabaseHelper helper;

	private OpenDatabaseHelper(Context context)
	{
		super(context);
	}

	public static synchronized OpenDatabaseHelper getHelper(Context context)
	{
		if (helper == null)
		{
			helper = new OpenDatabaseHelper(context.getApplicationContext());
		}
		return helper;
	}
}
