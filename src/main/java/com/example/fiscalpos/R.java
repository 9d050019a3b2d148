package com.example.fiscalpos;

public final class R {

    private R() { }

    public static final class color {
        private color() { }
        public static int black = 2131099682;
        public static int fiscal_blue = 2131099741;
        public static int white = 2131100610;
    }

    public static final class drawable {
        private drawable() { }
        public static int bg_field = 2131230841;
        public static int bg_login_gradient = 2131230842;
        public static int fiscal_logo = 2131230858;
        public static int fiscal_logo_icon = 2131230859;
        public static int ic_face_id = 2131230871;
        public static int ic_launcher_background = 2131230873;
        public static int ic_launcher_foreground = 2131230874;
        public static int login_logo = 2131230884;
    }

    public static final class id {
        private id() { }
        public static int addPrinterButton = 2131296328;
        public static int adminBiometricButton = 2131296329;
        public static int adminError = 2131296330;
        public static int adminForm = 2131296331;
        public static int adminLoginButton = 2131296332;
        public static int adminPassword = 2131296333;
        public static int adminUsername = 2131296334;
        public static int baseUrlEditText = 2131296357;
        public static int defaultIpEditText = 2131296412;
        public static int defaultPortEditText = 2131296413;
        public static int key0 = 2131296514;
        public static int key1 = 2131296515;
        public static int key2 = 2131296516;
        public static int key3 = 2131296517;
        public static int key4 = 2131296518;
        public static int key5 = 2131296519;
        public static int key6 = 2131296520;
        public static int key7 = 2131296521;
        public static int key8 = 2131296522;
        public static int key9 = 2131296523;
        public static int keyBack = 2131296524;
        public static int keyEnter = 2131296525;
        public static int loginProgress = 2131296536;
        public static int loginProgressText = 2131296537;
        public static int loginRoot = 2131296538;
        public static int numpad = 2131296624;
        public static int pinDisplay = 2131296662;
        public static int printerIpEditText = 2131296666;
        public static int printerNameEditText = 2131296667;
        public static int printerPortEditText = 2131296668;
        public static int printerRowsContainer = 2131296669;
        public static int removePrinterButton = 2131296676;
        public static int root = 2131296684;
        public static int settingsPasswordEditText = 2131296710;
        public static int settingsPasswordPromptEditText = 2131296711;
        public static int tenantTokenEditText = 2131296767;
        public static int testPrinterButton = 2131296768;
        public static int toAdminButton = 2131296789;
        public static int toWaiterButton = 2131296790;
        public static int waiterBiometricButton = 2131296824;
        public static int waiterError = 2131296825;
        public static int waiterForm = 2131296826;
        public static int webView = 2131296827;
    }

    public static final class layout {
        private layout() { }
        public static int activity_login = 2131492892;
        public static int activity_main = 2131492893;
        public static int dialog_settings = 2131492910;
        public static int dialog_settings_password = 2131492911;
        public static int item_printer_mapping = 2131492915;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() { }
        public static int add_printer = 2131755035;
        public static int admin_login_link = 2131755036;
        public static int admin_login_title = 2131755037;
        public static int app_name = 2131755039;
        public static int back_to_waiter = 2131755041;
        public static int base_url = 2131755042;
        public static int biometric_cancel = 2131755043;
        public static int biometric_login = 2131755044;
        public static int biometric_subtitle = 2131755045;
        public static int biometric_unavailable = 2131755046;
        public static int cancel = 2131755065;
        public static int checking_network = 2131755069;
        public static int credentials_required = 2131755072;
        public static int default_printer_ip = 2131755074;
        public static int default_printer_port = 2131755075;
        public static int enter_settings_password = 2131755076;
        public static int invalid_port = 2131755094;
        public static int lan_login_required = 2131755096;
        public static int lan_not_found = 2131755097;
        public static int lan_retry = 2131755098;
        public static int lan_searching = 2131755099;
        public static int logging_in = 2131755100;
        public static int login = 2131755101;
        public static int open_settings = 2131755222;
        public static int otp_confirm = 2131755223;
        public static int otp_hint = 2131755224;
        public static int otp_message = 2131755225;
        public static int otp_title = 2131755226;
        public static int password_hint = 2131755227;
        public static int password_required = 2131755228;
        public static int pin_hint = 2131755234;
        public static int pin_required = 2131755235;
        public static int printer_ip = 2131755236;
        public static int printer_mappings = 2131755237;
        public static int printer_name = 2131755238;
        public static int printer_port = 2131755239;
        public static int printer_row_needs_name_ip = 2131755240;
        public static int remove = 2131755241;
        public static int save = 2131755242;
        public static int settings = 2131755247;
        public static int settings_password = 2131755248;
        public static int settings_saved = 2131755249;
        public static int tenant_token = 2131755253;
        public static int test_print = 2131755254;
        public static int test_print_sent = 2131755255;
        public static int url_required = 2131755256;
        public static int username_hint = 2131755257;
        public static int waiter_login_title = 2131755258;
        public static int wrong_settings_password = 2131755259;
    }

    public static final class style {
        private style() { }
        public static int Base_Theme_FiscalPOS = 2131820632;
        public static int NumKey = 2131820884;
        public static int NumKey_Muted = 2131820885;
        public static int NumKey_Primary = 2131820886;
        public static int Theme_FiscalPOS = 2131821233;
    }

    public static final class xml {
        private xml() { }
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951623;
    }
}
