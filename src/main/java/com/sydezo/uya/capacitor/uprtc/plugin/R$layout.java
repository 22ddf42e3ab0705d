package com.sydezo.uya.capacitor.uprtc.plugin;

/**
 * Audio and video calls each have separate caller and callee layouts, so a change to one role's
 * layout does not carry over to the other.
 */
public final class R$layout {
    public static int activity_rtcmain = 2131492895;
    public static int fragment_audio_callee = 2131492918;
    public static int fragment_audio_caller = 2131492919;
    public static int fragment_convo = 2131492921;
    public static int fragment_convo_waiting = 2131492922;
    public static int fragment_video_callee = 2131492923;
    public static int fragment_video_caller = 2131492924;
    public static int peer_view = 2131492985;
    public static int widget_float_audio_view = 2131492991;
    public static int widget_float_convo_view = 2131492992;
    public static int widget_float_desktop_share_view = 2131492993;
    public static int widget_float_video_view = 2131492994;

    private R$layout() {
    }
}
