package jp.obdaren.luluwallpaper;

public final class R {
    public static final class drawable {
        public static final int icon = 0x7F010007;
        public static final int thumb = 0x7F010013;
        public static final int s0_bg = 0x7F010008;
        public static final int s1_bg = 0x7F01000A;
        public static final int s2_bg = 0x7F01000B;
        public static final int s3_bg = 0x7F01000C;
        public static final int s4_bg = 0x7F01000D;
        public static final int s5_bg = 0x7F01000E;
        public static final int s6_bg = 0x7F01000F;
        public static final int s7_bg = 0x7F010010;
        public static final int s8_bg = 0x7F010011;
        public static final int s9_bg = 0x7F010012;
        public static final int s10_bg = 0x7F010009;
        public static final int char_f0 = 0x7F010000;
        public static final int char_f1 = 0x7F010001;
        public static final int char_f2 = 0x7F010002;
        public static final int char_f3 = 0x7F010003;
        public static final int char_f4 = 0x7F010004;
        public static final int char_f5 = 0x7F010005;
        public static final int char_f6 = 0x7F010006;
    }

    public static final class xml {
        public static final int wallpaper = 0x7F030000;
    }

    public static final class string {
        public static final int app_name = 0x7F020000;
        public static final int service_label = 0x7F020001;
        public static final int wallpaper_desc = 0x7F020002;
    }
}
