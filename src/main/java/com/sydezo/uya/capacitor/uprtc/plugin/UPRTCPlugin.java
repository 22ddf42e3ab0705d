/*
 * A Capacitor plugin named UPRTC. Its three JavaScript methods each build an intent for
 * RTCMainActivity from the call's arguments, start it and resolve at once, without waiting for the
 * activity. notify lets other code raise events to JavaScript listeners, and when the host is
 * destroyed the plugin calls UPRTCClient.clean().
 */
package com.sydezo.uya.capacitor.uprtc.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sydezo.uprtc.android.sdk.UPRTCClient;
import com.sydezo.uya.capacitor.uprtc.plugin.model.CallContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.ConvoContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.UserModel;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@CapacitorPlugin(
    name = "UPRTC"
)
public class UPRTCPlugin extends Plugin {

    /**
     * Class.toString() adds a "class " prefix, so the tag reads "class
     * com.sydezo.uya.capacitor.uprtc.plugin.UPRTCPlugin".
     */
    private static final String TAG = UPRTCPlugin.class.toString();

    @PluginMethod()
    public void addConvoMembers(PluginCall call) {
        // members is optional: when it is missing or empty, the activity starts with no action or
        // extras. Entries that are not JSON objects are skipped with a stack trace, so three
        // entries with one bad one yield two members. If every entry fails, an empty list is still
        // sent with the addConvoMembers action.
        JSONArray memberJson = call.getArray("members", null);
        ArrayList<UserModel> members = null;
        if (memberJson != null && memberJson.length() > 0) {
            members = new ArrayList<>(memberJson.length());
            for (int i = 0; i < memberJson.length(); i++) {
                try {
                    members.add(new UserModel(JSObject.fromJSONObject(memberJson.getJSONObject(i))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent intent = new Intent(getActivity(), RTCMainActivity.class);
        // setFlags replaces any existing flags and addFlags then adds SINGLE_TOP; swapping the two
        // calls would drop SINGLE_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(members != null) {
            intent.setAction("addConvoMembers");
            intent.putParcelableArrayListExtra("members", members);
        }
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod()
    public void call(PluginCall call) {
        Intent intent = new Intent(getActivity(), RTCMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        CallContext callContext = new CallContext();
        callContext.setCaller(new UserModel(call.getObject("caller")));
        callContext.setCallee(new UserModel(call.getObject("callee")));
        // Role 1 is set for every call started here, and callKind defaults to 0 when absent.
        callContext.setRole(1);
        callContext.setCallKind(call.getInt("callKind", 0));
        Bundle bundle = new Bundle();
        bundle.putParcelable("callContext", callContext);
        // The context travels inside a Bundle under the extra named call; convo below uses a
        // Bundle under convo.
        intent.putExtra("call", bundle);
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod()
    public void convo(PluginCall call) {
        Intent intent = new Intent(getActivity(), RTCMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ConvoContext convoContext = new ConvoContext();
        convoContext.setGroupId(call.getString("groupId", ""));
        convoContext.setUserId(call.getString("userId", ""));
        convoContext.setRoomName(call.getString("roomName", ""));
        // Unlike addConvoMembers, members is required here. A missing array rejects the call
        // before any activity starts, while an empty array is accepted.
        JSONArray memberJson = call.getArray("members");
        if (memberJson == null) {
            call.reject("members is required");
            return;
        }
        List<UserModel> members = new ArrayList<>(memberJson.length());
        for (int i = 0; i < memberJson.length(); i++) {
            try {
                members.add(new UserModel(JSObject.fromJSONObject(memberJson.getJSONObject(i))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        convoContext.setMembers(members);
        convoContext.setRole(1);
        Bundle bundle = new Bundle();
        bundle.putParcelable("convoContext", convoContext);
        intent.putExtra("convo", bundle);
        getContext().startActivity(intent);
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        Log.d(TAG, "handleOnDestroy");
        UPRTCClient.clean();
    }

    /**
     * notifyListeners is protected in Capacitor's Plugin, so this public wrapper lets code outside
     * the plugin emit events to JavaScript.
     */
    public void notify(String event, JSObject data) {
        notifyListeners(event, data);
    }
}
