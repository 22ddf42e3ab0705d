// Stand-in for the maker's native RTC client, as a Robolectric shadow of UPRTCClient's native methods.
package com.sydezo.uprtc.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;
import org.webrtc.RTCUtils;
import org.webrtc.RtpParameters;
import org.webrtc.VideoTrack;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An in-process RTC engine; no media crosses it. Its rules:
 * <ul>
 * <li>A room is a server URL plus a room id. The URL must be ws://, wss://, http:// or https:// with a
 * host, and the room id non-empty; otherwise joinRoom gives onRoomJoined(500). The first joiner opens
 * the room, the last leaver closes it. Nothing is contacted.</li>
 * <li>joinRoom: isJoined and canProduce become true, then onRoomJoined(0); then each one already there
 * and the joiner get onPeerJoined(the other's user id), and the joiner gets onPeerMediaJoined(trackId,
 * trackJson, handle) for each of their live tracks. A track published later reaches the others the
 * same way. Handles come from RTCUtils.register(new VideoTrack(id) / new AudioTrack(id)); remote
 * tracks start paused (not received) until resumeTrack.</li>
 * <li>sendTrack returns a new id and relays the track JSON unchanged; the layers of a track are
 * {"spatialLayer": encodings - 1, "temporalLayer": max numTemporalLayers - 1} (0 without them).</li>
 * <li>Pausing or resuming one's own track sends the others onMessage
 * {"action":"pause"|"resume","userId","deviceName":dn,"kind"}; for a remote track it only stops or
 * starts receiving. sendMessage reaches every member's onMessage unchanged, the sender's too.</li>
 * <li>closeTrack of one's own track with notify gives the others onPeerMediaExited(id) at once;
 * without notify (used while leaving) they get it when the publisher leaves.</li>
 * <li>exitRoom (or dispose while in a room): the others get onPeerMediaExited per track of the
 * leaver, then onPeerExited(userId); the leaver gets onRoomExited, and isJoined turns false.</li>
 * <li>Callbacks are made on the calling thread (UPRTCClient posts them to its Looper). The audio
 * level sink calls back every interval from its own thread with 0 (no samples cross the engine)
 * until removed.</li>
 * <li>nativeClean forgets the client library's global state (app id, factory); rooms live on, as
 * on a server; reset() forgets everything.</li>
 * </ul>
 */
@Implements(value = UPRTCClient.class, isInAndroidSdk = false)
public class ShadowUPRTCClient {
    private static final String[] CODECS = {
            "{\"kind\":\"video\",\"mimeType\":\"video/VP8\",\"clockRate\":90000}",
            "{\"kind\":\"audio\",\"mimeType\":\"audio/opus\",\"clockRate\":48000,\"channels\":2}"};
    private static final ScheduledExecutorService levelThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "AudioLevelThread");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<Long, Client> clients = new HashMap<>();
    private static final Map<String, List<Client>> rooms = new HashMap<>();
    private static final Map<Long, ScheduledFuture<?>> levelSinks = new HashMap<>();
    private static final Client NONE = new Client();
    private static long lastHandle = 0;
    private static String appId;
    private static long factory;

    @RealObject
    private UPRTCClient realClient;

    private static final class Client {
        UPRTCClientListener listener;
        String userId;
        String room;
        int maxBitrate;
        /**
         * Own tracks and the ones received, by id.
         */
        final Map<String, Track> tracks = new LinkedHashMap<>();
    }

    private static final class Track {
        final String id, json, kind, deviceName, layers;
        final Client owner;
        long source;
        boolean paused, closed;

        Track(String id, String json, String kind, String deviceName, String layers, Client owner) {
            this.id = id;
            this.json = json;
            this.kind = kind;
            this.deviceName = deviceName;
            this.layers = layers;
            this.owner = owner;
        }
    }

    /**
     * The bitrate cap the app set on this client, 0 if none.
     */
    public int getMaxBitrate() {
        synchronized (ShadowUPRTCClient.class) {
            return client(ReflectionHelpers.getField(realClient, "mNativeClient")).maxBitrate;
        }
    }

    /**
     * Forgets all clients, rooms and level sinks (tests call it between tests).
     */
    public static synchronized void reset() {
        clients.clear();
        rooms.clear();
        levelSinks.values().forEach(f -> f.cancel(false));
        levelSinks.clear();
        nativeClean();
    }

    private static Client client(long handle) {
        return clients.getOrDefault(handle, NONE);
    }

    private static List<Client> others(Client c) {
        List<Client> list = new ArrayList<>(rooms.getOrDefault(c.room, new ArrayList<>()));
        list.remove(c);
        return list;
    }

    private static void announce(Client to, Track t) {
        Track view = new Track(t.id, t.json, t.kind, t.deviceName, t.layers, t.owner);
        view.paused = true;
        to.tracks.put(t.id, view);
        long handle = RTCUtils.register("video".equals(t.kind) ? new VideoTrack(t.id) : new AudioTrack(t.id));
        to.listener.onPeerMediaJoined(t.id, t.json, handle);
    }

    private static void withdraw(Client from, Track t) {
        Track view = from.tracks.get(t.id);
        if (view != null && !view.closed) {
            view.closed = true;
            from.listener.onPeerMediaExited(t.id);
        }
    }

    private static void leave(Client c) {
        List<Client> members = rooms.get(c.room);
        members.remove(c);
        if (members.isEmpty()) {
            rooms.remove(c.room);
        }
        for (Client o : members) {
            for (Track t : c.tracks.values()) {
                if (t.owner == c) {
                    withdraw(o, t);
                }
            }
            o.listener.onPeerExited(c.userId);
        }
        c.room = null;
    }

    @Implementation
    protected static synchronized void nativeInit(String packageName, String appId, String appKey) {
        ShadowUPRTCClient.appId = appId;
    }

    @Implementation
    protected static void nativeLogEnable(boolean enable) {
    }

    @Implementation
    protected static synchronized void nativeSetPeerConnectionFactory(long ptr) {
        factory = ptr;
    }

    @Implementation
    protected static synchronized void nativeClean() {
        appId = null;
        factory = 0;
    }

    @Implementation
    protected static synchronized long nativeNewURtcClient() {
        clients.put(++lastHandle, new Client());
        return lastHandle;
    }

    @Implementation
    protected static synchronized long nativeSetListener(long nativeClient, UPRTCClientListener listener) {
        client(nativeClient).listener = listener;
        return ++lastHandle;
    }

    @Implementation
    protected static synchronized void nativeDispose(long nativeClient, long nativeListener) {
        Client c = client(nativeClient);
        if (c.room != null) {
            leave(c);
        }
        clients.remove(nativeClient);
    }

    @Implementation
    protected static synchronized void nativeJoinRoom(long nativeClient, String serverUrl, String roomId, String userId) {
        Client c = client(nativeClient);
        if (roomId == null || roomId.isEmpty() || !isServerUrl(serverUrl)) {
            c.listener.onRoomJoined(500);
            return;
        }
        c.userId = userId;
        c.room = serverUrl + " " + roomId;
        List<Client> there = new ArrayList<>(rooms.computeIfAbsent(c.room, k -> new ArrayList<>()));
        rooms.get(c.room).add(c);
        c.listener.onRoomJoined(0);
        for (Client o : there) {
            o.listener.onPeerJoined(userId);
            c.listener.onPeerJoined(o.userId);
            for (Track t : o.tracks.values()) {
                if (t.owner == o && !t.closed) {
                    announce(c, t);
                }
            }
        }
    }

    private static boolean isServerUrl(String serverUrl) {
        try {
            URI uri = new URI(serverUrl);
            return uri.getHost() != null && Arrays.asList("ws", "wss", "http", "https").contains(uri.getScheme());
        } catch (URISyntaxException | NullPointerException e) {
            return false;
        }
    }

    @Implementation
    protected static synchronized boolean nativeIsJoined(long nativeClient) {
        return client(nativeClient).room != null;
    }

    @Implementation
    protected static synchronized boolean nativeCanProduce(long nativeClient) {
        return client(nativeClient).room != null;
    }

    @Implementation
    protected static synchronized void nativeExitRoom(long nativeClient) {
        Client c = client(nativeClient);
        if (c.room == null) {
            return;
        }
        leave(c);
        c.listener.onRoomExited();
    }

    @Implementation
    protected static synchronized void nativeCloseRoom(long nativeClient) {
        client(nativeClient).tracks.clear();
    }

    @Implementation
    protected static String[] nativeGetCodecCapability(long nativeClient) {
        return CODECS.clone();
    }

    @Implementation
    protected static synchronized String nativeSendTrack(long nativeClient, long track, String parameters, RtpParameters.Encoding[] simulcast, String streamId, String codec) {
        Client c = client(nativeClient);
        if (c.room == null) {
            return null;
        }
        int temporal = 0;
        for (RtpParameters.Encoding e : simulcast == null ? new RtpParameters.Encoding[0] : simulcast) {
            temporal = e.numTemporalLayers == null ? temporal : Math.max(temporal, e.numTemporalLayers - 1);
        }
        String layers = "{\"spatialLayer\":" + (simulcast == null ? 0 : simulcast.length - 1) + ",\"temporalLayer\":" + temporal + "}";
        Track t;
        try {
            JSONObject json = new JSONObject(parameters);
            t = new Track(UUID.randomUUID().toString(), parameters, json.getString("kind"), json.optString("dn"), layers, c);
        } catch (JSONException e) {
            return null;
        }
        t.source = track;
        c.tracks.put(t.id, t);
        for (Client o : others(c)) {
            announce(o, t);
        }
        return t.id;
    }

    @Implementation
    protected static synchronized boolean nativeSwitchTrack(long nativeClient, String tid, long track) {
        Client c = client(nativeClient);
        Track t = c.tracks.get(tid);
        if (t == null || t.owner != c || t.closed) {
            return false;
        }
        t.source = track;
        return true;
    }

    @Implementation
    protected static synchronized void nativeCloseTrack(long nativeClient, String trackId, boolean notify) {
        Client c = client(nativeClient);
        Track t = c.tracks.get(trackId);
        if (t == null || t.closed) {
            return;
        }
        t.closed = true;
        if (t.owner == c && notify) {
            c.tracks.remove(trackId);
            for (Client o : others(c)) {
                withdraw(o, t);
            }
        }
    }

    private static void setPaused(long nativeClient, String trackId, boolean paused) {
        Client c = client(nativeClient);
        Track t = c.tracks.get(trackId);
        if (t == null || t.closed) {
            return;
        }
        t.paused = paused;
        if (t.owner == c) {
            JSONObject message = new JSONObject();
            try {
                message.put("action", paused ? "pause" : "resume").put("userId", c.userId)
                        .put("deviceName", t.deviceName).put("kind", t.kind);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            for (Client o : others(c)) {
                o.listener.onMessage(message.toString());
            }
        }
    }

    @Implementation
    protected static synchronized void nativePauseTrack(long nativeClient, String trackId) {
        setPaused(nativeClient, trackId, true);
    }

    @Implementation
    protected static synchronized void nativeResumeTrack(long nativeClient, String trackId) {
        setPaused(nativeClient, trackId, false);
    }

    @Implementation
    protected static synchronized boolean nativeIsTrackClosed(long nativeClient, String tid) {
        Track t = client(nativeClient).tracks.get(tid);
        return t == null || t.closed;
    }

    @Implementation
    public static synchronized String nativeGetMaxPreferredLayers(long nativeClient, String tid) {
        Track t = client(nativeClient).tracks.get(tid);
        return t == null ? "{\"spatialLayer\":0,\"temporalLayer\":0}" : t.layers;
    }

    @Implementation
    protected static synchronized void nativeSetMaxBitrate(long nativeClient, int maxBitrate) {
        client(nativeClient).maxBitrate = maxBitrate;
    }

    @Implementation
    protected static synchronized void nativeSendMessage(long nativeClient, String message) {
        Client c = client(nativeClient);
        if (c.room == null) {
            return;
        }
        for (Client o : new ArrayList<>(rooms.get(c.room))) {
            o.listener.onMessage(message);
        }
    }

    @Implementation
    protected static synchronized long nativeAddAudioTrackDBListener(long nativeTrack, boolean source, int interval, AudioTrackDBCallback cb) {
        levelSinks.put(++lastHandle, levelThread.scheduleAtFixedRate(() -> cb.onAudioTrackDB(0), interval, interval, TimeUnit.MILLISECONDS));
        return lastHandle;
    }

    @Implementation
    protected static synchronized void nativeRemoveAudioTrackDBListener(long nativeTrack, long nativeSink, boolean source) {
        ScheduledFuture<?> sink = levelSinks.remove(nativeSink);
        if (sink != null) {
            sink.cancel(false);
        }
    }
}
