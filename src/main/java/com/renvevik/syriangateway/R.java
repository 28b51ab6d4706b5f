package com.renvevik.syriangateway;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_bg = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_fg = 0x7f040006;
        public static int ic_stat = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
}
