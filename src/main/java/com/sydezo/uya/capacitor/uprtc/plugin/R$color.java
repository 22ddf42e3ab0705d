package com.sydezo.uya.capacitor.uprtc.plugin;

/**
 * These fields are static but not final. They are not compile-time constants, so they cannot be
 * used as switch case labels.
 */
public final class R$color {
    public static int black = 2131099682;
    public static int black_overlay = 2131099683;
    public static int call_background = 2131099696;
    public static int call_gray = 2131099697;
    public static int call_green = 2131099698;
    public static int convo_bottom = 2131099711;
    public static int light_blue_600 = 2131099764;
    public static int light_blue_900 = 2131099765;
    public static int light_blue_A200 = 2131099766;
    public static int light_blue_A400 = 2131099767;
    public static int purple_200 = 2131100401;
    public static int purple_500 = 2131100402;
    public static int purple_700 = 2131100403;
    public static int teal_200 = 2131100416;
    public static int teal_700 = 2131100417;
    public static int white = 2131100427;

    private R$color() {
    }
}
