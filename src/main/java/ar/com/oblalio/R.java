package ar.com.oblalio;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int banner = 2130968576;
        public static int ic_flixer_background = 2130968583;
        public static int ic_flixer_foreground = 2130968584;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class color {
        private color() {}
        public static int brand = 2130837506;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }
}
