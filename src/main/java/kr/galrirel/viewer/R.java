package kr.galrirel.viewer;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int function = 0x7f030001;
        public static int layout_color_code = 0x7f030002;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f060021;
        public static int black_50 = 0x7f060022;
        public static int color_surface = 0x7f060035;
        public static int darkgray = 0x7f060041;
        public static int deepDarkGray = 0x7f060042;
        public static int gray = 0x7f060078;
        public static int ic_launcher_background = 0x7f06007b;
        public static int layout_card_color_01 = 0x7f06007c;
        public static int layout_card_color_02 = 0x7f06007d;
        public static int layout_card_color_04 = 0x7f06007e;
        public static int layout_card_color_05 = 0x7f06007f;
        public static int lightGray = 0x7f060080;
        public static int mainRed = 0x7f060234;
        public static int overlay_dark_10 = 0x7f060313;
        public static int overlay_dark_20 = 0x7f060314;
        public static int overlay_dark_30 = 0x7f060315;
        public static int overlay_dark_40 = 0x7f060316;
        public static int overlay_dark_50 = 0x7f060317;
        public static int overlay_dark_60 = 0x7f060318;
        public static int overlay_dark_70 = 0x7f060319;
        public static int overlay_dark_80 = 0x7f06031a;
        public static int overlay_dark_90 = 0x7f06031b;
        public static int purple_200 = 0x7f060324;
        public static int purple_400 = 0x7f060325;
        public static int purple_500 = 0x7f060326;
        public static int purple_700 = 0x7f060327;
        public static int teal_200 = 0x7f060334;
        public static int teal_700 = 0x7f060335;
        public static int textinputlayout_selector = 0x7f060336;
        public static int white = 0x7f06033b;
        public static int whiteGray = 0x7f06033c;
        public static int white_50 = 0x7f06033d;
    }

    public static final class drawable {
        private drawable() {}

        public static int _dot_border_rect_gray = 0x7f080029;
        public static int _ripple_white_oval = 0x7f08002a;
        public static int _splash = 0x7f08002b;
        public static int _splash_window = 0x7f08002c;
        public static int arrow_left = 0x7f08007c;
        public static int arrow_right = 0x7f08007d;
        public static int arrows_repeat = 0x7f08007e;
        public static int bars = 0x7f080081;
        public static int baseline_more_vert_24 = 0x7f080082;
        public static int baseline_upload_file_24 = 0x7f080083;
        public static int bg_half_round_bottom = 0x7f080084;
        public static int bg_half_round_bottom_white = 0x7f080085;
        public static int bg_half_round_left = 0x7f080086;
        public static int bg_half_round_right = 0x7f080087;
        public static int bg_transparent_50_rect = 0x7f080088;
        public static int gear = 0x7f0800fe;
        public static int hashtag = 0x7f080101;
        public static int ic_arrow_left = 0x7f080103;
        public static int ic_arrow_right = 0x7f080104;
        public static int ic_baseline_arrow_back_24 = 0x7f080105;
        public static int ic_eye_24r = 0x7f08010e;
        public static int ic_launcher_background = 0x7f080110;
        public static int ic_launcher_foreground = 0x7f080111;
        public static int ic_robot = 0x7f080119;
        public static int ic_satellite = 0x7f08011a;
        public static int ic_save_28l = 0x7f08011b;
        public static int ic_tower_cell = 0x7f08011d;
        public static int ic_window_minimize_28l = 0x7f08011e;
        public static int input_numeric = 0x7f080122;
        public static int lite_1 = 0x7f080123;
        public static int lite_2 = 0x7f080124;
        public static int logo_space = 0x7f080125;
        public static int power_off = 0x7f08016e;
        public static int splash_space = 0x7f080170;
        public static int splash_window = 0x7f080171;
    }

    public static final class id {
        private id() {}

        public static int cl = 0x7f0a0089;
        public static int clCardView = 0x7f0a008a;
        public static int clOverlay = 0x7f0a008b;
        public static int etAPIKey = 0x7f0a00d3;
        public static int etDeviceID = 0x7f0a00d4;
        public static int etMgrId = 0x7f0a00d5;
        public static int etPage = 0x7f0a00d6;
        public static int flScreenPreview = 0x7f0a011c;
        public static int itemLoadConfig = 0x7f0a0149;
        public static int itemQuit = 0x7f0a014a;
        public static int itemRemoveConfig = 0x7f0a014b;
        public static int itemRestart = 0x7f0a014c;
        public static int ivApiKey = 0x7f0a014e;
        public static int ivBack = 0x7f0a014f;
        public static int ivCallKeeper = 0x7f0a0150;
        public static int ivDisplayId = 0x7f0a0151;
        public static int ivGpsEnabled = 0x7f0a0152;
        public static int ivHideLayoutTopBar = 0x7f0a0153;
        public static int ivLeft = 0x7f0a0154;
        public static int ivMgrId = 0x7f0a0155;
        public static int ivMinimize = 0x7f0a0156;
        public static int ivMore = 0x7f0a0157;
        public static int ivRestart = 0x7f0a0158;
        public static int ivRight = 0x7f0a0159;
        public static int ivSave = 0x7f0a015a;
        public static int ivSetting = 0x7f0a015b;
        public static int ivTextLogo = 0x7f0a015c;
        public static int ivType = 0x7f0a015d;
        public static int ivUpLoadLog = 0x7f0a015e;
        public static int layoutTopBar = 0x7f0a0163;
        public static int llTitle = 0x7f0a016d;
        public static int playerView = 0x7f0a01e2;
        public static int rootLayout = 0x7f0a01f3;
        public static int rvLayout = 0x7f0a01f6;
        public static int tilAPIKey = 0x7f0a025a;
        public static int tilDisplayId = 0x7f0a025b;
        public static int tilMgrId = 0x7f0a025c;
        public static int tvDownloading = 0x7f0a0270;
        public static int tvKeyTitle = 0x7f0a0271;
        public static int tvLayoutTitle = 0x7f0a0272;
        public static int tvMenu = 0x7f0a0273;
        public static int tvMgrID = 0x7f0a0274;
        public static int tvPosition = 0x7f0a0275;
        public static int tvScreenSize = 0x7f0a0276;
        public static int tvSize = 0x7f0a0277;
        public static int tvTotalPage = 0x7f0a0278;
        public static int tvType = 0x7f0a0279;
        public static int tvVersion = 0x7f0a027a;
        public static int viewPager = 0x7f0a0283;
        public static int viewProgress1 = 0x7f0a0284;
        public static int viewProgress2 = 0x7f0a0285;
        public static int viewProgress3 = 0x7f0a0286;
        public static int viewProgress4 = 0x7f0a0287;
        public static int viewProgress5 = 0x7f0a0288;
        public static int viewProgress6 = 0x7f0a0289;
        public static int viewSetting = 0x7f0a028a;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0d001c;
        public static int activity_progress = 0x7f0d001d;
        public static int activity_setting = 0x7f0d001e;
        public static int activity_splash = 0x7f0d001f;
        public static int fragment_viewer = 0x7f0d0040;
        public static int item_layout = 0x7f0d0044;
        public static int view_player_lane = 0x7f0d008e;
    }

    public static final class menu {
        private menu() {}

        public static int popup_menu = 0x7f0f0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_foreground = 0x7f100001;
        public static int ic_launcher_round = 0x7f100002;
    }

    public static final class raw {
        private raw() {}

        public static int logo = 0x7f120001;
    }

    public static final class string {
        private string() {}

        public static int adId = 0x7f13001b;
        public static int ad_check = 0x7f13001c;
        public static int ad_file_list = 0x7f13001d;
        public static int ad_replace_file = 0x7f13001e;
        public static int api_key = 0x7f130020;
        public static int api_test = 0x7f130021;
        public static int app_name = 0x7f130022;
        public static int base_url = 0x7f130025;
        public static int base_url_app = 0x7f130026;
        public static int base_url_ip = 0x7f130027;
        public static int communicate_action = 0x7f13004e;
        public static int connect_app = 0x7f13004f;
        public static int connect_server = 0x7f130050;
        public static int connection_check = 0x7f130051;
        public static int file_duration = 0x7f130093;
        public static int file_duration_sample = 0x7f130094;
        public static int file_height = 0x7f130095;
        public static int file_height_sample = 0x7f130096;
        public static int file_info = 0x7f130097;
        public static int file_name = 0x7f130098;
        public static int file_name_sample = 0x7f130099;
        public static int file_size = 0x7f13009a;
        public static int file_size_sample = 0x7f13009b;
        public static int file_width = 0x7f13009c;
        public static int file_width_sample = 0x7f13009d;
        public static int files = 0x7f13009e;
        public static int fill = 0x7f13009f;
        public static int fit = 0x7f1300a0;
        public static int gcm_defaultSenderId = 0x7f1300a1;
        public static int google_api_key = 0x7f1300a2;
        public static int google_app_id = 0x7f1300a3;
        public static int google_crash_reporting_api_key = 0x7f1300a4;
        public static int google_storage_bucket = 0x7f1300a5;
        public static int health_check = 0x7f1300a6;
        public static int hello_blank_fragment = 0x7f1300a7;
        public static int layout_setting = 0x7f1300ad;
        public static int loremipsum = 0x7f1300ae;
        public static int msg_downloading = 0x7f130110;
        public static int msg_file_api_fail = 0x7f130111;
        public static int msg_file_read_error = 0x7f130112;
        public static int msg_no_file = 0x7f130113;
        public static int package_name = 0x7f130154;
        public static int pause = 0x7f13015a;
        public static int position = 0x7f13015b;
        public static int position_x = 0x7f13015c;
        public static int position_y = 0x7f13015d;
        public static int project_id = 0x7f13015e;
        public static int report_fail = 0x7f130161;
        public static int report_success = 0x7f130162;
        public static int screen_id = 0x7f130163;
        public static int server_ip = 0x7f130169;
        public static int setting = 0x7f13016a;
        public static int size_h = 0x7f13016d;
        public static int size_w = 0x7f13016e;
        public static int size_wxh = 0x7f13016f;
        public static int wrongAdId = 0x7f13017d;
        public static int zoom = 0x7f13017e;
    }

    public static final class style {
        private style() {}

        public static int CustomDialogTheme = 0x7f140129;
        public static int LoadingDialog = 0x7f14015d;
        public static int SplashTheme = 0x7f1401cf;
        public static int TextInputLayoutHintTextAppearance = 0x7f14024d;
        public static int Theme_GalriRel_Launch = 0x7f1402b7;
        public static int Theme_SpaceCastviewer = 0x7f1402b8;
        public static int settingTextInputLayout = 0x7f1404af;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f160000;
        public static int data_extraction_rules = 0x7f160001;
    }
}
