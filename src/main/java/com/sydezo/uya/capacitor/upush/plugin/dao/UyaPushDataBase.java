/*
 * Opens the app-local SQLite file uya_msg_queue.db at schema version 1, and creates the MSG_QUEUE
 * and CALL_STATUS tables when that file is first made. CallStatusSqlite reaches CALL_STATUS
 * through this helper.
 */
package com.sydezo.uya.capacitor.upush.plugin.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UyaPushDataBase extends SQLiteOpenHelper {
    private static final String tag = UyaPushDataBase.class.toString();
    private static final String NAME = "uya_msg_queue.db";
    private static final int VERSION = 1;

    public UyaPushDataBase(Context context, String name, SQLiteDatabase.CursorFactory factory,
                           int version) {
        super(context, name, factory, version);
    }

    public UyaPushDataBase(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public UyaPushDataBase(Context context) {
        this(context, NAME, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist, so an existing file never gets its
        // tables recreated.
        db.execSQL("CREATE TABLE MSG_QUEUE (msg_id VARCHAR NOT NULL, user_id TEXT NOT NULL, " +
                "payload TEXT NOT NULL, push_time TIMESTAMP NOT NULL, offline INTEGER, finished INTEGER, " +
                "handle_priority INTEGER, revoke INTEGER)");
        db.execSQL("CREATE TABLE CALL_STATUS (call_id VARCHAR PRIMARY KEY, time INTEGER, extra VARCHAR, " +
                "status INTEGER NOT NULL)");
    }

    /**
     * Leaves the schema as it is, so raising VERSION alone adds no tables or columns to an
     * existing database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
