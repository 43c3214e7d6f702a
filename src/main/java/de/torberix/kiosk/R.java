package de.torberix.kiosk;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165277;
        public static int ic_launcher_foreground = 2131165278;
    }

    public static final class id {
        private id() {}
        public static int webview = 2131230901;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}
        public static int Theme_TorbeRixKiosk = 2131624202;
    }
}
