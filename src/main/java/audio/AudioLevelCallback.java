package audio;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.sydezo.uprtc.android.sdk.UAudioTrackDBListener;
import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;

/**
 * Shows the audio level of a track on its slot's mic icon (R.drawable.mic_layer, a level drawable).
 * The level comes off the UI thread, so it is posted to the main looper.
 */
public class AudioLevelCallback implements UAudioTrackDBListener {

    // db is about 0-90 (10·log10 of the mean square); the drawable level runs 0-10000.
    private static final int MAX_DB = 90;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final PeerSlot slot;

    public AudioLevelCallback(PeerSlot slot) {
        this.slot = slot;
    }

    @Override
    public void onAudioTrackDB(int db, UPRTCPeerTrack track) {
        int level = Math.max(0, Math.min(db, MAX_DB)) * 10000 / MAX_DB;
        MAIN_HANDLER.post(() -> {
            ImageView imageView = slot.getImageView();
            if (imageView != null) {
                imageView.setImageLevel(level);
            }
        });
    }
}
