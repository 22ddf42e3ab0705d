package com.sydezo.uya.capacitor.uprtc.plugin;

/**
 * Each value here reappears in an R$styleable array. For example, amount is DotLoading[0].
 */
public final class R$attr {
    public static int amount = 2130968624;
    public static int animationDirection = 2130968629;
    public static int duration = 2130968976;
    public static int endColor = 2130968987;
    public static int fullscreenBackgroundColor = 2130969093;
    public static int fullscreenTextColor = 2130969094;
    public static int startColor = 2130969563;

    private R$attr() {
    }
}
