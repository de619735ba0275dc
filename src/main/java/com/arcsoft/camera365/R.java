package com.arcsoft.camera365;

public final class R {

    public static final class anim {
        public static final int focus_anim = 2130968581;
        public static final int slide_in_left = 2130968589;
        public static final int slide_in_right = 2130968590;
        public static final int slide_out_left = 2130968591;
        public static final int slide_out_right = 2130968592;
        public static final int switch_bottom_enter_anim = 2130968593;
        public static final int switch_bottom_exit_anim = 2130968594;
        public static final int switch_top_enter_anim = 2130968595;
        public static final int switch_top_exit_anim = 2130968596;
    }

    public static final class drawable {
        public static final int btn_album = 2130837545;
        public static final int btn_camchange = 2130837549;
        public static final int btn_camera = 2130837550;
        public static final int btn_close = 2130837557;
        public static final int camera_bg_countdown = 2130837638;
        public static final int camera_btn_album = 2130837639;
        public static final int camera_btn_album_push = 2130837640;
        public static final int camera_btn_camchange = 2130837641;
        public static final int camera_btn_camchange_push = 2130837642;
        public static final int camera_btn_camera = 2130837643;
        public static final int camera_btn_camera_push = 2130837644;
        public static final int camera_btn_flash_auto_push = 2130837645;
        public static final int camera_btn_flash_close_push = 2130837646;
        public static final int camera_btn_flash_open_push = 2130837647;
        public static final int camera_btn_flash_unfold = 2130837648;
        public static final int camera_face_follow = 2130837649;
        public static final int camera_icon_camchange = 2130837651;
        public static final int camera_icon_countdown = 2130837652;
        public static final int camera_icon_flash_auto = 2130837653;
        public static final int camera_icon_flash_close = 2130837654;
        public static final int camera_icon_flash_open = 2130837655;
        public static final int camera_icon_general = 2130837656;
        public static final int camera_icon_intellect = 2130837657;
        public static final int camera_icon_screen_touch = 2130837658;
        public static final int camera_screen_touch = 2130837659;
        public static final int camera_screen_touch_push = 2130837660;
        public static final int camera_scrollbar = 2130837661;
        public static final int camera_shade_intellect = 2130837662;
        public static final int camera_shade_screenshot = 2130837663;
        public static final int common_background_pattern = 2130837665;
        public static final int e_focus_box = 2130837678;
        public static final int e_focus_fail_box = 2130837679;
        public static final int e_focus_success_box = 2130837680;
        public static final int ic_indicator_bg = 2130837776;
        public static final int icon_cancel = 2130837856;
        public static final int icon_cancel_push = 2130837857;
        public static final int launch_camera_bottom = 2130837875;
        public static final int launch_camera_top = 2130837876;
        public static final int preview_bottom_bar = 2130837920;
        public static final int screen_touch = 2130837929;
        public static final int zoom_background = 2130838079;
        public static final int zoom_bar = 2130838080;
        public static final int zoom_thumb = 2130838081;
    }

    public static final class raw {
        public static final int cam_focus = 2131034112;
        public static final int cam_timer = 2131034113;
        public static final int switch_back = 2131034145;
        public static final int switch_mode = 2131034146;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int ids_btn_close = 2131099649;
        public static final int ids_selfportrait_capture_tip = 2131099650;
        public static final int ids_selfportrait_toast_mode = 2131099651;
        public static final int ids_timer_toast_mode = 2131099652;
        public static final int ids_auto_toast_mode = 2131099653;
        public static final int ids_touch_shot_on = 2131099654;
        public static final int ids_touch_shot_off = 2131099655;
        public static final int ids_btn_shot_mode_smart = 2131099656;
        public static final int ids_btn_shot_mode_auto = 2131099657;
        public static final int ids_btn_shot_mode_timer = 2131099658;
        public static final int ids_timer_1s = 2131099659;
        public static final int ids_timer_2s = 2131099660;
        public static final int ids_timer_3s = 2131099661;
        public static final int ids_common_sdcard_not_ready = 2131099662;
    }
}
