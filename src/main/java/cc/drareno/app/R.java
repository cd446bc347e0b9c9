package cc.drareno.app;

/**
 * 硬编码的资源ID
 */
public final class R {
    public static final class id {
        public static final int btnConnect       = 0x7F020000;
        public static final int btnDisconnect    = 0x7F020001;
        public static final int tvLog            = 0x7F020002;
        public static final int tvServer         = 0x7F020003;
        public static final int tvStatus         = 0x7F020004;
    }
    public static final class layout {
        public static final int activity_main    = 0x7F030000;
    }
    public static final class drawable {
        public static final int btn_bg           = 0x7F010000;
        public static final int btn_bg_off       = 0x7F010001;
        public static final int ic_launcher      = 0x7F010002;
    }
    public static final class string {
        public static final int app_name         = 0x7F040000;
    }
    public static final class style {
        public static final int AppTheme         = 0x7F050000;
    }
}
