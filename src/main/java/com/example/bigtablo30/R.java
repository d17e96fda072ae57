package com.example.bigtablo30;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int alpha = 2130771980;

        private anim() {
        }
    }

    public static final class array {
        public static int color_clock = 2130903040;
        public static int font_clock = 2130903041;

        private array() {
        }
    }

    public static final class color {
        public static int AQUA = 2131099648;
        public static int BLACK = 2131099649;
        public static int BLUE = 2131099650;
        public static int GREEN = 2131099651;
        public static int PINK = 2131099652;
        public static int RED = 2131099653;
        public static int WHITE = 2131099654;
        public static int YELLOW = 2131099655;
        public static int black = 2131099689;
        public static int ic_launcher_background = 2131099762;
        public static int purple_200 = 2131100239;
        public static int purple_500 = 2131100240;
        public static int purple_700 = 2131100241;
        public static int teal_200 = 2131100255;
        public static int teal_700 = 2131100256;
        public static int white = 2131100262;

        private color() {
        }
    }

    public static final class drawable {
        public static int big_clock = 2131230808;
        public static int ic_launcher_background = 2131230845;
        public static int ic_launcher_foreground = 2131230846;
        public static int left = 2131230854;
        public static int right = 2131230896;

        private drawable() {
        }
    }

    public static final class id {
        public static int back = 2131296345;
        public static int bt_sinch_time = 2131296357;
        public static int ch_txt = 2131296366;
        public static int clock = 2131296382;
        public static int count = 2131296396;
        public static int dot_txt0 = 2131296423;
        public static int dot_txt1 = 2131296424;
        public static int edit_zero = 2131296439;
        public static int error_search_txt = 2131296445;
        public static int grup_ = 2131296469;
        public static int grup_game = 2131296470;
        public static int grup_progress = 2131296471;
        public static int grup_referee_zero = 2131296472;
        public static int grup_time = 2131296473;
        public static int hellow = 2131296476;
        public static int img_scan = 2131296489;
        public static int key_left = 2131296503;
        public static int key_right = 2131296504;
        public static int listBLE = 2131296514;
        public static int min_txt = 2131296541;
        public static int progressBar = 2131296612;
        public static int scanNEW = 2131296629;
        public static int sec_txt = 2131296646;
        public static int select_dir = 2131296648;
        public static int switch_color = 2131296689;
        public static int switch_font = 2131296690;
        public static int textView = 2131296716;
        public static int textView2 = 2131296717;
        public static int textView3 = 2131296718;
        public static int timer_multi_day = 2131296729;
        public static int timer_one_day = 2131296730;
        public static int timer_pause = 2131296731;
        public static int update_txt = 2131296751;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_scan_ble = 2131492893;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_my = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_BigTablo30 = 2131820634;
        public static int Theme_BigTablo30 = 2131821039;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
