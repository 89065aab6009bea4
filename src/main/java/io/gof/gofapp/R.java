package io.gof.gofapp;

public final class R {
    private R() {}

    public static final class color {
        public static int cdv_background_color = 0x7f06002f;
        public static int cdv_splashscreen_background = 0x7f060030;
        private color() {}
    }

    public static final class drawable {
        public static int ic_cdv_splashscreen = 0x7f080071;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        private mipmap() {}
    }

    public static final class string {
        public static int activity_name = 0x7f11001b;
        public static int app_name = 0x7f11001d;
        public static int launcher_name = 0x7f110036;
        private string() {}
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 0x7f12019a;
        public static int Theme_Cordova_App_DayNight = 0x7f1201b1;
        private style() {}
    }

    public static final class xml {
        public static int cdv_core_file_provider_paths = 0x7f140000;
        public static int config = 0x7f140001;
        public static int network_security_config = 0x7f140002;
        private xml() {}
    }
}
