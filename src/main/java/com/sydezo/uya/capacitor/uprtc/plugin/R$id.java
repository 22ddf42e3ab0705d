package com.sydezo.uya.capacitor.uprtc.plugin;

/**
 * View IDs resolve only inside a layout that declares them. findViewById with an ID missing from
 * the inflated view tree returns null.
 */
public final class R$id {
    public static int activity_call_replace_layout = 2131296325;
    public static int add_member_btn = 2131296329;
    public static int answer_btn = 2131296337;
    public static int call_avatar = 2131296366;
    public static int call_chronometer = 2131296367;
    public static int call_name = 2131296368;
    public static int call_status = 2131296369;
    public static int calling_bottom_layout = 2131296370;
    public static int camera_enable_btn = 2131296371;
    /**
     * camera_enable_btn1 is a different ID from camera_enable_btn, so code aimed at one never
     * reaches the other. camera_switch_btn1 works the same way.
     */
    public static int camera_enable_btn1 = 2131296372;
    public static int camera_enable_text = 2131296373;
    public static int camera_img = 2131296374;
    public static int camera_preview_layout = 2131296375;
    public static int camera_small_preview_layout = 2131296376;
    public static int camera_switch_btn = 2131296377;
    public static int camera_switch_btn1 = 2131296378;
    public static int camera_switch_text = 2131296379;
    public static int convo_bottom_layout = 2131296410;
    public static int convo_top_layout = 2131296411;
    public static int desktop_share_btn = 2131296432;
    public static int dot_progress_bar = 2131296441;
    public static int float_win_btn = 2131296489;
    public static int hangup_btn = 2131296504;
    public static int hangup_text = 2131296505;
    /**
     * left and right are plain view IDs. They are unrelated to the Gravity constants of the same
     * names.
     */
    public static int left = 2131296531;
    public static int loudspeaker_btn = 2131296540;
    public static int loudspeaker_text = 2131296541;
    public static int master_layout = 2131296545;
    public static int member_names = 2131296569;
    public static int mic_btn = 2131296571;
    public static int mic_img = 2131296572;
    public static int mic_status_icon = 2131296573;
    public static int mic_text = 2131296574;
    public static int peer_bg_image_layout = 2131296642;
    public static int peer_bg_image_mask = 2131296643;
    public static int peer_bg_image_view = 2131296644;
    public static int peer_name = 2131296645;
    public static int peers_layout = 2131296646;
    public static int refuse_btn = 2131296667;
    public static int render_layout = 2131296668;
    public static int right = 2131296671;
    /**
     * share_desktop_btn (2131296714) and desktop_share_btn (2131296432) are distinct IDs despite
     * their similar names.
     */
    public static int share_desktop_btn = 2131296714;
    public static int status_icon_layout = 2131296749;
    public static int top_icon = 2131296793;
    public static int top_layout = 2131296794;
    public static int user_info_panel = 2131296809;
    public static int video_call_bottom_default_layout = 2131296811;
    public static int video_call_bottom_layout = 2131296812;
    public static int waiting_bottom_layout = 2131296825;

    private R$id() {
    }
}
