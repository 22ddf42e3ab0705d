package com.sydezo.uya.capacitor.common;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int in = 0x7f01001d;
        public static int out = 0x7f01002b;

        private anim() {
        }
    }

    public static final class drawable {
        public static int baseline_add_photo_alternate_24 = 0x7f08007c;
        public static int baseline_arrow_back_24 = 0x7f08007d;
        public static int baseline_flashlight_off_24 = 0x7f080082;
        public static int baseline_flashlight_on_24 = 0x7f080083;
        public static int baseline_video_record_switch_camera_24 = 0x7f080084;
        public static int cancel = 0x7f080099;
        public static int qr_scan_btn_bg = 0x7f080117;
        public static int record_bottom_btn_bg = 0x7f080118;
        public static int record_bottom_left_btn_bg = 0x7f080119;
        public static int record_bottom_right_btn_bg = 0x7f08011a;
        public static int record_red = 0x7f08011b;
        public static int record_top_btn_bg = 0x7f08011c;
        public static int repeat = 0x7f08011d;
        public static int stop_black = 0x7f08011f;
        public static int tick = 0x7f080121;

        private drawable() {
        }
    }

    public static final class id {
        public static int activity_video_record_frame_layout = 0x7f090047;
        public static int convo_top_layout = 0x7f09009b;
        public static int exit_btn = 0x7f0900d1;
        public static int flash_btn = 0x7f0900e6;
        public static int flash_light_switch_btn = 0x7f0900e7;
        public static int photo_btn = 0x7f090189;
        public static int previewView = 0x7f09018f;
        public static int record_btn_text = 0x7f090194;
        public static int record_confirm_btn = 0x7f090195;
        public static int record_confirm_text = 0x7f090196;
        public static int record_retry_btn = 0x7f090197;
        public static int record_retry_text = 0x7f090198;
        public static int record_start_btn = 0x7f090199;
        public static int switch_record_camera_btn = 0x7f0901f3;
        public static int video_call_bottom_default_layout = 0x7f09022b;
        public static int video_play_sv = 0x7f09022d;
        public static int video_record_chronometer = 0x7f09022e;
        public static int video_record_sv = 0x7f09022f;
        public static int viewfinderView = 0x7f090236;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_qrcode_scan = 0x7f0c001e;
        public static int activity_video_record = 0x7f0c0020;
        public static int fragment_video_record = 0x7f0c003d;
        public static int fragment_video_record_preview = 0x7f0c003e;

        private layout() {
        }
    }

    public static final class string {
        public static int share_activity_label = 0x7f110104;
        public static int tips_scan_qr_code = 0x7f110109;

        private string() {
        }
    }

    public static final class style {
        public static int CameraScanTheme = 0x7f120124;
        public static int EmptyTheme = 0x7f120128;
        public static int VideoRecordTheme = 0x7f1202eb;

        private style() {
        }
    }
}
