package app.lorvalin.air;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}
        // 媒体通知用的图标
        public static int ic_media_next = 0x7f020000;
        public static int ic_media_note = 0x7f020001;
        public static int ic_media_pause = 0x7f020002;
        public static int ic_media_play = 0x7f020003;
        public static int ic_media_prev = 0x7f020004;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
        public static int ic_launcher_round = 0x7f030002;
    }

    public static final class style {
        private style() {}
        public static int LiziTheme = 0x7f040000;
    }
}
