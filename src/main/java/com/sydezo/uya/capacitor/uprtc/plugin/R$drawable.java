package com.sydezo.uya.capacitor.uprtc.plugin;

/**
 * Icons come in variants: plain, _mini, _small, and size or colour suffixes such as _16, _10dp or
 * _red. Each variant has its own ID, so swapping one for another changes the image, not only its
 * size.
 */
public final class R$drawable {
    public static int add = 2131230840;
    public static int answer = 2131230841;
    /**
     * The 24, 32 and 42 versions of the camera-switch icon are separate resources. The suffix is
     * part of the name, not a size parameter.
     */
    public static int baseline_cameraswitch_24 = 2131230846;
    public static int baseline_cameraswitch_32 = 2131230847;
    public static int baseline_cameraswitch_42 = 2131230848;
    public static int baseline_cameraswitch_white_28 = 2131230849;
    public static int call_bottom_answer_btn_bg = 2131230861;
    public static int call_bottom_center_btn_bg = 2131230862;
    public static int call_bottom_center_mini_btn_bg = 2131230863;
    public static int call_bottom_side_btn_bg = 2131230864;
    public static int call_bottom_side_btn_white_bg = 2131230865;
    public static int call_bottom_side_mini_btn_bg = 2131230866;
    public static int call_bottom_side_mini_btn_white_bg = 2131230867;
    public static int call_bottom_side_small_btn_bg = 2131230868;
    public static int call_bottom_side_small_btn_white_bg = 2131230869;
    public static int convo = 2131230876;
    public static int convo_mic_status_bg = 2131230877;
    public static int defaultavatar = 2131230878;
    public static int desktopshare = 2131230884;
    public static int float_win_background = 2131230887;
    public static int float_win_background_black = 2131230888;
    public static int floatwin = 2131230889;
    public static int hangup = 2131230890;
    public static int hangup_mini = 2131230891;
    public static int ic_launcher_background = 2131230902;
    public static int ic_launcher_foreground = 2131230903;
    public static int loudspeakeroff = 2131230914;
    public static int loudspeakeroff_mini = 2131230915;
    public static int loudspeakeron = 2131230916;
    public static int loudspeakeron_mini = 2131230917;
    public static int mic_layer = 2131230939;
    public static int micclosed = 2131230940;
    public static int micclosed_gray_16 = 2131230941;
    public static int micclosed_mini = 2131230942;
    public static int micclosed_red_10dp = 2131230943;
    public static int micopen = 2131230944;
    public static int micopen_gray_10dp = 2131230945;
    public static int micopen_green_10dp = 2131230946;
    public static int micopen_green_16 = 2131230947;
    public static int micopen_mini = 2131230948;
    /**
     * undesktopshare and undesktopshare_red are separate images, so changing one leaves the other
     * unchanged.
     */
    public static int undesktopshare = 2131231012;
    public static int undesktopshare_red = 2131231013;
    public static int video_disable = 2131231014;
    public static int video_disable_gray_16 = 2131231015;
    public static int video_disable_mini = 2131231016;
    public static int video_disable_small = 2131231017;
    public static int video_enable = 2131231018;
    public static int video_enable_green_16 = 2131231019;
    public static int video_enable_mini = 2131231020;
    public static int video_enable_small = 2131231021;

    /**
     * The private constructor keeps this holder of static IDs from being instantiated.
     */
    private R$drawable() {
    }
}
