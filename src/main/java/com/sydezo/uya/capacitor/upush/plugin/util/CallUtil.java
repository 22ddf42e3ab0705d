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
     * Returns the stored push message of the newest call record, or null when there is no record,
     * its status is not 1, or it has no extra.
     */
    public static UMessage getCallFlag(Context context) {
        CallStatusSqlite callStatusSqlite = new CallStatusSqlite(context);
        CallStatusEntity latest = callStatusSqlite.getLatest();
        // The database is closed before parsing, so a parse failure cannot leave it open.
        callStatusSqlite.close();
        if (latest == null || latest.getStatus().intValue() != 1 || latest.getExtra() == null) {
            Log.d(tag, "getCallFlag null");
            return null;
        }
        return StringUtil.messageFromJsonStr(latest.getExtra());
    }

    public static void onCall(Context context, String str, UMessage uMessage) {
        // The extra must be a JSON object with an "action" key. A missing key makes get() return
        // null and getAsString() throw.
        JsonObject jsonObject = new Gson().fromJson(uMessage.getExtra(), JsonObject.class);
        String action = jsonObject.get("action").getAsString();
        if (action.equals("call")) {
            // A "groupId" key selects the group-call screen. Without it the payload is treated as
            // a one-to-one call.
            if (jsonObject.has("groupId")) {
                String groupId = jsonObject.get("groupId").getAsString();
                Intent intent = new Intent(context, RTCMainActivity.class);
                // NEW_TASK (0x10000000) is needed because the context may not be an Activity.
                // SINGLE_TOP (0x20000000) reuses a screen already on top.
                intent.setFlags(268435456);
                intent.addFlags(536870912);
                ConvoContext convoContext = new ConvoContext();
                convoContext.setGroupId(groupId);
                convoContext.setUserId(str);
                convoContext.setRoomName(jsonObject.get("roomName").getAsString());
                // "roomName", "members" and "callId" are required here. Any of them missing
                // throws.
                JsonArray asJsonArray = jsonObject.get("members").getAsJsonArray();
                ArrayList<UserModel> arrayList = new ArrayList<>(asJsonArray.size());
                for (int i = 0; i < asJsonArray.size(); i++) {
                    arrayList.add(new Gson().fromJson(asJsonArray.get(i).getAsJsonObject().toString(), UserModel.class));
                }
                UserModel userModel = new UserModel();
                userModel.setUserId(uMessage.getFromId());
                userModel.setName(uMessage.getPortrait().getName());
                userModel.setAvatar(uMessage.getPortrait().getAvatar());
                // The caller is placed first, ahead of the members listed in the payload.
                arrayList.add(0, userModel);
                convoContext.setMembers(arrayList);
                convoContext.setRole(2);
                convoContext.setCallId(jsonObject.get("callId").getAsString());
                CallStatusSqlite callStatusSqlite = new CallStatusSqlite(context);
                // The call is recorded under its callId before the screen starts.
                callStatusSqlite.add(convoContext.getCallId(), uMessage);
                callStatusSqlite.close();
                Bundle bundle = new Bundle();
                bundle.putParcelable("convoContext", convoContext);
                intent.putExtra("convo", bundle);
                intent.putExtra("callId", convoContext.getCallId());
                intent.putExtra("msgId", uMessage.getMsgId());
                context.startActivity(intent);
                return;
            }
            Intent intent2 = new Intent(context, RTCMainActivity.class);
            intent2.setFlags(268435456);
            intent2.addFlags(536870912);
            CallContext callContext = new CallContext();
            callContext.setRole(2);
            // "callKind" and "callId" are required for one-to-one calls.
            callContext.setCallKind(jsonObject.get("callKind").getAsInt());
            callContext.setCallId(jsonObject.get("callId").getAsString());
            UserModel userModel2 = new UserModel();
            userModel2.setUserId(uMessage.getFromId());
            userModel2.setName(uMessage.getPortrait().getName());
            userModel2.setAvatar(uMessage.getPortrait().getAvatar());
            callContext.setCaller(userModel2);
            UserModel userModel3 = new UserModel();
            userModel3.setUserId(str);
            callContext.setCallee(userModel3);
            CallStatusSqlite callStatusSqlite2 = new CallStatusSqlite(context);
            callStatusSqlite2.add(callContext.getCallId(), uMessage);
            callStatusSqlite2.close();
            Bundle bundle2 = new Bundle();
            bundle2.putParcelable("callContext", callContext);
            intent2.putExtra("call", bundle2);
            intent2.putExtra("callId", callContext.getCallId());
            intent2.putExtra("msgId", uMessage.getMsgId());
            context.startActivity(intent2);
            return;
        }
        // Every other action becomes the broadcast "uya_call_<action>", limited to this app's own
        // package.
        Intent intent3 = new Intent("uya_call_" + action);
        intent3.setPackage(context.getPackageName());
        // Receivers get the message id under "callId", not the payload's callId.
        intent3.putExtra("callId", uMessage.getMsgId());
        intent3.putExtra("fromId", uMessage.getFromId());
        if ("add".equals(action)) {
            JsonArray asJsonArray2 = jsonObject.get("members").getAsJsonArray();
            ArrayList<UserModel> arrayList2 = new ArrayList<>(asJsonArray2.size());
            for (int i2 = 0; i2 < asJsonArray2.size(); i2++) {
                arrayList2.add(new Gson().fromJson(asJsonArray2.get(i2).getAsJsonObject().toString(), UserModel.class));
            }
            intent3.putParcelableArrayListExtra("members", arrayList2);
        }
        if ("error".equals(action)) {
            // Duration 1 is Toast.LENGTH_LONG. The broadcast is still sent afterwards.
            Toast.makeText(context, uMessage.getPortrait().getName() + " " + uMessage.getPayload(), 1).show();
        }
        if ("missCall".equals(action)) {
            stopDudu(context, uMessage.getMsgId());
        }
        context.sendBroadcast(intent3);
    }

    private static void stopDudu(Context context, String str) {
    }

    /**
     * Updates the status of the call record stored under this call id.
     */
    public static void setStatus(Context context, String str, Integer num) {
        Log.d(tag, "setStatus " + str + " " + num);
        CallStatusSqlite callStatusSqlite = new CallStatusSqlite(context);
        callStatusSqlite.setStatus(str, num);
        callStatusSqlite.close();
    }
}
