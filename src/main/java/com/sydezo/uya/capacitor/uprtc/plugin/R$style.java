package com.sydezo.uya.capacitor.uprtc.plugin;

/**
 * Style names replace dots with underscores, so Theme_Android_Fullscreen refers to the style
 * Theme.Android.Fullscreen.
 */
public final class R$style {
    public static int AppTheme_NoActionBarLaunch = 2131886091;
    public static int Theme_Android = 2131886607;
    public static int Theme_Android_Fullscreen = 2131886608;
    public static int ThemeOverlay_Android_FullscreenContainer = 2131886714;
    public static int Widget_Theme_Android_ActionBar_Fullscreen = 2131887202;
    public static int Widget_Theme_Android_ButtonBar_Fullscreen = 2131887203;

    private R$style() {
    }
}
