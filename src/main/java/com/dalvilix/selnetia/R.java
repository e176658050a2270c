package com.dalvilix.selnetia;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int fb_hybrid_app_events = 2130968578;

        private bool() {
        }
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int colorAccent = 2131034164;
        public static int colorModalWebViewBaseBackgroundColor = 2131034165;
        public static int colorModalWebViewToolBarBackgroundColor = 2131034166;
        public static int colorModalWebViewToolBarForegroundColor = 2131034167;
        public static int colorPrimary = 2131034168;
        public static int colorPrimaryDark = 2131034169;
        public static int colorSplashScreenBackGround = 2131034170;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131165355;
        public static int ic_launcher_background = 2131165356;
        public static int ic_launcher_foreground = 2131165357;
        public static int legacy_splash = 2131165371;
        public static int notification_icon = 2131165438;
        public static int splash = 2131165446;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int com_crashlytics_android_build_id = 2131820591;
        public static int custom_url_scheme = 2131820611;
        public static int default_web_client_id = 2131820612;
        public static int facebook_app_id = 2131820618;
        public static int facebook_client_token = 2131820619;
        public static int fb_app_name = 2131820623;
        public static int fb_login_protocol_scheme = 2131820624;
        public static int gcm_defaultSenderId = 2131820626;
        public static int google_api_key = 2131820627;
        public static int google_app_id = 2131820628;
        public static int google_crash_reporting_api_key = 2131820629;
        public static int google_storage_bucket = 2131820630;
        public static int package_name = 2131820737;
        public static int project_id = 2131820744;
        public static int title_activity_main = 2131820752;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886092;
        public static int AppTheme_NoActionBarLaunch = 2131886093;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132017154;
        public static int file_paths = 2132017155;
        public static int network_security_config = 2132017157;

        private xml() {
        }
    }
}
