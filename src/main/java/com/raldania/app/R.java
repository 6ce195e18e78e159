package com.raldania.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131099724;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131230841;
        public static int launch_background = 2131230842;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {
        }

        public static int gcm_defaultSenderId = 2131689541;
        public static int google_api_key = 2131689545;
        public static int google_app_id = 2131689546;
        public static int google_crash_reporting_api_key = 2131689547;
        public static int google_storage_bucket = 2131689548;
        public static int project_id = 2131689551;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 2131755171;
        public static int NormalTheme = 2131755172;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131886080;
    }

    public static final class raw {
        private raw() {
        }

        public static int punch_beep  = 2131623937;
        public static int punch_bell  = 2131623938;
        public static int punch_chime = 2131623939;
        public static int punch_melody = 2131623940;
        public static int punch_scan  = 2131623941;
        public static int punch_silent = 2131623942;
    }
}
