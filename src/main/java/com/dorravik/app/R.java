package com.dorravik.app;

public final class R {
        public static final class xml {
        public static int file_paths = 0x7f110001;
        public static int config = 0x7f110000;
                }
        public static final class string {
                public static int project_id = 0x7f0e0045;
                public static int package_name = 0x7f0e0044;
                public static int google_storage_bucket = 0x7f0e0042;
                public static int google_crash_reporting_api_key = 0x7f0e0041;
                public static int google_app_id = 0x7f0e0040;
                public static int google_api_key = 0x7f0e003f;
                public static int gcm_defaultSenderId = 0x7f0e003e;
                public static int default_web_client_id = 0x7f0e0039;
                public static int default_notification_channel_id = 0x7f0e0038;
                public static int custom_url_scheme = 0x7f0e0037;
                public static int app_name = 0x7f0e001c;
                public static int title_activity_main = 0x7f0e0048;
                }
        public static final class style {
                public static int AppTheme = 0x7f0f0005;
                public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
                public static int AppTheme_NoActionBar = 0x7f0f0006;
                }
        private R() {}
                public static final class drawable {
                public static int ic_stat_bdm = 0x7f070075;
                public static int ic_notif_bdm_large = 0x7f070074;
                public static int splash = 0x7f070085;
                public static int splash_icon_blank = 0x7f070086;
                }
                public static final class layout {
                public static int activity_main = 0x7f0b001c;
                }
                public static final class color {
                public static int colorAccent = 0x7f05002f;
                public static int colorPrimaryDark = 0x7f050031;
                public static int colorPrimary = 0x7f050030;
                public static int ic_launcher_background = 0x7f050047;
                public static int splash_background = 0x7f050064;
                }
                public static final class mipmap {
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
                }
}
