package pl.taldezo;

public final class R {
    private R() {}

    public static final class bool {
        public static int light_system_bars = 2130837504;
        private bool() {}
    }

    public static final class color {
        public static int accent = 2130903040;
        public static int bg_chip = 2130903043;
        public static int bg_group = 2130903044;
        public static int bg_sheet = 2130903045;
        public static int bg_stepper = 2130903046;
        public static int button_primary_bg = 2130903047;
        public static int button_primary_fg = 2130903048;
        public static int button_stop_bg = 2130903049;
        public static int button_stop_fg = 2130903050;
        public static int grabber = 2130903062;
        public static int ic_launcher_background = 2130903063;
        public static int map_land = 2130903064;
        public static int map_park = 2130903065;
        public static int map_road = 2130903066;
        public static int map_road_major = 2130903067;
        public static int map_water = 2130903068;
        public static int ring_active = 2130903071;
        public static int ring_idle = 2130903072;
        public static int ripple = 2130903073;
        public static int separator = 2130903074;
        public static int status_gray = 2130903075;
        public static int status_green = 2130903076;
        public static int status_orange = 2130903077;
        public static int text_hint = 2130903078;
        public static int text_primary = 2130903079;
        public static int text_secondary = 2130903080;
        public static int toggle_off = 2130903081;
        public static int toggle_thumb = 2130903082;
        public static int toggle_thumb_edge = 2130903083;
        private color() {}
    }

    public static final class dimen {
        public static int button_height = 2130968576;
        public static int row_min_height = 2130968599;
        public static int row_padding = 2130968600;
        public static int screen_padding = 2130968601;
        public static int separator_height = 2130968602;
        private dimen() {}
    }

    public static final class drawable {
        public static int bg_app_icon = 2131034112;
        public static int bg_dot = 2131034113;
        public static int bg_floating = 2131034114;
        public static int bg_grabber = 2131034115;
        public static int bg_group = 2131034116;
        public static int bg_map = 2131034117;
        public static int bg_sheet = 2131034118;
        public static int btn_chip = 2131034119;
        public static int btn_floating = 2131034120;
        public static int btn_primary = 2131034121;
        public static int btn_stepper = 2131034122;
        public static int btn_stop = 2131034123;
        public static int ic_launcher_foreground = 2131034145;
        public static int ic_launcher_monochrome = 2131034146;
        public static int ic_pin = 2131034147;
        public static int ic_settings = 2131034148;
        public static int toggle = 2131034161;
        public static int toggle_off = 2131034162;
        public static int toggle_on = 2131034163;
        private drawable() {}
    }

    public static final class id {
        public static int accuracy = 2131099681;
        public static int btnAccuracyLess = 2131099692;
        public static int btnAccuracyMore = 2131099693;
        public static int btnDefault = 2131099694;
        public static int btnDevOptions = 2131099695;
        public static int btnPaste = 2131099696;
        public static int btnStart = 2131099697;
        public static int btnStop = 2131099698;
        public static int coords = 2131099700;
        public static int jitter = 2131099709;
        public static int status = 2131099721;
        public static int statusDot = 2131099722;
        public static int statusRing = 2131099723;
        public static int statusTitle = 2131099724;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131230720;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131361792;
        public static int btn_accuracy_less = 2131361793;
        public static int btn_accuracy_more = 2131361794;
        public static int btn_default = 2131361795;
        public static int btn_dev_options = 2131361796;
        public static int btn_paste = 2131361797;
        public static int btn_start = 2131361798;
        public static int btn_stop = 2131361799;
        public static int dialog_cancel = 2131361818;
        public static int dialog_check_failed_message = 2131361819;
        public static int dialog_check_failed_title = 2131361820;
        public static int dialog_close = 2131361821;
        public static int dialog_denied_message = 2131361822;
        public static int dialog_denied_title = 2131361823;
        public static int dialog_open_settings = 2131361824;
        public static int error_accuracy = 2131361825;
        public static int error_coords = 2131361826;
        public static int hint_coords = 2131361827;
        public static int jitter = 2131361828;
        public static int label_accuracy = 2131361829;
        public static int notification_channel = 2131361830;
        public static int notification_title = 2131361831;
        public static int section_setup = 2131361832;
        public static int setup_help = 2131361833;
        public static int sign_minus = 2131361834;
        public static int sign_plus = 2131361835;
        public static int status_google_failing = 2131361837;
        public static int status_google_off = 2131361838;
        public static int status_google_on = 2131361839;
        public static int status_google_starting = 2131361840;
        public static int status_running = 2131361841;
        public static int status_starting = 2131361842;
        public static int status_stopped = 2131361843;
        public static int status_stopping = 2131361844;
        public static int status_title_running = 2131361845;
        public static int status_title_stopped = 2131361846;
        public static int toast_location_denied = 2131361847;
        public static int toast_location_permission = 2131361848;
        public static int toast_select_mock_app = 2131361849;
        public static int unit_meters = 2131361850;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Myk = 2131427328;
        public static int Myk_Button = 2131427329;
        public static int Myk_Button_Chip = 2131427330;
        public static int Myk_Button_Primary = 2131427331;
        public static int Myk_Button_Stepper = 2131427332;
        public static int Myk_Button_Stop = 2131427333;
        public static int Myk_Platform = 2131427334;
        public static int Myk_Separator = 2131427335;
        public static int Theme_Myk = 2131427341;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        private xml() {}
    }
}
