package com.sydezo.uya.capacitor.uprtc.plugin;

/**
 * Each raw resource, such as callring or groupcallring, has its own ID.
 */
public final class R$raw {
    public static int beep = 2131755008;
    public static int callring = 2131755009;
    public static int callwait = 2131755010;
    public static int groupcallring = 2131755012;

    private R$raw() {
    }
}
