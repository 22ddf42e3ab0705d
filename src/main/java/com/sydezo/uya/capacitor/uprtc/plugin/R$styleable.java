package com.sydezo.uya.capacitor.uprtc.plugin;

public final class R$styleable {
    /**
     * The index constants are positions in the arrays below. DotLoading_duration = 2 selects
     * DotLoading[2], which is R$attr.duration.
     */
    public static int DotLoading_amount = 0;
    public static int DotLoading_animationDirection = 1;
    public static int DotLoading_duration = 2;
    public static int DotLoading_endColor = 3;
    public static int DotLoading_startColor = 4;
    /**
     * Entries are in ascending order. Reordering them without updating the indices reads the wrong
     * attribute.
     */
    public static int[] DotLoading = {2130968624, 2130968629, 2130968976, 2130968987, 2130969563};
    public static int FullscreenAttrs_fullscreenBackgroundColor = 0;
    public static int FullscreenAttrs_fullscreenTextColor = 1;
    public static int[] FullscreenAttrs = {2130969093, 2130969094};

    private R$styleable() {
    }
}
