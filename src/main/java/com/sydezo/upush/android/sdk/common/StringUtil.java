/*
 * Converts values pushed to the app: it reads Bundle entries as strings, hashes text to MD5 hex,
 * and builds UMessage objects from JSON, including nested notification and portrait objects. Each
 * JSON key is optional and is copied only when present. Parse errors are printed, not thrown.
 */
package com.sydezo.upush.android.sdk.common;

import android.os.Bundle;

import com.sydezo.upush.android.sdk.UMessage;
import com.sydezo.upush.android.sdk.UMessageNotification;
import com.sydezo.upush.android.sdk.UMessagePortrait;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {

    public static String getBundleString(Bundle data, String key) {
        // A missing key and a key mapped to null both yield null. Any other value becomes its
        // string form; for example, Long 42 gives "42".
        Object obj = data.get(key);
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        else if (obj instanceof Integer || obj instanceof Long) {
            return String.valueOf(obj);
        } else {
            return obj.toString();
        }
    }

    public static String md5(String plainText) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The input is hashed as UTF-8 bytes. The result is 32 lowercase hex characters, or ""
            // if hashing fails.
            md.update(plainText.getBytes("UTF8"));
            byte[] encrypted = md.digest();

            int i;

            StringBuilder buf = new StringBuilder();
            for (byte b : encrypted) {
                i = b;
                if (i < 0) {
                    i += 256;
                }
                // OR-ing with 0xFFFFFF00 gives eight hex digits whose last two are the byte, so
                // substring(6) keeps a leading zero. For example, 10 becomes "ffffff0a" and then
                // "0a".
                buf.append(Integer.toHexString(i | 0xFFFFFF00).substring(6));
            }

            return buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static UMessageNotification parseNotification(String notifyJsonString) {
        // Returns null only when the text is not a JSON object. A later bad field, such as a
        // non-numeric "badge", stops parsing and returns the fields filled so far.
        UMessageNotification notification = null;
        try {
            JSONObject jsonObj= new JSONObject(notifyJsonString);
            notification = new UMessageNotification();
            if (jsonObj.has("title")) {
                notification.setTitle(jsonObj.getString("title"));
            }
            if (jsonObj.has("subTitle")) {
                notification.setSubTitle(jsonObj.getString("subTitle"));
            }
            if (jsonObj.has("body")) {
                notification.setBody(jsonObj.getString("body"));
            }
            if (jsonObj.has("sound")) {
                notification.setSound(jsonObj.getString("sound"));
            }
            if (jsonObj.has("action")) {
                notification.setAction(jsonObj.getString("action"));
            }
            if (jsonObj.has("largeIcon")) {
                notification.setLargeIcon(jsonObj.getString("largeIcon"));
            }
            if (jsonObj.has("channelId")) {
                notification.setChannelId(jsonObj.getString("channelId"));
            }
            if (jsonObj.has("badge")) {
                // getInt accepts numbers and numeric strings; anything else throws and ends
                // parsing at this point.
                notification.setBadge(jsonObj.getInt("badge"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notification;
    }

    public static UMessagePortrait parsePortrait(String portraitJsonString) {
        // Same shape as parseNotification: null for unparsable text, and a partial object when a
        // later field fails.
        UMessagePortrait portrait =  null;
        try {
            JSONObject jsonObj = new JSONObject(portraitJsonString);
            portrait = new UMessagePortrait();
            if (jsonObj.has("name")) {
                portrait.setName(jsonObj.getString("name"));
            }
            if (jsonObj.has("avatar")) {
                portrait.setAvatar(jsonObj.getString("avatar"));
            }
            if (jsonObj.has("groupName")) {
                portrait.setGroupName(jsonObj.getString("groupName"));
            }
            if (jsonObj.has("groupAvatar")) {
                portrait.setGroupAvatar(jsonObj.getString("groupAvatar"));
            }
            if (jsonObj.has("notifyType")) {
                portrait.setNotifyType(jsonObj.getInt("notifyType"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return portrait;
    }

    public static UMessage messageFromJsonStr(String jsonString) {
        // A failure on any field leaves the message holding only the fields read before it.
        UMessage message = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            message = new UMessage();
            if (jsonObj.has("msgId")) {
                message.setMsgId(jsonObj.getString("msgId"));
            }
            if (jsonObj.has("payload")) {
                message.setPayload(jsonObj.getString("payload"));
            }
            if (jsonObj.has("fromId")) {
                message.setFromId(jsonObj.getString("fromId"));
            }
            if (jsonObj.has("toId")) {
                message.setToId(jsonObj.getString("toId"));
            }
            if (jsonObj.has("type")) {
                message.setType(jsonObj.getInt("type"));
            }
            if (jsonObj.has("notifyType")) {
                message.setNotifyType(jsonObj.getInt("notifyType"));
            }
            if (jsonObj.has("unread")) {
                message.setUnread(jsonObj.getInt("unread"));
            }
            if (jsonObj.has("extra")) {
                message.setExtra(jsonObj.getString("extra"));
            }
            if (jsonObj.has("notification")) {
                // getString yields the nested value's JSON text whether it arrives as an object or
                // as an encoded string, and the nested parser reads that text again. If the nested
                // parse fails, the message gets a null notification and parsing of the message
                // continues.
                message.setNotification(parseNotification(jsonObj.getString("notification")));
            }
            if (jsonObj.has("portrait")) {
                message.setPortrait(parsePortrait(jsonObj.getString("portrait")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    public static boolean isEmpty(String data) {
        // Null and "" count as empty; whitespace-only text does not.
        return data == null || data.isEmpty();
    }
}
