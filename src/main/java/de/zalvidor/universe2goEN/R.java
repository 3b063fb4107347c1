package de.zalvidor.universe2goEN;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 0x7f010000;
        public static final int blue = 0x7f010001;
        public static final int colorAccent = 0x7f010002;
        public static final int colorPrimary = 0x7f010003;
        public static final int colorPrimaryDark = 0x7f010004;
        public static final int orange = 0x7f010005;
        public static final int red = 0x7f010006;
        public static final int white = 0x7f010007;

        private color() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f020000;
        public static final int activity_vertical_margin = 0x7f020001;

        private dimen() {}
    }

    public static final class drawable {
        public static final int base = 0x7f030000;
        public static final int blackscreen = 0x7f030001;
        public static final int close = 0x7f030002;
        public static final int copyright = 0x7f030003;
        public static final int hand = 0x7f030004;
        public static final int ic_launcher = 0x7f030005;
        public static final int menu_backarrow = 0x7f030006;
        public static final int menu_block = 0x7f030007;
        public static final int menu_framefull = 0x7f030008;
        public static final int notify_panel_notification_icon_bg = 0x7f030009;
        public static final int question_mark = 0x7f03000a;
        public static final int rakete = 0x7f03000b;
        public static final int rover = 0x7f03000c;
        public static final int screen_calibration_circles = 0x7f03000d;
        public static final int select_icon = 0x7f03000e;
        public static final int settings = 0x7f03000f;
        public static final int target = 0x7f030010;
        public static final int universe2go_black_with_slogan_1136x640 = 0x7f030011;
        public static final int universe2go_white_with_slogan_1136x640 = 0x7f030012;

        private drawable() {}
    }

    public static final class id {
        public static final int lbl_your_name = 0x7f040000;
        public static final int write_permission = 0x7f040001;

        private id() {}
    }

    public static final class layout {
        public static final int layout = 0x7f050000;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f060000;
        public static final int ic_launcher_round = 0x7f060001;

        private mipmap() {}
    }

    public static final class raw {
        public static final int copyrights = 0x7f070000;
        public static final int solar_flight_intro_stereo = 0x7f070001;

        private raw() {}
    }

    public static final class string {
        public static final int app_name = 0x7f080000;
        public static final int state_unknown = 0x7f080001;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 0x7f090000;

        private style() {}
    }

    public static final class xml {
        public static final int preferences = 0x7f0a0000;
        public static final int preferences_de = 0x7f0a0001;
        public static final int preferences_debug = 0x7f0a0002;
        public static final int preferences_en = 0x7f0a0003;
        public static final int preferences_es = 0x7f0a0004;
        public static final int preferences_fr = 0x7f0a0005;
        public static final int preferences_it = 0x7f0a0006;

        private xml() {}
    }
}
