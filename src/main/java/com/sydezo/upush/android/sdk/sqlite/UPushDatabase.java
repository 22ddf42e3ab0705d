/*
 * Defines and opens the SQLite file used by the three DAOs, each of which builds its own instance
 * with the default name and version 2. SQLiteOpenHelper calls onCreate when the file does not
 * exist yet and onUpgrade when the file's stored version is lower, so both paths must end in the
 * same schema.
 */
package com.sydezo.upush.android.sdk.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UPushDatabase extends SQLiteOpenHelper {

    private static final String TAG = UPushDatabase.class.toString();

    public UPushDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    public UPushDatabase(Context context, String name, int version) {
        this(context, name, null, version);
    }
    public UPushDatabase(Context context) {
        // Raising this version number is what makes SQLiteOpenHelper run onUpgrade on existing
        // files, so the number and the checks in onUpgrade have to change together.
        this(context, "upush2.db", 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // PROPERTY_KEY as primary key is what DictionaryDao's lookup before insert or update
        // relies on.
        db.execSQL("CREATE TABLE UPUSH_DICTIONARY " +
                "(" +
                "PROPERTY_KEY VARCHAR PRIMARY KEY, " +
                "BOOL_VALUE BOOLEAN, " +
                "INT_VALUE INTEGER, " +
                "STRING_VALUE VARCHAR" +
                ")");

        db.execSQL("CREATE TABLE UPUSH_APP (" +
                "package_name TEXT PRIMARY KEY, " +
                "app_id TEXT NOT NULL, " +
                "app_key TEXT NOT NULL, " +
                "device_id TEXT NOT NULL, " +
                "gate_ip TEXT, " +
                "gate_port INTEGER, " +
                "conn_ip TEXT, " +
                "conn_port INTEGER, " +
                "push_token TEXT, " +
                "user_id TEXT, " +
                "strict INTEGER, " +
                "login_time INTEGER, " +
                "status INTEGER" +
                ")");

        // The version 2 message table, as onUpgrade makes it: msg_id may be null
        db.execSQL("CREATE TABLE UPUSH_MSG (" +
                "msg_id VARCHAR, " +
                "payload TEXT NOT NULL, " +
                "push_time TIMESTAMP NOT NULL, " +
                "offline INTEGER, " +
                "user_id VARCHAR, " +
                "finished BOOLEAN, " +
                "revoke BOOLEAN)");

        // The index covers the msg_id filter used by MessageDao's queryMessage and hasSamePayload.
        db.execSQL("CREATE INDEX MSG_ID_INDEX on UPUSH_MSG(msg_id desc)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table discards every message stored before version 2; UPUSH_APP and
        // UPUSH_DICTIONARY are left intact.
        if (oldVersion < 2) {
            // Version 2 recreates the message table with a nullable msg_id
            db.execSQL("DROP TABLE UPUSH_MSG");
            db.execSQL("CREATE TABLE UPUSH_MSG (" +
                    "msg_id VARCHAR, " +
                    "payload TEXT NOT NULL, " +
                    "push_time TIMESTAMP NOT NULL, " +
                    "offline INTEGER, " +
                    "user_id VARCHAR, " +
                    "finished BOOLEAN, " +
                    "revoke BOOLEAN)");
            db.execSQL("CREATE INDEX MSG_ID_INDEX on UPUSH_MSG(msg_id desc)");
        }
    }
}
