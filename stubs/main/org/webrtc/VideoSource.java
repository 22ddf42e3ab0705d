// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Capturer frames enter through getCapturerObserver(), pass the VideoProcessor if one is set, and
 * go to the tracks made from this source.
 */
public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile VideoProcessor videoProcessor = null;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                // No output format is requested, so the frame keeps its size.
                processor.onFrameCaptured(frame,
                        new VideoProcessor.FrameAdaptationParameters(frame.width, frame.height, frame.timestampNs));
            } else {
                deliver(frame);
            }
        }
    };

    VideoSource() {
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    private void deliver(VideoFrame frame) {
        for (VideoTrack track : tracks) {
            track.onSourceFrame(frame);
        }
    }

    public void setVideoProcessor(VideoProcessor processor) {
        if (videoProcessor != null) {
            videoProcessor.setSink(null);
        }
        videoProcessor = processor;
        if (processor != null) {
            processor.setSink(this::deliver);
        }
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        setVideoProcessor(null);
        tracks.clear();
    }
}
