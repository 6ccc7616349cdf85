package com.tormetia.aem.data.model;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tormetia.aem.data.SQLHelper;

/**
 * Base of the data access classes: opens and closes the logging database.
 */
public class CommonDataAccess {
    protected SQLiteDatabase database;
    private SQLHelper dbHelper;

    public CommonDataAccess(Context context) {
        dbHelper = new SQLHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
}
