package fr.lorratra.goalroyale;

/** Application-level resource IDs. */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name                 = 0x7f0c0003;
        public static int google_api_key           = 0x7f0c001f;
        public static int project_id               = 0x7f0c0023;
        public static int gcm_defaultSenderId      = 0x7f0c001e;
        public static int google_storage_bucket    = 0x7f0c0022;
        public static int google_app_id            = 0x7f0c0020;
        public static int google_crash_reporting_api_key = 0x7f0c0021;
    }

    public static final class color {
        private color() {}

        // Goal Royale design palette
        public static int gr_night       = 0x7f040012;
        public static int gr_cream       = 0x7f04000f;
        public static int gr_green       = 0x7f040010;
        public static int gr_green_dark  = 0x7f040011;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher       = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class drawable {
        private drawable() {}

        // Notification small icon
        public static int ic_notification           = 0x7f06001d;
        public static int ic_launcher_background     = 0x7f06001b;
        public static int ic_launcher_foreground     = 0x7f06001c;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f0f0000;
    }

    public static final class style {
        private style() {}

        public static int Theme_GoalRoyale = 0x7f0d0005;
    }
}
