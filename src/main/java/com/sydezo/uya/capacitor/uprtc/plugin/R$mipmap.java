package com.sydezo.uya.capacitor.uprtc.plugin;

/**
 * ic_launcher, ic_launcher_round and logo_white_100 are separate mipmap resources.
 */
public final class R$mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623938;
    public static int logo_white_100 = 2131623941;

    private R$mipmap() {
    }
}
