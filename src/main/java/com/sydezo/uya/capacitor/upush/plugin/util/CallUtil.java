/*
 * Turns incoming push messages about calls into app actions and keeps call state in a SQLite
 * store. onCall parses the message's JSON extra. A "call" action with a groupId builds a group
 * conversation context, and one without a groupId builds a one-to-one call context. In both cases
 * the message is stored under its callId and RTCMainActivity is started with the context inside a
 * bundle. Any other action becomes a package-local broadcast named "uya_call_" plus the action.
 * getCallFlag reads the latest stored message back while its status is 1, and setStatus changes
 * that status by callId.
 */
package com.sydezo.uya.capacitor.upush.plugin.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.sydezo.upush.android.sdk.UMessage;
import com.sydezo.upush.android.sdk.common.StringUtil;
import com.sydezo.uya.capacitor.uprtc.plugin.RTCMainActivity;
import com.sydezo.uya.capacitor.uprtc.plugin.model.CallContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.ConvoContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.UserModel;
import com.sydezo.uya.capacitor.upush.plugin.dao.CallStatusSqlite;
import com.sydezo.uya.capacitor.upush.plugin.entity.CallStatusEntity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class CallUtil {
    private static final String tag = CallUtil.class.toString();

    /**
     * Opens the store, reads the newest row and closes the store before checking the row, so the
     * connection is released even when null is returned. It returns null when there is no row,
     * when the status is anything but 1, or when the row has no extra. Otherwise it rebuilds the
     * UMessage from the JSON kept in extra.
     */
    public static UMessage getCallFlag(Context context) {
        CallStatusSqlite callStatusSqlite = new CallStatusSqlite(context);
        CallStatusEntity latest = callStatusSqlite.getLatest();
        callStatusSqlite.close();
        if (latest == null || latest.getStatus().intValue() != 1 || latest.getExtra() == null) {
            Log.d(tag, "getCallFlag null");
            return null;
        }
        return StringUtil.messageFromJsonStr(latest.getExtra());
    }

    public static void onCall(Context context, String userId, UMessage uMessage) {
        JsonObject jsonObject = new Gson().fromJson(uMessage.getExtra(), JsonObject.class);
        // The extra must be a JSON object with an action string; a missing action makes get return
        // null, and the following getAsString call then throws.
        String action = jsonObject.get("action").getAsString();
        if (action.equals("call")) {
            // A groupId marks a group conversation; roomName, members and callId must then be
            // present as well.
            if (jsonObject.has("groupId")) {
                String groupId = jsonObject.get("groupId").getAsString();
                Intent intent = new Intent(context, RTCMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ConvoContext convoContext = new ConvoContext();
                convoContext.setGroupId(groupId);
                convoContext.setUserId(userId);
                convoContext.setRoomName(jsonObject.get("roomName").getAsString());
                JsonArray membersJson = jsonObject.get("members").getAsJsonArray();
                ArrayList<UserModel> members = new ArrayList<>(membersJson.size());
                for (int i = 0; i < membersJson.size(); i++) {
                    members.add(new Gson().fromJson(membersJson.get(i).getAsJsonObject().toString(), UserModel.class));
                }
                UserModel caller = new UserModel();
                caller.setUserId(uMessage.getFromId());
                caller.setName(uMessage.getPortrait().getName());
                caller.setAvatar(uMessage.getPortrait().getAvatar());
                // The caller is built from the message sender and portrait rather than from the
                // members array, and is inserted at index 0 so the list starts with the caller.
                members.add(0, caller);
                convoContext.setMembers(members);
                convoContext.setRole(2);
                convoContext.setCallId(jsonObject.get("callId").getAsString());
                // The message is saved under callId before the activity starts, so setStatus and
                // getCallFlag can find it later.
                CallStatusSqlite callStatusSqlite = new CallStatusSqlite(context);
                callStatusSqlite.add(convoContext.getCallId(), uMessage);
                callStatusSqlite.close();
                Bundle bundle = new Bundle();
                // The context travels as a Parcelable in a bundle under "convo", while callId and
                // msgId are also put directly on the intent.
                bundle.putParcelable("convoContext", convoContext);
                intent.putExtra("convo", bundle);
                intent.putExtra("callId", convoContext.getCallId());
                intent.putExtra("msgId", uMessage.getMsgId());
                context.startActivity(intent);
                return;
            }
            // Without a groupId this is a one-to-one call: callKind and callId come from the JSON,
            // the sender becomes the caller and the local userId the callee, whose name and avatar
            // stay unset.
            Intent intent = new Intent(context, RTCMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            CallContext callContext = new CallContext();
            callContext.setRole(2);
            callContext.setCallKind(jsonObject.get("callKind").getAsInt());
            callContext.setCallId(jsonObject.get("callId").getAsString());
            UserModel caller = new UserModel();
            caller.setUserId(uMessage.getFromId());
            caller.setName(uMessage.getPortrait().getName());
            caller.setAvatar(uMessage.getPortrait().getAvatar());
            callContext.setCaller(caller);
            UserModel callee = new UserModel();
            callee.setUserId(userId);
            callContext.setCallee(callee);
            CallStatusSqlite callStatusSqlite = new CallStatusSqlite(context);
            callStatusSqlite.add(callContext.getCallId(), uMessage);
            callStatusSqlite.close();
            Bundle bundle = new Bundle();
            bundle.putParcelable("callContext", callContext);
            intent.putExtra("call", bundle);
            intent.putExtra("callId", callContext.getCallId());
            intent.putExtra("msgId", uMessage.getMsgId());
            context.startActivity(intent);
            return;
        }
        // Every other action becomes the broadcast action, so "add" is sent as "uya_call_add";
        // setPackage limits delivery to this app's own package.
        Intent intent = new Intent("uya_call_" + action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("callId", uMessage.getMsgId());
        intent.putExtra("fromId", uMessage.getFromId());
        // Only "add" reads a members array, which is attached as a Parcelable list extra.
        if ("add".equals(action)) {
            JsonArray membersJson = jsonObject.get("members").getAsJsonArray();
            ArrayList<UserModel> members = new ArrayList<>(membersJson.size());
            for (int i = 0; i < membersJson.size(); i++) {
                members.add(new Gson().fromJson(membersJson.get(i).getAsJsonObject().toString(), UserModel.class));
            }
            intent.putParcelableArrayListExtra("members", members);
        }
        if ("error".equals(action)) {
            // The broadcast is still sent afterwards.
            Toast.makeText(context, uMessage.getPortrait().getName() + " " + uMessage.getPayload(), Toast.LENGTH_LONG).show();
        }
        if ("missCall".equals(action)) {
            stopDudu(context, uMessage.getMsgId());
        }
        // The broadcast goes out for every non-call action, including actions not matched above.
        context.sendBroadcast(intent);
    }

    private static void stopDudu(Context context, String msgId) {
    }

    /**
     * Writes the new status for callId through a short-lived store connection. 1 is the only value
     * for which getCallFlag returns the message.
     */
    public static void setStatus(Context context, String callId, Integer status) {
        Log.d(tag, "setStatus " + callId + " " + status);
        CallStatusSqlite callStatusSqlite = new CallStatusSqlite(context);
        callStatusSqlite.setStatus(callId, status);
        callStatusSqlite.close();
    }
}
