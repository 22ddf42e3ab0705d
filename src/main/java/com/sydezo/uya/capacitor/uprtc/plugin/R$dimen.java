package com.sydezo.uya.capacitor.uprtc.plugin;

public final class R$dimen {
    /**
     * Width and height are separate IDs, so sizing the small preview needs both.
     */
    public static int video_call_small_preview_height = 2131165970;
    public static int video_call_small_preview_width = 2131165971;

    private R$dimen() {
    }
}
