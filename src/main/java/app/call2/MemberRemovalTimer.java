/*
 * Removes call members 70 seconds after they are handed over, unless cancel runs first. Each
 * scheduleRemoval call queues a task on one shared timer. When a task runs, members that still
 * have a slot and are not pinned are removed through the call client. The same list is then sent
 * to peers as a JSON message over the RTC client. cancel drops every pending task at once.
 */
package app.call2;

import app.call.CallClient;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;
import com.sydezo.uya.capacitor.uprtc.plugin.service.CallService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MemberRemovalTimer {

    private Timer timer;
    private CallService.CallBinder callService;
    private final CallClient callClient;

    public MemberRemovalTimer(CallService.CallBinder callService, CallClient callClient) {
        this.timer = new Timer();
        this.callService = callService;
        this.callClient = callClient;
    }

    /**
     * Ids with no slot or a pinned slot are skipped. If none remain, neither the removal request
     * nor the message is sent. The message holds the remaining userIds and the action
     * "removeMembers".
     */
    private void removeMembers(List<String> userIds) {
        List<String> members = new ArrayList<>();
        for (String uid : userIds) {
            PeerSlot slot = this.callService.getPeerSlot(uid);
            if (slot == null || slot.isPinned()) {
                continue;
            }
            members.add(uid);
        }
        if (members.isEmpty()) {
            return;
        }
        this.callClient.removeGroupMembers(this.callService.getConvoContext().getCallId(), members, null);
        Gson gson = new Gson();
        Map<String,Object> data = new HashMap<>();
        data.put("userIds", members);
        data.put("action", "removeMembers");
        this.callService.getRtcClient().sendMessage(gson.toJson(data));
    }

    public void cancel() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public void scheduleRemoval(List<String> userIds) {
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (userIds == null) {
                    return;
                }
                // Catching here keeps the timer thread running, because an exception escaping a
                // TimerTask ends a java.util.Timer along with all its later tasks.
                try {
                  removeMembers(userIds);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        },70000);
    }
}
