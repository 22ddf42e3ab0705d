/*
 * Sends one "uya_call_hangup" broadcast, limited to this app's package, after a delay given in
 * seconds, using a single static timer. While that timer exists, further schedule calls are
 * ignored, even after it has fired, until cancelHangup clears it.
 */
package app.call2;

import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

abstract public class HangupTimer {

    private static Timer timer = null;

    public static  void scheduleHangup(Context context, int delay){
        if (timer != null) {
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent("uya_call_hangup");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        },   delay* 1000L);
    }

    public static void cancelHangup(){
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer = null;
    }

}
