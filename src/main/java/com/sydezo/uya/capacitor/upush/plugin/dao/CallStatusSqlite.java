/*
 * Keeps one status row per call ID in the CALL_STATUS table of the database that UyaPushDataBase
 * opens. add inserts a call at status 1, with the message serialized to JSON by Gson, but only
 * when getStatus finds no row for that ID. setStatus then raises the stored status and never
 * lowers it. It does nothing for an unknown ID. getLatest reads back the row with the highest
 * rowid, and close releases the shared helper.
 */
package com.sydezo.uya.capacitor.upush.plugin.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sydezo.upush.android.sdk.UMessage;
import com.sydezo.uya.capacitor.upush.plugin.entity.CallStatusEntity;
import com.google.gson.Gson;

public class CallStatusSqlite {
    private static final String TABLE_NAME = "CALL_STATUS";
    private static final String TAG = CallStatusSqlite.class.toString();
    private UyaPushDataBase mDbHelper = null;

    public CallStatusSqlite(Context context) {
        mDbHelper = new UyaPushDataBase(context);
    }

    /**
     * Each column read here must be present in the cursor, because getColumnIndex gives -1 for an
     * absent one, so the query has to select "rowid" along with "*".
     */
    @SuppressLint("Range")
    private CallStatusEntity fromCursor(Cursor cursor) {
        CallStatusEntity callStatusEntity = new CallStatusEntity();
        callStatusEntity.setIndex(cursor.getLong(cursor.getColumnIndex("rowid")));
        callStatusEntity.setCallId(cursor.getString(cursor.getColumnIndex("call_id")));
        callStatusEntity.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
        callStatusEntity.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        callStatusEntity.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        return callStatusEntity;
    }

    public void add(String callId, UMessage extra){
        // A call that is already stored keeps its row and status, so repeated adds for the same ID
        // do not reset it to 1.
        Integer status = getStatus(callId);

        if (status == null) {
            SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("call_id", callId);
            values.put("status", 1);
            String gsonExtra = new Gson().toJson(extra);
            values.put("extra", gsonExtra);
            writableDatabase.insert(TABLE_NAME, null, values);
        }
    }

    public CallStatusEntity getLatest() {
        SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();

        // "*" leaves out SQLite's rowid here because call_id is a VARCHAR key, so rowid is named
        // first. Ordering by it descending with a limit of 1 picks the newest insert.
        Cursor cursor = readableDatabase.query(TABLE_NAME, new String[]{"rowid,*"}, null,
                null, null, null,
                "rowid desc", "1");

        CallStatusEntity entity = null;
        while (cursor.moveToNext()) {
            entity = fromCursor(cursor);
        }
        cursor.close();
        return entity;
    }

    @SuppressLint("Range")
    public Integer getStatus(String callId) {
        SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();

        String whereClause = "call_id=?";
        Cursor cursor = readableDatabase.query(TABLE_NAME, new String[]{"*"}, whereClause,
                new String[]{callId}, null, null,
                null);

        // Stays null when no row matches, which add and setStatus both read as "call unknown".
        Integer status = null;
        while (cursor.moveToNext()) {
            status = cursor.getInt(cursor.getColumnIndex("status"));
        }
        cursor.close();
        return status;
    }

    public void setStatus(String callId, Integer status){
        Integer storedStatus = getStatus(callId);

        // Only forward moves are written. With status 2 stored, setStatus(id, 3) updates the row,
        // while setStatus(id, 2) or setStatus(id, 1) leave it alone.
        if(storedStatus != null && status > storedStatus){
            SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("status", status);

            String whereClause = "call_id = ?";
            writableDatabase.update(TABLE_NAME, values, whereClause, new String[]{callId});
        }
    }

    public void close() {
        mDbHelper.close();
    }
}
