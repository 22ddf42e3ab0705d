/*
 * Stores pushed messages in UPUSH_MSG and answers lookups by message id. insertMessage first asks
 * hasSamePayload whether the newest stored message with the same msg_id and user_id already
 * carries the same payload and skips the insert if so; otherwise it writes the row and copies the
 * new rowid back into the entity. markFinished and removeMessage address a row by that rowid,
 * while deleteOld prunes by push_time.
 */
package com.sydezo.upush.android.sdk.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.sydezo.upush.android.sdk.model.MessageEntity;

public class MessageDao {
    private final String TAG = MessageDao.class.toString();

    private UPushDatabase database;

    public MessageDao(Context context) {
        database = new UPushDatabase(context);
    }

    public boolean insertMessage(MessageEntity message) {
        if (hasSamePayload(message)) {
            return false;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        // insert returns -1 when the row is rejected, for instance a null payload, which the
        // schema marks NOT NULL; the entity then keeps its old row id and false is returned.
        long recordId = db.insert("UPUSH_MSG", null, toValues(message));
        if (recordId != -1L) {
            message.setRowId(recordId);
        }
        return recordId >= 0;
    }

    public MessageEntity queryMessage(String messageId, boolean revoke) {
        SQLiteDatabase db = database.getReadableDatabase();
        // rowid is listed explicitly because "*" does not include it and readMessage reads it by
        // name; ordering by push_time desc with limit "1" returns the newest match, so the loop
        // runs at most once, and revoke is bound as "1" or "0".
        Cursor result = db.query("UPUSH_MSG", new String[]{"rowid" + ",*"},
                "msg_id=? and revoke=?",
                new String[]{messageId, String.valueOf(revoke ? 1 : 0)},
                null, null, "push_time desc", "1");
        MessageEntity entity = null;
        while (result.moveToNext()) {
            entity = readMessage(result);
        }
        result.close();
        return entity;
    }

    // Deletes messages older than 30 days, or all messages pushed before now when the flag is set
    public void deleteOld(boolean revoke) {
        long timeLimit = System.currentTimeMillis();
        if (!revoke) {
            // 30 * 86400 is still an int, and multiplying by 1000L makes the product a long:
            // 2,592,000,000 ms, which is past the int maximum of 2,147,483,647.
            timeLimit -= 30 * 86400 * 1000L;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        // The limit is bound as text; push_time has numeric affinity, so SQLite converts the text
        // and compares the values as numbers.
        db.delete("UPUSH_MSG", "push_time < ?", new String[]{String.valueOf(timeLimit)});
    }

    public void markFinished(Long rowId) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("finished", 1);
        // A null rowId becomes the text "null" here, which matches no row, so nothing is updated.
        db.update("UPUSH_MSG", value, "rowid = ?", new String[]{"" + rowId});
    }

    public void removeMessage(Long rowId) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete("UPUSH_MSG", "rowid = ?", new String[]{"" + rowId});
    }

    public boolean hasSamePayload(MessageEntity message) {
        boolean samePayload = false;
        // A null msg_id or user_id equals no stored one (as "=" with NULL), and null cannot be bound
        if (message.getMsgId() == null || message.getUserId() == null) {
            return false;
        }
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor result = db.query("UPUSH_MSG", new String[]{"payload"},
                "msg_id=? and user_id=?",
                new String[]{message.getMsgId(), message.getUserId()},
                null, null, "push_time desc", "1");

        // Only the newest row is examined: if an older row carries the same payload but the newest
        // differs, the message is not treated as a duplicate; an empty or null stored payload
        // never counts as a match.
        while (result.moveToNext()) {
            String payload = result.getString(result.getColumnIndex("payload"));
            if (null != payload && !payload.isEmpty() && payload.equals(message.getPayload())) {
                samePayload = true;
            }
        }
        result.close();
        return samePayload;
    }

    private MessageEntity readMessage(Cursor cursor) {
        MessageEntity e = new MessageEntity();
        e.setRowId(cursor.getLong(cursor.getColumnIndex("rowid")));
        e.setMsgId(cursor.getString(cursor.getColumnIndex("msg_id")));
        e.setPayload(cursor.getString(cursor.getColumnIndex("payload")));
        e.setPushTime(cursor.getLong(cursor.getColumnIndex("push_time")));
        e.setOffline(cursor.getInt(cursor.getColumnIndex("offline")) != 0);
        e.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        e.setFinished(cursor.getInt(cursor.getColumnIndex("finished")) != 0);
        e.setRevoke(cursor.getInt(cursor.getColumnIndex("revoke")) != 0);
        return e;
    }

    /**
     * offline is written as 1 or 0 and read back as nonzero by readMessage; finished and revoke
     * are passed as the entity returns them, and queryMessage matches revoke against "1" or "0".
     */
    private ContentValues toValues(MessageEntity entity) {
        ContentValues value = new ContentValues();
        value.put("msg_id", entity.getMsgId());
        value.put("payload", entity.getPayload());
        value.put("push_time", entity.getPushTime());
        value.put("offline", entity.getOffline() ? 1 : 0);
        value.put("user_id", entity.getUserId());
        value.put("finished", entity.getFinished());
        value.put("revoke", entity.getRevoke());
        return value;
    }

    public void close() {
        database.close();
    }

}
