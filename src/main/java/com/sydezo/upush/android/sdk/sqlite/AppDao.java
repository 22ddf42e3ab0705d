/*
 * Reads and writes rows of the UPUSH_APP table, one row per package name, through a UPushDatabase
 * helper built in the constructor. readApp turns a cursor row into an AppInfoEntity and toValues
 * does the reverse, so the two must name the same thirteen columns. insertApp writes a whole row,
 * while each update method changes only its own columns of the row whose package_name matches and
 * leaves the rest as they were.
 */
package com.sydezo.upush.android.sdk.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.sydezo.upush.android.sdk.model.AppInfoEntity;

public class AppDao {
    private final String TAG = AppDao.class.toString();

    /**
     * Each AppDao builds its own helper instance, so close below closes only this instance's
     * connection, not one held by another DAO.
     */
    private UPushDatabase database;

    public AppDao(Context context) {
        database = new UPushDatabase(context);
    }

    public void close() {
        database.close();
    }

    public AppInfoEntity queryApp(String packageName) {
        SQLiteDatabase db = database.getReadableDatabase();
        // package_name is the table's primary key, so this query yields at most one row; the loop
        // keeps the last row read and the method returns null when nothing is stored for the name.
        Cursor result = db.query("UPUSH_APP", new String[]{"*"},
                "package_name=?",
                new String[]{packageName},
                null, null, null);
        AppInfoEntity info = null;
        while (result.moveToNext()) {
            info = readApp(result);
        }
        result.close();
        return info;
    }

    public boolean insertApp(AppInfoEntity info) {
        SQLiteDatabase db = database.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, for
        // example a second row with the same package_name or a null app_id, app_key or device_id,
        // which the schema declares NOT NULL; that -1 becomes false here.
        long rowId = db.insert("UPUSH_APP", null, toValues(info));
        return rowId >= 0;
    }

    /**
     * Overwrites the gateway address and the app credentials together; when no row has this
     * package name the update changes nothing and the caller is not told.
     */
    public void updateGateway(String packageName, String appId, String appKey, String ip, Integer port) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("gate_ip", ip);
        value.put("gate_port", port);
        value.put("app_id", appId);
        value.put("app_key", appKey);
        db.update("UPUSH_APP", value, "package_name=?", new String[]{packageName});
    }

    /**
     * Works like updateGateway but on conn_ip and conn_port; updateConnectionAddress below changes
     * the address alone and keeps app_id and app_key.
     */
    public void updateConnection(String packageName, String appId, String appKey, String ip, Integer port) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("conn_ip", ip);
        value.put("conn_port", port);
        value.put("app_id", appId);
        value.put("app_key", appKey);
        db.update("UPUSH_APP", value, "package_name=?", new String[]{packageName});
    }

    public void updateConnectionAddress(String packageName, String ip, Integer port) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("conn_ip", ip);
        value.put("conn_port", port);
        db.update("UPUSH_APP", value, "package_name=?", new String[]{packageName});
    }

    public void updatePushToken(String packageName, String pushToken) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("push_token", pushToken);
        db.update("UPUSH_APP", value, "package_name=?", new String[]{packageName});
    }

    public void updateUserId(String packageName, String userId) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("user_id", userId);
        db.update("UPUSH_APP", value, "package_name=?", new String[]{packageName});
    }

    public void updateStatus(String packageName, Integer status) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("status", status);
        db.update("UPUSH_APP", value, "package_name=?", new String[]{packageName});
    }

    // Clears the token, status and user of the app
    public void resetLogin(String packageName) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues value = new ContentValues();
        // The casts pick the String overload of put, since a bare null would match several
        // overloads; the columns end up as SQL NULL, while status gets 0 rather than null.
        value.put("push_token", (String)null);
        value.put("status", 0);
        value.put("user_id", (String)null);
        db.update("UPUSH_APP", value, "package_name=?", new String[]{packageName});
    }

    /**
     * Columns are looked up by name, so the cursor must come from a query that includes every
     * column read here, as queryApp's "*" does; strict reads as true for any nonzero value,
     * matching the 1 or 0 that toValues writes.
     */
    private AppInfoEntity readApp(Cursor cursor) {
        AppInfoEntity e = new AppInfoEntity();
        e.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
        e.setAppId(cursor.getString(cursor.getColumnIndex("app_id")));
        e.setAppKey(cursor.getString(cursor.getColumnIndex("app_key")));
        e.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
        e.setGateIp(cursor.getString(cursor.getColumnIndex("gate_ip")));
        e.setGatePort(cursor.getInt(cursor.getColumnIndex("gate_port")));
        e.setConnIp(cursor.getString(cursor.getColumnIndex("conn_ip")));
        e.setConnPort(cursor.getInt(cursor.getColumnIndex("conn_port")));
        e.setPushToken(cursor.getString(cursor.getColumnIndex("push_token")));
        e.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        e.setStrict(cursor.getInt(cursor.getColumnIndex("strict")) != 0);
        e.setTimestamp(cursor.getLong(cursor.getColumnIndex("login_time")));
        e.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        return e;
    }

    /**
     * The reverse of readApp: strict is written as 1 or 0 and the entity's timestamp goes into
     * login_time.
     */
    private ContentValues toValues(AppInfoEntity info) {
        ContentValues value = new ContentValues();
        value.put("package_name", info.getPackageName());
        value.put("app_id", info.getAppId());
        value.put("app_key", info.getAppKey());
        value.put("device_id", info.getDeviceId());
        value.put("gate_ip", info.getGateIp());
        value.put("gate_port", info.getGatePort());
        value.put("conn_ip", info.getConnIp());
        value.put("conn_port", info.getConnPort());
        value.put("push_token", info.getPushToken());
        value.put("user_id", info.getUserId());
        value.put("strict", info.getStrict() ? 1 : 0);
        value.put("login_time", info.getTimestamp());
        value.put("status", info.getStatus());
        return value;
    }
}
