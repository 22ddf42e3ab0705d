/*
 * Reads and marks entries of a per-user message queue kept in the UPUSH_MSG table, which is opened
 * through the push SDK's UPushDatabase rather than UyaPushDataBase. next hands out the oldest
 * entry that is still unfinished for a user, and updateFinished flags an entry once it is handled.
 * Repeated next/updateFinished pairs therefore walk the queue in rowid order. get looks up a
 * single non-revoked entry by message and user ID. fromCursor and getContentValues convert between
 * rows and MessageEntity, storing the three flags as 0 or 1.
 */
package com.sydezo.uya.capacitor.upush.plugin.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sydezo.upush.android.sdk.sqlite.UPushDatabase;
import com.sydezo.uya.capacitor.upush.plugin.entity.MessageEntity;

public class MsgQueueSqlite {
    private static final String TABLE_NAME = "UPUSH_MSG";
    private static final String TAG = MsgQueueSqlite.class.toString();
    private SQLiteOpenHelper mDbHelper = null;

    public MsgQueueSqlite(Context context) {
        mDbHelper = new UPushDatabase(context);
    }

    /**
     * Expects "rowid" in the cursor along with the table columns, since getColumnIndex returns -1
     * for an absent column.
     */
    @SuppressLint("Range")
    private MessageEntity fromCursor(Cursor cursor) {
        MessageEntity messageEntity = new MessageEntity();
        messageEntity.setIndex(cursor.getLong(cursor.getColumnIndex("rowid")));
        messageEntity.setMsgId(cursor.getString(cursor.getColumnIndex("msg_id")));
        messageEntity.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        messageEntity.setPayload(cursor.getString(cursor.getColumnIndex("payload")));
        messageEntity.setPushTime(cursor.getLong(cursor.getColumnIndex("push_time")));
        // Any nonzero stored flag reads as true.
        messageEntity.setOffline(cursor.getInt(cursor.getColumnIndex("offline")) != 0);
        messageEntity.setFinished(cursor.getInt(cursor.getColumnIndex("finished")) != 0);
        messageEntity.setRevoke(cursor.getInt(cursor.getColumnIndex("revoke")) != 0);
        return messageEntity;
    }

    private ContentValues getContentValues(MessageEntity messageEntity) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("msg_id", messageEntity.getMsgId());
        contentValues.put("user_id", messageEntity.getUserId());
        contentValues.put("payload", messageEntity.getPayload());
        contentValues.put("push_time", messageEntity.getPushTime());

        contentValues.put("offline", messageEntity.getOffline() ? 1 : 0);
        contentValues.put("finished", messageEntity.getFinished() ? 1 : 0);
        contentValues.put("revoke", messageEntity.getRevoke() ? 1 : 0);

        return contentValues;
    }

    public MessageEntity get(String msgId, String userId) {
        SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();

        // Revoked entries are excluded, so a revoked message returns null just like an absent one.
        // When several rows match, the last row the cursor yields wins.
        String whereClause = "msg_id=? and user_id = ? and revoke = 0";
        Cursor cursor = readableDatabase.query(TABLE_NAME, new String[]{"rowid,*"}, whereClause,
                new String[]{msgId, userId}, null, null,
                null);

        MessageEntity entity = null;
        while (cursor.moveToNext()) {
            entity = fromCursor(cursor);
        }
        cursor.close();
        return entity;
    }

    public MessageEntity next(String userId) {
        SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();

        // Ascending rowid with a limit of 1 gives first-in-first-out order. The result is null
        // once every entry for the user is finished.
        Cursor cursor = readableDatabase.query(TABLE_NAME, new String[]{"rowid,*"}, "user_id=? and finished =?",
                new String[]{userId,"0"}, null, null,
                "rowid asc", "1");

        MessageEntity entity = null;
        while (cursor.moveToNext()) {
            entity = fromCursor(cursor);
        }
        cursor.close();
        return entity;
    }

    public void updateFinished(Long index) {
        SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("finished", 1);
        // Targets a single row by the rowid carried in MessageEntity.getIndex, which is why the
        // queries select rowid.
        writableDatabase.update(TABLE_NAME, values, "rowid = ?", new String[]{index + ""});
    }

    public void updateFinished(String msgId, String userId, boolean isRevoke) {
        SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("finished", 1);
        // Unlike get, this matches the revoke flag the caller passes, so it can close out revoked
        // entries too. Every matching row is marked, not just one.
        writableDatabase.update(TABLE_NAME, values, "msg_id = ? and user_id = ? and revoke = ?", new String[]{msgId, userId, String.valueOf(isRevoke ? 1 : 0)});
    }

    public void close() {
        mDbHelper.close();
    }
}
