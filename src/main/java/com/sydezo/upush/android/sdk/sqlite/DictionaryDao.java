/*
 * Stores settings as key/value rows in UPUSH_DICTIONARY, one row per key with separate BOOL_VALUE,
 * INT_VALUE and STRING_VALUE columns. Each put method first looks the key up through rowId, then
 * inserts a new row or updates the existing one, and each get method reads back only its own
 * column. Because a put writes just the key and its own column, one key can hold a string, a
 * boolean and an int at once without one overwriting another.
 */
package com.sydezo.upush.android.sdk.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DictionaryDao {
    private final String TAG = DictionaryDao.class.toString();

    private UPushDatabase database;

    public DictionaryDao(Context context) {
        database = new UPushDatabase(context);
    }

    public void putString(String property, String value) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("PROPERTY_KEY", property);
        values.put("STRING_VALUE", value);

        // PROPERTY_KEY is the primary key, so a plain insert for a key already stored would be
        // rejected; this lookup is what chooses update instead.
        long found = rowId(property);
        if (found == -1) {
            db.insert("UPUSH_DICTIONARY", null, values);
        } else {
            db.update("UPUSH_DICTIONARY", values, "PROPERTY_KEY = ?", new String[]{property});
        }
    }

    public void putBoolean(String property, boolean value) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("PROPERTY_KEY", property);
        values.put("BOOL_VALUE", value);

        long found = rowId(property);
        if (found == -1) {
            db.insert("UPUSH_DICTIONARY", null, values);
        } else {
            db.update("UPUSH_DICTIONARY", values, "PROPERTY_KEY = ?", new String[]{property});
        }
    }

    public String getString(String property) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query("UPUSH_DICTIONARY", new String[]{"STRING_VALUE"},
                "PROPERTY_KEY = ?",
                new String[]{property},
                null, null, null);
        // Stays null both when the key is absent and when only a boolean or int was stored under
        // it.
        String value = null;
        while (cursor.moveToNext()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    public boolean getBoolean(String property, boolean defValue) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query("UPUSH_DICTIONARY", new String[]{"BOOL_VALUE"},
                "PROPERTY_KEY = ?",
                new String[]{property},
                null, null, null);
        // defValue survives only when no row exists for the key; once any put has created the row,
        // its BOOL_VALUE is read instead.
        boolean value = defValue;
        while (cursor.moveToNext()) {
            value = cursor.getInt(0) != 0;
        }
        cursor.close();
        return value;
    }

    public void putInt(String property, int value) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("PROPERTY_KEY", property);
        values.put("INT_VALUE", value);
        long found = rowId(property);
        if (found == -1) {
            db.insert("UPUSH_DICTIONARY", null, values);
        } else {
            db.update("UPUSH_DICTIONARY", values, "PROPERTY_KEY = ?", new String[]{property});
        }
    }

    /**
     * queryInt returns null only when no row has the key, so getInt("x", 5) gives 5 until
     * something is stored under "x".
     */
    public int getInt(String property, int defValue) {
        Integer found = queryInt(property);
        if (found == null) {
            return defValue;
        } else {
            return found;
        }
    }

    public void close() {
        database.close();
    }

    public Integer queryInt(String property) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor result = db.query("UPUSH_DICTIONARY", new String[]{"INT_VALUE"},
                "PROPERTY_KEY = ?",
                new String[]{property},
                null, null, null);
        Integer value = null;
        while (result.moveToNext()) {
            value = result.getInt(0);
        }
        result.close();
        return value;
    }

    // Returns the row id of the property, or -1 when it is not stored
    private long rowId(String property) {
        SQLiteDatabase db = database.getReadableDatabase();
        // rowid is SQLite's implicit row number, present because the table is not declared WITHOUT
        // ROWID; the -1 set below is returned only when the query finds no row.
        Cursor result = db.query("UPUSH_DICTIONARY", new String[]{"rowid"},
                "PROPERTY_KEY = ?",
                new String[]{property},
                null, null, null);
        long rowId = -1L;
        while (result.moveToNext()) {
            rowId = result.getLong(0);
        }
        result.close();
        return rowId;
    }
}
