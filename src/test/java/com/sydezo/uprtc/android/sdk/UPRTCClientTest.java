/*
 * Exercises the RTC client on Robolectric by running several clients in one room and checking what
 * each one's handler sees. Each Events wraps one UPRTCClient, registers itself as that client's
 * handler and turns callbacks into short strings; tests compare these strings after draining the
 * main looper. The before hook initialises the shared PeerConnectionFactory and polls until it
 * exists. The after hook cleans it up and polls until it is gone, then resets static audio and
 * shadow state, so every test starts from a fresh factory. Most tests join two clients through
 * joined, publish a mic, camera or screen track from one, and read the other's log.
 */
package com.sydezo.uprtc.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.sydezo.uprtc.android.sdk.model.UCameraInfo;
import com.sydezo.uprtc.android.sdk.model.UPeerTrackScore;
import com.sydezo.uprtc.android.sdk.model.URtpEncodingParameters;
import com.sydezo.uprtc.android.sdk.service.UShareScreenService;
import com.sydezo.uprtc.android.sdk.utils.UStringUtil;

import app.call2.CameraSelector2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSystemClock;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * The RTC SDK as CallService and the call screens use it, on the in-process engine. Nothing is contacted.
 */
@RunWith(RobolectricTestRunner.class)
public class UPRTCClientTest {
    /**
     * Every client in a test joins through this URL and the same room name, so any two clients
     * created in one test are peers.
     */
    private static final String URL = "wss://127.0.0.1:7443/rtc";
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Holds every Events created in the current test, so joined can clear all their logs at once.
     */
    private final List<Events> all = new ArrayList<>();

    /** Records the handler callbacks of one client. */
    private class Events implements UPRTCClientHandler {
        /**
         * Each Events owns its own client, built on the application context.
         */
        final UPRTCClient client = new UPRTCClient(ctx);
        /**
         * Entries are space-separated words built by the callbacks below. For example, "joined 0
         * true true" means code 0, isJoined true and mediaEnable true, all read when the callback
         * ran.
         */
        final List<String> log = new ArrayList<>();
        /**
         * Remote tracks in order of arrival, so a test can take the first track its peer
         * published.
         */
        final List<UPRTCPeerTrack> tracks = new ArrayList<>();

        /**
         * Sets the handler before any join so that no callback is missed, and registers in all for
         * joined to clear.
         */
        Events() {
            client.setHandler(this);
            all.add(this);
        }

        /**
         * Idles the main looper first so that queued callbacks have run, then returns a copy and
         * clears the log. Each call therefore sees only the events since the previous call.
         */
        List<String> take() {
            idle();
            List<String> taken = new ArrayList<>(log);
            log.clear();
            return taken;
        }

        /**
         * Reads isJoined and mediaEnable inside the callback, which shows the client's state at
         * the moment the join is reported.
         */
        public void onRoomJoined(int code) {
            log.add("joined " + code + " " + client.isJoined() + " " + client.mediaEnable());
        }

        public void onRoomExited() {
            log.add("exited " + client.isJoined());
        }

        public void onPeerJoined(String peerId) {
            log.add("peer " + peerId);
        }

        public void onPeerExited(String peerId) {
            log.add("left " + peerId);
        }

        public void onPeerMediaJoined(UPRTCPeerTrack track) {
            tracks.add(track);
            log.add("media " + track.getPeerId() + " " + track.getDeviceType());
        }

        public void onPeerMediaExited(UPRTCPeerTrack track) {
            log.add("gone " + track.getDeviceType());
        }

        public void onMessage(String message) {
            log.add("message " + message);
        }

        /**
         * These four callbacks record nothing, so no test can assert on them.
         */
        public void onMediaEnable(String id) {
        }

        public void onMediaDisable() {
        }

        public void onPeerTotalNum(int num) {
        }

        public void onTrackScoreChange(UPRTCPeerTrack track, UPeerTrackScore score) {
        }
    }

    /**
     * Runs the tasks queued on the paused main looper that are due now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), then checks once more. A condition that
     * stays false fails the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Joins, idles so the join callbacks run, then clears every log, including the "peer" entries
     * that earlier clients got for this join. Tests therefore start from empty logs.
     */
    private Events joined(String userId) {
        Events events = new Events();
        events.client.joinRoom(URL, "room-1", userId);
        idle();
        all.forEach(e -> e.log.clear());
        return events;
    }

    /** As CallService.openLocalCamera picks it. */
    private static String vp8(UPRTCClient client) throws Exception {
        // Returns the first capability whose JSON mimeType equals video/vp8 ignoring case. If none
        // matches it returns null, and callers pass that null straight on to openCamera.
        for (String codec : client.getCodecCapability()) {
            if ("video/vp8".equals(new JSONObject(codec).getString("mimeType").toLowerCase())) {
                return codec;
            }
        }
        return null;
    }

    @Before
    public void initRtc() throws InterruptedException {
        UPRTCClient.logEnable(true);
        UPRTCClient.init(ctx, "YOUR_APP_ID", "YOUR_APP_SECRET");
        // The factory is built asynchronously, so the hook waits for it instead of reading it
        // right away.
        waitFor(() -> UPRTCClient.getPeerConnectionFactory() != null);
    }

    @After
    public void cleanRtc() throws InterruptedException {
        UPRTCClient.clean();
        // Waiting until the factory is null keeps the next test's init from overlapping this
        // disposal.
        waitFor(() -> UPRTCClient.getPeerConnectionFactory() == null);
        // The audio source and the shadow state are static, so they must be reset here or they
        // would carry into the next test.
        ShadowAudioRecord.clearSource();
        ShadowUPRTCClient.reset();
    }

    @Test
    public void cleanDisposesTheFactoryAndInitBuildsANewOne() throws InterruptedException {
        PeerConnectionFactory first = UPRTCClient.getPeerConnectionFactory();
        UPRTCClient.clean();
        waitFor(() -> UPRTCClient.getPeerConnectionFactory() == null);
        // A disposed factory reports a native handle of 0.
        assertEquals(0, first.getNativePeerConnectionFactory());
        // Calling the before hook again rebuilds the factory; assertNotSame shows that a new
        // object replaced the old one.
        initRtc();
        assertNotSame(first, UPRTCClient.getPeerConnectionFactory());
    }

    @Test
    public void cameraPreviewShowsInAViewAndBecomesTheCameraTrack() throws Exception {
        Events alice = joined("alice");
        Events bob = joined("bob");
        // Picks the front camera with a 640x360 target.
        UCameraPreview preview = alice.client.cameraPreview(ctx, CameraSelector2.selectCamera(ctx, true, 640, 360));
        FrameLayout layout = new FrameLayout(ctx);
        preview.start(ctx, layout, RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
        // start places the preview's surface view inside the given layout.
        assertSame(layout, preview.getSurfaceView().getParent());

        // Opening the camera from the preview takes the view out of the layout, which ends up with
        // no children. The peer sees the track as "camera".
        UPRTCPeerTrack camera = alice.client.openCamera(ctx, preview, vp8(alice.client), null, null);
        assertEquals(0, layout.getChildCount());
        assertEquals("camera", camera.getDeviceType());
        assertEquals(Arrays.asList("media alice camera"), bob.take());
        // A camera info taken straight from cameraDevices carries no target format, so
        // cameraPreview returns null for it.
        assertNull("no target format", alice.client.cameraPreview(ctx, UPRTCClient.cameraDevices(ctx).get(0)));
    }

    @Test
    public void previewStoppedThenClosedDisposesItsTrack() {
        UCameraPreview preview = new Events().client.cameraPreview(ctx, CameraSelector2.selectCamera(ctx, true, 640, 360));
        preview.start(ctx, new FrameLayout(ctx), RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
        preview.stop();
        preview.close();
        // Stopping and then closing the preview leaves it with no video track.
        assertNull(preview.getVideoTrack());
    }

    @Test
    public void joinSeesThePeersOfTheRoomAndExitTellsThem() {
        Events alice = new Events();
        alice.client.joinRoom(URL, "room-1", "alice");
        // The join reports code 0, and by then the client already counts as joined and
        // media-enabled.
        assertEquals(Arrays.asList("joined 0 true true"), alice.take());
        // Alice publishes her mic before Bob joins, so Bob learns of it during his own join.
        alice.client.openMic();

        Events bob = new Events();
        bob.client.joinRoom(URL, "room-1", "bob");
        // The order is: Bob's own join, then the peers already in the room, then their media.
        assertEquals(Arrays.asList("joined 0 true true", "peer alice", "media alice mic"), bob.take());
        assertEquals(Arrays.asList("peer bob"), alice.take());

        alice.client.exitRoom();
        // Alice's own exit callback already reads isJoined as false.
        assertEquals(Arrays.asList("exited false"), alice.take());
        // The peer hears the track withdrawn before the peer itself leaves.
        assertEquals(Arrays.asList("gone mic", "left alice"), bob.take());
    }

    @Test
    public void openMicPublishesTheMicAndCloseMicWithdrawsIt() {
        Events alice = joined("alice");
        Events bob = joined("bob");
        UPRTCPeerTrack mic = alice.client.openMic();
        assertEquals("audio", mic.getKind());
        assertEquals(Arrays.asList("media alice mic"), bob.take());
        UPRTCPeerTrack remote = bob.tracks.get(0);
        assertEquals(UStringUtil.deviceName(), remote.getDeviceName());
        // The remote mic track arrives paused.
        assertTrue(remote.isPaused());

        alice.client.closeMic();
        assertEquals(Arrays.asList("gone mic"), bob.take());
        // closeMic also marks the peer's copy of the track as closed.
        assertTrue(remote.isClosed());

        // The mic still opens on a device that reports no Bluetooth support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a device without Bluetooth
        assertEquals("audio", alice.client.openMic().getKind());
        assertEquals(Arrays.asList("media alice mic"), bob.take());
    }

    @Test
    public void openSwitchAndCloseCameraWithSimulcast() throws Exception {
        Events alice = joined("alice");
        Events bob = joined("bob");
        List<URtpEncodingParameters> encodings = new ArrayList<>();
        // Builds two encodings: scale 2 at 500 kbps and scale 1 at 1 Mbps. Two layers are numbered
        // 0 and 1, so the highest spatial layer is 1 on both ends.
        for (double scale : new double[]{2, 1}) {
            URtpEncodingParameters encoding = new URtpEncodingParameters();
            encoding.setMaxBitrateBps(scale == 2 ? 500000 : 1000000);
            encoding.setScaleResolutionDownBy(scale);
            encodings.add(encoding);
        }
        UPRTCPeerTrack camera = alice.client.openCamera(ctx, CameraSelector2.selectCamera(ctx, true, 640, 360), vp8(alice.client), null, encodings);
        assertEquals(1, camera.getMaxSpatialLayer());
        assertEquals(Arrays.asList("media alice camera"), bob.take());
        UPRTCPeerTrack remote = bob.tracks.get(0);
        assertEquals(1, remote.getMaxSpatialLayer());
        // The remote resolution follows the 640-wide format that was selected.
        assertEquals(640, remote.getResolution().getWidth());
        assertEquals(UStringUtil.deviceName() + "_camera", remote.getDeviceName());

        UCameraInfo back = CameraSelector2.selectCamera(ctx, false, 640, 360);
        // A switch keeps the same track id and changes only the device id.
        UPRTCPeerTrack switched = alice.client.switchCamera(ctx, back);
        assertEquals(camera.getId(), switched.getId());
        assertEquals(back.getDeviceId(), switched.getDeviceId());
        // Switching to the camera already in use returns null.
        assertNull("same camera", alice.client.switchCamera(ctx, back));
        // Because the track itself is kept, the peer logs neither "gone" nor "media" for the
        // switch.
        assertEquals(Arrays.asList(), bob.take());

        alice.client.closeCamera();
        assertEquals(Arrays.asList("gone camera"), bob.take());
    }

    @Test
    public void remoteCameraPlaysInAViewAndPausesAndLocalPauseTellsThePeer() throws Exception {
        Events alice = joined("alice");
        Events bob = joined("bob");
        UPRTCPeerTrack camera = alice.client.openCamera(ctx, CameraSelector2.selectCamera(ctx, true, 640, 360), vp8(alice.client), null, null);
        bob.take();
        UPRTCPeerTrack remote = bob.tracks.get(0);
        FrameLayout layout = new FrameLayout(ctx);
        // startPlay adds a SurfaceViewRenderer to the layout and unpauses the remote track.
        remote.startPlay(ctx, layout, RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        assertTrue(layout.getChildAt(0) instanceof SurfaceViewRenderer);
        assertFalse(remote.isPaused());
        remote.pause();
        assertTrue(remote.isPaused());
        remote.resume();
        assertFalse(remote.isPaused());
        // Pausing and resuming a remote track stay local; the publisher receives nothing.
        assertEquals(Arrays.asList(), alice.take());

        // Pausing the local camera sends the peer a JSON message with action, userId, deviceName
        // and kind. The %s in the template takes "pause" or "resume".
        camera.startPlay(ctx, new FrameLayout(ctx), RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
        camera.pause();
        camera.resume();
        String message = "{\"action\":\"%s\",\"userId\":\"alice\",\"deviceName\":\"" + UStringUtil.deviceName() + "_camera\",\"kind\":\"video\"}";
        List<String> seen = bob.take();
        assertEquals(Arrays.asList("message " + String.format(message, "pause"), "message " + String.format(message, "resume")), seen);

        remote.stop();
        // stop removes the renderer from the layout.
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void audioLevelOfTheLocalAndARemoteMic() throws Exception {
        Events alice = joined("alice");
        Events bob = joined("bob");
        UPRTCPeerTrack mic = alice.client.openMic();
        bob.take();
        // The microphone hears a square wave of +-1000: 10 * log10(1000^2) = 60.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples, low byte first. Byte offsets 0, 4, 8 and so
                // on carry +1000, and offsets 2, 6 and so on carry -1000. The result is a square
                // wave with one sample per half-period.
                for (int i = 0; i + 1 < size; i += 2) {
                    short sample = (short) (i % 4 == 0 ? 1000 : -1000);
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                // Reports that the whole requested size was filled.
                return size;
            }
        });
        // The SDK times the local level on Robolectric's clock: one report each time it moves past the interval.
        BlockingQueue<Integer> levels = new LinkedBlockingQueue<>();
        mic.startPlay((db, track) -> levels.add(db), 200);
        // 201 ms passes the 200 ms interval once, which produces one report of 60.
        ShadowSystemClock.advanceBy(Duration.ofMillis(201));
        assertEquals(60, (int) levels.poll(2, TimeUnit.SECONDS));
        mic.pause();
        ShadowSystemClock.advanceBy(Duration.ofMillis(201));
        // While paused, the next report reads 0.
        assertEquals(0, (int) levels.poll(2, TimeUnit.SECONDS));
        mic.stop();
        levels.clear();
        ShadowSystemClock.advanceBy(Duration.ofMillis(201));
        // After stop, moving the clock produces no report within 300 ms.
        assertNull(levels.poll(300, TimeUnit.MILLISECONDS));

        UPRTCPeerTrack remote = bob.tracks.get(0);
        BlockingQueue<UPRTCPeerTrack> ticks = new LinkedBlockingQueue<>();
        // The remote track uses a 50 ms interval. Its reports arrive without the shadow clock
        // being advanced, so the test waits in real time.
        remote.startPlay((db, track) -> ticks.add(track), 50);
        assertSame(remote, ticks.poll(2, TimeUnit.SECONDS));
        assertSame(remote, ticks.poll(2, TimeUnit.SECONDS));
        remote.stop();
        // Lets any tick already under way land before the queue is cleared.
        Thread.sleep(100);
        ticks.clear();
        assertNull(ticks.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void shareScreenPublishesADesktopTrackUntilStoppedOrTheServiceIsDestroyed() throws Exception {
        Events alice = joined("alice");
        Events bob = joined("bob");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceController<UShareScreenService> service = Robolectric.buildService(UShareScreenService.class).create();
        // Routes the SDK's bind to the created service's binder, so the bind connects inside the
        // test process.
        shadowOf(ctx).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, UShareScreenService.class), service.get().onBind(null));
        share(alice, activity, service);
        assertTrue(alice.client.isSharingScreen());
        assertEquals(Arrays.asList("media alice desktop"), bob.take());
        assertEquals(UStringUtil.deviceName() + "_screen", bob.tracks.get(0).getDeviceName());

        alice.client.stopShareScreen();
        assertFalse(alice.client.isSharingScreen());
        assertEquals(Arrays.asList("gone desktop"), bob.take());
        // stopShareScreen makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        share(alice, activity, service);
        assertEquals(Arrays.asList("media alice desktop"), bob.take());
        // Destroying the service also withdraws the desktop track from the peer.
        service.destroy();
        assertEquals(Arrays.asList("gone desktop"), bob.take());
    }

    /** Asks for a share, allows the capture and lets the service start it. */
    private void share(Events alice, Activity activity, ServiceController<UShareScreenService> service) throws Exception {
        UShareScreenOptions options = new UShareScreenOptions();
        options.setWidth(960);
        options.setHeight(540);
        options.setCropToScale(false);
        Notification notification = new Notification.Builder(ctx, "share").build();

        // The request starts the capture-permission activity for a result.
        UShareScreenRequest request = alice.client.shareScreen(activity, options, notification, vp8(alice.client), null, null);
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // A request code that does not match returns 0; the matching code returns 1.
        assertEquals(0, request.onActivityResult(requestCode + 1, Activity.RESULT_OK, new Intent()));
        assertEquals(1, request.onActivityResult(requestCode, Activity.RESULT_OK, new Intent()));
        idle();
        // The SDK starts the service from its timer once bound (the bind is recorded as a start too).
        Intent[] start = new Intent[1];
        waitFor(() -> {
            // Skips started-service intents that have no action, which is how the recorded bind
            // appears, and keeps the first intent that has one.
            for (Intent next; start[0] == null && (next = shadowOf(ctx).getNextStartedService()) != null; ) {
                start[0] = next.getAction() == null ? null : next;
            }
            return start[0] != null;
        });
        // Delivers that intent to the service as start id 1.
        service.withIntent(start[0]).startCommand(0, 1);
    }
}
