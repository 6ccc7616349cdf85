/*
 * Keeps heartbeat values as single text rows and reads or clears them in bulk, using the database
 * field inherited from CommonDataAccess. save appends one row, findAll returns every stored value,
 * and deleteAll empties the table.
 */
package com.tormetia.aem.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tormetia.aem.data.SQLHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes rows of the Heartbeat table through the database held by CommonDataAccess.
 */
public class HeartBeatDataAccess extends CommonDataAccess
{
	private static final String TAG = "HeartBeatDataAccess";
	/**
	 * Index 1 of this projection is COLUMN_VALUE, which findAll reads by position.
	 */
	private String[] allHeartbeatFields = { SQLHelper.COLUMN_ID,
			SQLHelper.COLUMN_VALUE};

	public HeartBeatDataAccess(Context context) 
	{
		super(context);
	}

	public void save(String value)
	{
		android.util.Log.i(TAG, "saving value " + value);

		ContentValues logValues = new ContentValues();
		logValues.put(SQLHelper.COLUMN_VALUE, value);

		database.insert(SQLHelper.TABLE_HEARTBEAT, null, logValues);
	}

	public List<String> findAll()
	{
		android.util.Log.i(TAG, "Retrieving all logs");

		List<String> values = new ArrayList<String>();

		Cursor cursor = null;

		try
		{
			cursor = database.query(SQLHelper.TABLE_HEARTBEAT,
					allHeartbeatFields, null, null, null, null, null);

			// An empty table makes moveToFirst return false, and the method then returns an empty
			// list.
			if (cursor.moveToFirst())
			{
				do {
					// Reads by position, so reordering allHeartbeatFields would return ids instead
					// of values.
					values.add(cursor.getString(1));
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			// make sure to close the cursor
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return values;
	}

	public void deleteAll()
	{
		// A null where clause deletes every row in the table.
		database.delete(SQLHelper.TABLE_HEARTBEAT, null, null);
	}
}
