package com.sydezo.uya.capacitor.uprtc.plugin;

/**
 * String resource IDs are passed to getString to obtain the localized text.
 */
public final class R$string {
    public static int select_target = 2131820802;
    public static int uprtc_call_notification_name = 2131820811;
    public static int uprtc_name = 2131820812;
    public static int uya_share_desktop_notification_name = 2131820820;

    private R$string() {
    }
}
