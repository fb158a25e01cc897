package com.velretec.launcher;

/** Resource ids used by the app. */
public final class R {
    private R() {}

    public static final class id {
        public static int check = 0x7f020000, feed_url = 0x7f020001,
                local_apk = 0x7f020002, pause = 0x7f020003, play = 0x7f020004,
                primary = 0x7f020005, settings = 0x7f020006, status = 0x7f020007;
        private id() {}
    }

    public static final class drawable {
        public static int velretec_gate = 0x7f010000,
                velretec_wordmark = 0x7f010001, launcher_icon = 0x7f010002;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f040000;
        private xml() {}
    }
}
