package com.eldevan.application;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int self_color = 2130903755;

        private attr() {
        }
    }

    public static final class color {
        public static final int RGB_EFEFF4 = 2131034112;
        public static final int aliceblue = 2131034140;
        public static final int antiquewhite = 2131034143;
        public static final int aqua = 2131034144;
        public static final int aquamarine = 2131034145;
        public static final int azure = 2131034146;
        public static final int beige = 2131034151;
        public static final int bisque = 2131034152;
        public static final int black = 2131034153;
        public static final int blanchedalmond = 2131034154;
        public static final int blue = 2131034155;
        public static final int blueviolet = 2131034156;
        public static final int brown = 2131034163;
        public static final int burlywood = 2131034164;
        public static final int cadetblue = 2131034167;
        public static final int chartreuse = 2131034172;
        public static final int chocolate = 2131034174;
        public static final int colorAccent = 2131034175;
        public static final int colorPrimary = 2131034176;
        public static final int colorPrimaryDark = 2131034177;
        public static final int color_666666 = 2131034178;
        public static final int color_E6E6E6 = 2131034179;
        public static final int coral = 2131034180;
        public static final int cornflowerblue = 2131034181;
        public static final int cornsilk = 2131034182;
        public static final int crimson = 2131034183;
        public static final int cyan = 2131034184;
        public static final int darkblue = 2131034185;
        public static final int darkcyan = 2131034186;
        public static final int darkgoldenrod = 2131034187;
        public static final int darkgray = 2131034188;
        public static final int darkgreen = 2131034189;
        public static final int darkkhaki = 2131034190;
        public static final int darkmagenta = 2131034191;
        public static final int darkolivegreen = 2131034192;
        public static final int darkorange = 2131034193;
        public static final int darkorchid = 2131034194;
        public static final int darkred = 2131034195;
        public static final int darksalmon = 2131034196;
        public static final int darkseagreen = 2131034197;
        public static final int darkslateblue = 2131034198;
        public static final int darkslategray = 2131034199;
        public static final int darkslategrey = 2131034200;
        public static final int darkturquoise = 2131034201;
        public static final int darkviolet = 2131034202;
        public static final int deeppink = 2131034203;
        public static final int deepskyblue = 2131034204;
        public static final int dimgray = 2131034247;
        public static final int dimgrey = 2131034248;
        public static final int dodgerblue = 2131034249;
        public static final int firebrick = 2131034252;
        public static final int floralwhite = 2131034253;
        public static final int forestgreen = 2131034256;
        public static final int fuchsia = 2131034257;
        public static final int gainsboro = 2131034258;
        public static final int ghostwhite = 2131034259;
        public static final int gold = 2131034260;
        public static final int goldenrod = 2131034261;
        public static final int gray = 2131034262;
        public static final int green = 2131034263;
        public static final int greenyellow = 2131034264;
        public static final int grey = 2131034265;
        public static final int honeydew = 2131034268;
        public static final int hotpink = 2131034269;
        public static final int ic_icon_background = 2131034270;
        public static final int indianred = 2131034271;
        public static final int indigo = 2131034272;
        public static final int ivory = 2131034273;
        public static final int khaki = 2131034274;
        public static final int lavender = 2131034275;
        public static final int lavenderblush = 2131034276;
        public static final int lawngreen = 2131034277;
        public static final int lemonchiffon = 2131034278;
        public static final int lightblue = 2131034279;
        public static final int lightcoral = 2131034280;
        public static final int lightcyan = 2131034281;
        public static final int lightgoldenrodyellow = 2131034282;
        public static final int lightgray = 2131034283;
        public static final int lightgreen = 2131034284;
        public static final int lightgrey = 2131034285;
        public static final int lightpink = 2131034286;
        public static final int lightsalmon = 2131034287;
        public static final int lightseagreen = 2131034288;
        public static final int lightskyblue = 2131034289;
        public static final int lightslategray = 2131034290;
        public static final int lightslategrey = 2131034291;
        public static final int lightsteelblue = 2131034292;
        public static final int lightyellow = 2131034293;
        public static final int lime = 2131034294;
        public static final int limegreen = 2131034295;
        public static final int linen = 2131034296;
        public static final int magenta = 2131034297;
        public static final int maroon = 2131034298;
        public static final int mediumaquamarine = 2131034333;
        public static final int mediumblue = 2131034334;
        public static final int mediumorchid = 2131034335;
        public static final int mediumpurple = 2131034336;
        public static final int mediumseagreen = 2131034337;
        public static final int mediumslateblue = 2131034338;
        public static final int mediumspringgreen = 2131034339;
        public static final int mediumturquoise = 2131034340;
        public static final int mediumvioletred = 2131034341;
        public static final int midnightblue = 2131034342;
        public static final int mintcream = 2131034343;
        public static final int mistyrose = 2131034344;
        public static final int moccasin = 2131034345;
        public static final int navajowhite = 2131034397;
        public static final int navy = 2131034398;
        public static final int oldlace = 2131034401;
        public static final int olive = 2131034402;
        public static final int olivedrab = 2131034403;
        public static final int orange = 2131034404;
        public static final int orangered = 2131034405;
        public static final int orchid = 2131034406;
        public static final int palegoldenrod = 2131034407;
        public static final int palegreen = 2131034408;
        public static final int paleturquoise = 2131034409;
        public static final int palevioletred = 2131034410;
        public static final int papayawhip = 2131034411;
        public static final int peachpuff = 2131034412;
        public static final int peru = 2131034413;
        public static final int pink = 2131034414;
        public static final int plum = 2131034415;
        public static final int powderblue = 2131034416;
        public static final int purple = 2131034425;
        public static final int purple_200 = 2131034426;
        public static final int purple_500 = 2131034427;
        public static final int purple_700 = 2131034428;
        public static final int red = 2131034430;
        public static final int rosybrown = 2131034433;
        public static final int royalblue = 2131034434;
        public static final int saddlebrown = 2131034435;
        public static final int salmon = 2131034436;
        public static final int sandybrown = 2131034437;
        public static final int seagreen = 2131034438;
        public static final int seashell = 2131034439;
        public static final int sienna = 2131034444;
        public static final int silver = 2131034445;
        public static final int skyblue = 2131034446;
        public static final int slateblue = 2131034447;
        public static final int slategray = 2131034448;
        public static final int slategrey = 2131034449;
        public static final int snow = 2131034450;
        public static final int springgreen = 2131034451;
        public static final int steelblue = 2131034452;
        public static final int tan = 2131034459;
        public static final int teal = 2131034460;
        public static final int teal_200 = 2131034461;
        public static final int teal_700 = 2131034462;
        public static final int thistle = 2131034465;
        public static final int tomato = 2131034466;
        public static final int turquoise = 2131034469;
        public static final int violet = 2131034470;
        public static final int wheat = 2131034471;
        public static final int white = 2131034472;
        public static final int whitesmoke = 2131034473;
        public static final int yellow = 2131034474;

        private color() {
        }
    }

    public static final class drawable {
        public static final int background_holo_dark = 2131165272;
        public static final int bg_dialog_btn = 2131165273;
        public static final int bg_dialog_btn_left = 2131165274;
        public static final int bg_dialog_btn_right = 2131165275;
        public static final int btn_circle = 2131165280;
        public static final int btn_circle_g = 2131165281;
        public static final int check_drawble = 2131165286;
        public static final int demokit_splash = 2131165287;
        public static final int ic_about = 2131165293;
        public static final int ic_disable = 2131165295;
        public static final int ic_enable = 2131165296;
        public static final int ic_icon = 2131165297;
        public static final int ic_icon_foreground = 2131165298;
        public static final int ic_lang = 2131165300;
        public static final int ic_launcher = 2131165301;
        public static final int ic_launcher_background = 2131165302;
        public static final int ic_launcher_foreground = 2131165303;
        public static final int ic_left = 2131165304;
        public static final int ic_loading_bac = 2131165305;
        public static final int ic_loading_ing = 2131165306;
        public static final int ic_loading_logo = 2131165307;
        public static final int ic_phone = 2131165312;
        public static final int ic_refresh = 2131165313;
        public static final int ic_reset = 2131165314;
        public static final int ic_restart = 2131165315;
        public static final int ic_right = 2131165316;
        public static final int ic_setting = 2131165317;
        public static final int ic_turbo = 2131165318;
        public static final int ic_upgrade = 2131165319;
        public static final int player = 2131165353;
        public static final int ruby = 2131165354;
        public static final int shape_corner = 2131165355;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bt_ok = 2131230808;
        public static final int iv_ing = 2131230916;
        public static final int ll_body = 2131230928;
        public static final int message = 2131230949;
        public static final int no = 2131230991;
        public static final int tv_1080 = 2131231133;
        public static final int tv_480 = 2131231134;
        public static final int tv_720 = 2131231135;
        public static final int tv_content = 2131231136;
        public static final int tv_context = 2131231137;
        public static final int tv_disabled = 2131231138;
        public static final int tv_enabled = 2131231139;
        public static final int tv_process = 2131231140;
        public static final int tv_stop = 2131231141;
        public static final int tv_title = 2131231142;
        public static final int web_view = 2131231154;
        public static final int yes = 2131231159;

        private id() {
        }
    }

    public static final class integer {
        public static final int CNTRL_RESOLUTION = 2131296256;
        public static final int CONTROLMESSAGE = 2131296257;
        public static final int KEYBOARDCONTROL = 2131296258;
        public static final int MOUSECONTROL = 2131296259;
        public static final int MOUSEDOUBLECLICK = 2131296260;
        public static final int MOUSELEFT = 2131296261;
        public static final int MOUSEMOVE = 2131296262;
        public static final int MOUSERIGHT = 2131296263;
        public static final int MOUSESINGLECLICK = 2131296264;

        private integer() {
        }
    }

    public static final class layout {
        public static final int activity_webview = 2131427356;
        public static final int dialog_confirm = 2131427373;
        public static final int dialog_loading = 2131427374;
        public static final int dialog_tips = 2131427375;
        public static final int notifaction_layout = 2131427419;
        public static final int pop_enabled_layout = 2131427426;
        public static final int pop_picker_layout = 2131427427;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_icon = 2131492864;
        public static final int ic_icon_round = 2131492865;
        public static final int ic_launcher = 2131492866;
        public static final int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623963;
        public static final int cancel = 2131623967;
        public static final int confirm_downloaded_install = 2131623973;
        public static final int confirm_update_version = 2131623974;
        public static final int date = 2131623975;
        public static final int disabled = 2131623976;
        public static final int download_fail = 2131623977;
        public static final int download_ing = 2131623978;
        public static final int download_start = 2131623979;
        public static final int download_success = 2131623980;
        public static final int enabled = 2131623981;
        public static final int error_get_version = 2131623982;
        public static final int error_network = 2131623984;
        public static final int full_mode = 2131623988;
        public static final int ok = 2131624049;
        public static final int product = 2131624055;
        public static final int resolution = 2131624056;
        public static final int screen_height = 2131624057;
        public static final int screen_info = 2131624058;
        public static final int screen_rate = 2131624059;
        public static final int screen_width = 2131624060;
        public static final int service_notification_context = 2131624062;
        public static final int service_notification_title = 2131624063;
        public static final int start = 2131624064;
        public static final int stop = 2131624066;
        public static final int tips = 2131624067;
        public static final int tips_connected_device = 2131624068;
        public static final int tips_disconnected_device = 2131624069;
        public static final int tips_fw_updating_attention = 2131624070;
        public static final int tips_latest_version = 2131624071;
        public static final int tips_permission_float = 2131624072;
        public static final int tips_permission_sd = 2131624073;
        public static final int tips_recording = 2131624074;
        public static final int title_about = 2131624075;
        public static final int title_parameter = 2131624076;
        public static final int title_setting = 2131624077;
        public static final int title_upgrade = 2131624078;
        public static final int transfer_ing = 2131624079;
        public static final int update_fail = 2131624080;
        public static final int update_ing = 2131624081;
        public static final int update_start = 2131624082;
        public static final int update_success = 2131624083;
        public static final int update_success_exit = 2131624084;
        public static final int version = 2131624085;
        public static final int version_check = 2131624086;
        public static final int version_current = 2131624087;
        public static final int vertical_auto_revolve = 2131624088;
        public static final int vertical_mode = 2131624089;

        private string() {
        }
    }

    public static final class style {
        public static final int Animation = 2131689475;
        public static final int AppTheme = 2131689481;
        public static final int CustomDialog = 2131689705;
        public static final int Theme = 2131689864;
        public static final int Theme_EldeVan = 2131689893;

        private style() {
        }
    }

    public static final class styleable {
        public static final int RoundBackChange_self_color = 0;
        public static final int[] RoundBackChange = {2130903755};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int accessory_filter = 2131820544;
        public static final int device_filter = 2131820545;
        public static final int file_paths = 2131820546;
        public static final int network_security_config = 2131820547;

        private xml() {
        }
    }
}
