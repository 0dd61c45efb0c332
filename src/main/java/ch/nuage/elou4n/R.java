package ch.nuage.elou4n;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_notification = 0x7f040009;
        public static int ic_pitch_down = 0x7f04000a;
        public static int ic_pitch_up = 0x7f04000b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int channel_description = 0x7f09000a;
        public static int channel_name = 0x7f09000b;
        public static int notif_pitch_forced_title = 0x7f09000c;
        public static int notif_pitch_forced_text = 0x7f09000d;

        private string() {}
    }

    public static final class style {
        public static int Theme_Elou4n = 0x7f0a000d;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {}
    }
}
