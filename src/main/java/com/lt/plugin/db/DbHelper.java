/*
 * Lazily builds one process-wide SQLiteOpenHelper for "app_ym.db" at schema version 1 and hands
 * out its writable database. The method is synchronized so concurrent first calls create only one
 * instance.
 */
package com.lt.plugin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    private static SQLiteOpenHelper instance = null;

    private DbHelper(Context context, String name,  SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    static synchronized SQLiteDatabase getDatabase(Context context) {
        if (instance == null) {
            // The application context is used so the shared helper does not keep the caller's
            // context alive.
            instance = new DbHelper(context.getApplicationContext(), "app_ym.db", null, 1);
        }

        return instance.getWritableDatabase();
    }

    /**
     * No schema is created or migrated here; tables exist only as created through SQL sent to
     * Db.execSQL.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
