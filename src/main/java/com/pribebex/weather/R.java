package com.pribebex.weather;

public final class R {
    private R() {}

    public static final class drawable {
        public static int wmo_0_day_clear = 2131099758;
        public static int wmo_0_night_clear = 2131099759;
        public static int wmo_1_day_mainly_clear = 2131099760;
        public static int wmo_1_night_mainly_clear = 2131099761;
        public static int wmo_2_day_partly_cloudy = 2131099762;
        public static int wmo_2_night_partly_cloudy = 2131099763;
        public static int wmo_3_day_overcast = 2131099764;
        public static int wmo_3_night_overcast = 2131099765;
        public static int wmo_45_day_fog = 2131099766;
        public static int wmo_45_night_fog = 2131099767;
        public static int wmo_48_day_rime_fog = 2131099768;
        public static int wmo_48_night_rime_fog = 2131099769;
        public static int wmo_51_day_drizzle_light = 2131099770;
        public static int wmo_51_night_drizzle_light = 2131099771;
        public static int wmo_53_day_drizzle_moderate = 2131099772;
        public static int wmo_53_night_drizzle_moderate = 2131099773;
        public static int wmo_55_day_drizzle_heavy = 2131099774;
        public static int wmo_55_night_drizzle_heavy = 2131099775;
        public static int wmo_56_day_freezing_drizzle_light = 2131099776;
        public static int wmo_56_night_freezing_drizzle_light = 2131099777;
        public static int wmo_57_day_freezing_drizzle_heavy = 2131099778;
        public static int wmo_57_night_freezing_drizzle_heavy = 2131099779;
        public static int wmo_61_day_rain_light = 2131099780;
        public static int wmo_61_night_rain_light = 2131099781;
        public static int wmo_63_day_rain_moderate = 2131099782;
        public static int wmo_63_night_rain_moderate = 2131099783;
        public static int wmo_65_day_rain_heavy = 2131099784;
        public static int wmo_65_night_rain_heavy = 2131099785;
        public static int wmo_66_day_freezing_rain_light = 2131099786;
        public static int wmo_66_night_freezing_rain_light = 2131099787;
        public static int wmo_67_day_freezing_rain_heavy = 2131099788;
        public static int wmo_67_night_freezing_rain_heavy = 2131099789;
        public static int wmo_71_day_snow_light = 2131099790;
        public static int wmo_71_night_snow_light = 2131099791;
        public static int wmo_73_day_snow_moderate = 2131099792;
        public static int wmo_73_night_snow_moderate = 2131099793;
        public static int wmo_75_day_snow_heavy = 2131099794;
        public static int wmo_75_night_snow_heavy = 2131099795;
        public static int wmo_77_day_snow_grains = 2131099796;
        public static int wmo_77_night_snow_grains = 2131099797;
        public static int wmo_80_day_shower_light = 2131099798;
        public static int wmo_80_night_shower_light = 2131099799;
        public static int wmo_81_day_shower_moderate = 2131099800;
        public static int wmo_81_night_shower_moderate = 2131099801;
        public static int wmo_82_day_shower_heavy = 2131099802;
        public static int wmo_82_night_shower_heavy = 2131099803;
        public static int wmo_85_day_snow_shower_light = 2131099804;
        public static int wmo_85_night_snow_shower_light = 2131099805;
        public static int wmo_86_day_snow_shower_heavy = 2131099806;
        public static int wmo_86_night_snow_shower_heavy = 2131099807;
        public static int wmo_95_day_thunderstorm = 2131099808;
        public static int wmo_95_night_thunderstorm = 2131099809;
        public static int wmo_96_day_thunderstorm_hail_light = 2131099810;
        public static int wmo_96_night_thunderstorm_hail_light = 2131099811;
        public static int wmo_99_day_thunderstorm_hail_heavy = 2131099812;
        public static int wmo_99_night_thunderstorm_hail_heavy = 2131099813;

        private drawable() {}
    }
}
