// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One registry of track handles for the whole process: the factory registers every track it
 * creates, and an engine registers the remote tracks it announces, e.g.
 * {@code long handle = RTCUtils.register(new VideoTrack(trackId));}.
 */
public class RTCUtils {
    private static final Map<Long, MediaStreamTrack> tracks = new ConcurrentHashMap<>();
    private static long lastHandle = 0;

    /**
     * Gives the track a non-zero handle (once; later calls return the same one) under which
     * createMediaStreamTrack finds it.
     */
    public static synchronized long register(MediaStreamTrack track) {
        if (track.nativeTrack == 0) {
            track.nativeTrack = ++lastHandle;
            tracks.put(track.nativeTrack, track);
        }
        return track.nativeTrack;
    }

    /**
     * The track's handle, 0 if it was never registered.
     */
    public static long getNativeMediaStreamTrack(MediaStreamTrack track) {
        return track.nativeTrack;
    }

    /**
     * The AudioTrack or VideoTrack registered under the handle.
     *
     * @throws IllegalArgumentException for a handle that was never registered
     */
    public static MediaStreamTrack createMediaStreamTrack(long handle) {
        MediaStreamTrack track = tracks.get(handle);
        if (track == null) {
            throw new IllegalArgumentException("unknown track handle " + handle);
        }
        return track;
    }
}
