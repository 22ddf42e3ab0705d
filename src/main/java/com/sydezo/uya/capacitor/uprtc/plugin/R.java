package com.sydezo.uya.capacitor.uprtc.plugin;

public final class R {
    private R() {
    }

    /**
     * Each value here reappears in an R$styleable array. For example, amount is DotLoading[0].
     */
    public static final class attr {
        public static int amount = 2130968624;
        public static int animationDirection = 2130968629;
        public static int duration = 2130968976;
        public static int endColor = 2130968987;
        public static int fullscreenBackgroundColor = 2130969093;
        public static int fullscreenTextColor = 2130969094;
        public static int startColor = 2130969563;

        private attr() {
        }
    }

    /**
     * These fields are static but not final. They are not compile-time constants, so they cannot be
     * used as switch case labels.
     */
    public static final class color {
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

        private color() {
        }
    }

    public static final class dimen {
        /**
         * Width and height are separate IDs, so sizing the small preview needs both.
         */
        public static int video_call_small_preview_height = 2131165970;
        public static int video_call_small_preview_width = 2131165971;

        private dimen() {
        }
    }

    /**
     * Icons come in variants: plain, _mini, _small, and size or colour suffixes such as _16, _10dp or
     * _red. Each variant has its own ID, so swapping one for another changes the image, not only its
     * size.
     */
    public static final class drawable {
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
        private drawable() {
        }
    }

    /**
     * View IDs resolve only inside a layout that declares them. findViewById with an ID missing from
     * the inflated view tree returns null.
     */
    public static final class id {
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

        private id() {
        }
    }

    /**
     * Audio and video calls each have separate caller and callee layouts, so a change to one role's
     * layout does not carry over to the other.
     */
    public static final class layout {
        public static int activity_rtcmain = 2131492895;
        public static int fragment_audio_callee = 2131492918;
        public static int fragment_audio_caller = 2131492919;
        public static int fragment_convo = 2131492921;
        public static int fragment_convo_waiting = 2131492922;
        public static int fragment_video_callee = 2131492923;
        public static int fragment_video_caller = 2131492924;
        public static int peer_view = 2131492985;
        public static int widget_float_audio_view = 2131492991;
        public static int widget_float_convo_view = 2131492992;
        public static int widget_float_desktop_share_view = 2131492993;
        public static int widget_float_video_view = 2131492994;

        private layout() {
        }
    }

    /**
     * ic_launcher, ic_launcher_round and logo_white_100 are separate mipmap resources.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623938;
        public static int logo_white_100 = 2131623941;

        private mipmap() {
        }
    }

    /**
     * Each raw resource, such as callring or groupcallring, has its own ID.
     */
    public static final class raw {
        public static int beep = 2131755008;
        public static int callring = 2131755009;
        public static int callwait = 2131755010;
        public static int groupcallring = 2131755012;

        private raw() {
        }
    }

    /**
     * String resource IDs are passed to getString to obtain the localized text.
     */
    public static final class string {
        public static int select_target = 2131820802;
        public static int uprtc_call_notification_name = 2131820811;
        public static int uprtc_name = 2131820812;
        public static int uya_share_desktop_notification_name = 2131820820;

        private string() {
        }
    }

    /**
     * Style names replace dots with underscores, so Theme_Android_Fullscreen refers to the style
     * Theme.Android.Fullscreen.
     */
    public static final class style {
        public static int AppTheme_NoActionBarLaunch = 2131886091;
        public static int Theme_Android = 2131886607;
        public static int Theme_Android_Fullscreen = 2131886608;
        public static int ThemeOverlay_Android_FullscreenContainer = 2131886714;
        public static int Widget_Theme_Android_ActionBar_Fullscreen = 2131887202;
        public static int Widget_Theme_Android_ButtonBar_Fullscreen = 2131887203;

        private style() {
        }
    }

    public static final class styleable {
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

        private styleable() {
        }
    }
}
