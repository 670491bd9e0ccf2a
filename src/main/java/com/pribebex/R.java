package com.pribebex;

/** Application resource IDs. */
public final class R {

    private R() { /* no instances */ }

    public static final class raw {
        public static int alarm_1 = 2131427328;
        public static int alarm_2 = 2131427334;
        public static int alarm_3 = 2131427335;
        public static int alarm_4 = 2131427336;
        public static int alarm_5 = 2131427337;
        public static int alarm_6 = 2131427338;
        public static int alarm_7 = 2131427339;
        public static int alarm_8 = 2131427340;
        public static int alarm_9 = 2131427341;
        public static int alarm_10 = 2131427329;
        public static int alarm_11 = 2131427330;
        public static int alarm_12 = 2131427331;
        public static int alarm_13 = 2131427332;
        public static int alarm_14 = 2131427333;

        private raw() { }
    }

    public static final class string {
        public static int iv_map_kontur_target_name = 2131492881;
        public static int iv_map_kontur_target_coordinates = 2131492880;
        public static int iv_map_kontur_reported = 2131492879;
        public static int iv_map_kontur_nearest_settlement = 2131492878;
        public static int iv_map_kontur_distance = 2131492872;
        public static int iv_map_kontur_distance_value = 2131492873;
        public static int iv_map_kontur_geo_heading = 2131492874;

        public static int iv_map_kontur_uav = 2131492882;
        public static int iv_map_kontur_lancet = 2131492877;
        public static int iv_map_kontur_katottg = 2131492876;
        public static int iv_map_kontur_jet_uav = 2131492875;

        public static int pribebex_launcher_name = 2131492883;

        private string() { }
    }

    public static final class style {
        public static int PribebexSplashTheme = 2131558401;
        public static int PribebexClientLaunchTheme = 2131558400;

        private style() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() { }
    }

    public static final class drawable {
        public static int logo2 = 2131099722;
        public static int ic_pribebex_notification = 2131099654;
        public static int pribebex_splash_logo = 2131099718;
        public static int pribebex_empty_splash = 2131099714;
        public static int pribebex_launcher_logo = 2131099715;
        public static int pribebex_splash_empty = 2131099717;
        public static int pribebex_binding_link = 2131099710;
        public static int pribebex_binding_server = 2131099711;
        public static int pribebex_binding_smartphone = 2131099712;
        public static int pribebex_circle_check = 2131099713;
        public static int pribebex_palette = 2131099716;
        public static int pribebex_telegramlogo2 = 2131099719;
        public static int pribebex_viberlogo2 = 2131099720;
        public static int pribebex_whatsapplogo2 = 2131099721;
        public static int telegram1logo = 2131099755;
        public static int viber1logo = 2131099756;
        public static int whatsapp1logo = 2131099757;
        public static int iv_broom_overlay = 2131099655;
        public static int iv_deepstate_enemy_card = 2131099656;
        public static int iv_deepstate_zombi_boss = 2131099657;
        public static int iv_deepstate_zombi_fly = 2131099658;
        public static int iv_icon_folder_sync = 2131099659;
        public static int iv_icon_globe_lock = 2131099660;
        public static int iv_icon_info = 2131099661;
        public static int iv_icon_land_plot = 2131099662;
        public static int iv_icon_layout_list = 2131099663;
        public static int iv_icon_map = 2131099664;
        public static int iv_icon_radio_tower = 2131099665;
        public static int iv_icon_rotate_ccw_clock = 2131099666;
        public static int iv_icon_scroll_feed = 2131099667;
        public static int iv_icon_sliders_vertical = 2131099668;

        // Map FABs
        public static int iv_map_close = 2131099669;
        public static int iv_map_refresh = 2131099676;
        public static int iv_map_settings = 2131099677;
        public static int iv_map_settings_pin = 2131099678;
        public static int iv_map_settings_type = 2131099679;

        // Map markers
        public static int iv_map_drone = 2131099670;
        public static int iv_map_fpv_group = 2131099671;
        public static int iv_map_house = 2131099672;
        public static int iv_map_missile_group = 2131099673;
        public static int iv_map_pin_new = 2131099674;
        public static int iv_map_plane = 2131099675;
        public static int iv_map_shahed_group = 2131099680;

        // Map style icons
        public static int iv_map_style_standard = 2131099690;
        public static int iv_map_style_satellite = 2131099689;
        public static int iv_map_style_dark = 2131099683;
        public static int iv_map_style_light = 2131099686;
        public static int iv_map_style_summer = 2131099692;
        public static int iv_map_style_terrain = 2131099693;
        public static int iv_map_style_fiord = 2131099684;
        public static int iv_map_style_winter = 2131099694;
        public static int iv_map_style_bright = 2131099681;
        public static int iv_map_style_cycling = 2131099682;
        public static int iv_map_style_hiking = 2131099685;
        public static int iv_map_style_mt_dark = 2131099687;
        public static int iv_map_style_positron = 2131099688;
        public static int iv_map_style_street = 2131099691;

        // Menu icons
        public static int iv_menu_fpv = 2131099695;
        public static int iv_menu_kab = 2131099696;
        public static int iv_menu_recon = 2131099700;
        public static int iv_menu_lancet = 2131099697;
        public static int iv_menu_uav = 2131099701;
        public static int iv_menu_missile = 2131099698;
        public static int iv_menu_molniya = 2131099699;

        // Threat icons
        public static int iv_threat_fpv = 2131099703;
        public static int iv_threat_kab = 2131099704;
        public static int iv_threat_recon = 2131099708;
        public static int iv_threat_lancet = 2131099705;
        public static int iv_threat_uav = 2131099709;
        public static int iv_threat_missile = 2131099706;
        public static int iv_threat_molniya = 2131099707;
        public static int iv_threat_avia = 2131099702;

        private drawable() { }
    }

    public static final class xml {
        public static int pribebex_update_paths = 2131689472;

        private xml() { }
    }
}
