package com.pridator.anywhere;

public final class R {

    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f050057;
        public static int purple_500 = 0x7f050058;
        public static int purple_700 = 0x7f050059;
        public static int teal_200 = 0x7f050066;
        public static int teal_700 = 0x7f050067;
        public static int white = 0x7f05006c;

        private color() {}
    }

    public static final class drawable {
        public static int ic_brand_chatgpt = 0x7f07006d;
        public static int ic_brand_claude = 0x7f07006e;
        public static int ic_brand_disney_plus = 0x7f07006f;
        public static int ic_brand_gemini = 0x7f070070;
        public static int ic_brand_netflix = 0x7f070071;
        public static int ic_brand_telegram = 0x7f070072;
        public static int ic_brand_tiktok = 0x7f070073;
        public static int ic_brand_youtube = 0x7f070074;
        public static int ic_launcher_background = 0x7f07007b;
        public static int ic_launcher_foreground = 0x7f07007c;
        public static int ic_network_filled = 0x7f07007d;
        public static int ic_network_outlined = 0x7f07007e;
        public static int ic_telegram_symbol = 0x7f07007f;
        public static int vpnai_logo = 0x7f070090;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_monochrome = 0x7f0c0003;

        private mipmap() {}
    }

    public static final class string {
        public static int about = 0x7f0d001b;
        public static int access_key = 0x7f0d001c;
        public static int acknowledgements = 0x7f0d001d;
        public static int ad_blocking_description = 0x7f0d001e;
        public static int ad_blocking_title = 0x7f0d001f;
        public static int add = 0x7f0d0020;
        public static int add_a_configuration = 0x7f0d0021;
        public static int add_certificate = 0x7f0d0022;
        public static int add_configuration = 0x7f0d0023;
        public static int add_proxy = 0x7f0d0024;
        public static int add_proxy_to_chain = 0x7f0d0025;
        public static int address = 0x7f0d0026;
        public static int all_proxies_in_chain = 0x7f0d0027;
        public static int allow_anyway = 0x7f0d0028;
        public static int allow_insecure = 0x7f0d0029;
        public static int allow_insecure_warning = 0x7f0d002a;
        public static int always_on = 0x7f0d002b;
        public static int app_name = 0x7f0d002d;
        public static int auto = 0x7f0d002e;
        public static int back = 0x7f0d0030;
        public static int brand_bot = 0x7f0d0031;
        public static int brand_name = 0x7f0d0032;
        public static int brand_site = 0x7f0d0033;
        public static int cancel = 0x7f0d003b;
        public static int chain_min_proxies = 0x7f0d003c;
        public static int chain_name = 0x7f0d003d;
        public static int chains = 0x7f0d003e;
        public static int check_white_lists = 0x7f0d003f;
        public static int checking_white_lists = 0x7f0d0040;
        public static int connected = 0x7f0d0055;
        public static int connecting = 0x7f0d0056;
        public static int continue_action = 0x7f0d0057;
        public static int copy = 0x7f0d0058;
        public static int copy_link = 0x7f0d0059;
        public static int country_bypass = 0x7f0d005a;
        public static int country_bypass_description = 0x7f0d005b;
        public static int country_bypass_title = 0x7f0d005c;
        public static int default_value = 0x7f0d005f;
        public static int delete = 0x7f0d0060;
        public static int direct = 0x7f0d0061;
        public static int disable = 0x7f0d0062;
        public static int disconnected = 0x7f0d0063;
        public static int disconnecting = 0x7f0d0064;
        public static int dns_over_https = 0x7f0d0065;
        public static int dns_over_tls = 0x7f0d0066;
        public static int dns_protocol = 0x7f0d0067;
        public static int dns_server = 0x7f0d0068;
        public static int dns_server_footer = 0x7f0d0069;
        public static int doh_routing_warning = 0x7f0d006a;
        public static int download = 0x7f0d006b;
        public static int edit = 0x7f0d006d;
        public static int edit_chain = 0x7f0d006e;
        public static int edit_configuration = 0x7f0d006f;
        public static int enable_ad_blocking = 0x7f0d0070;
        public static int enable_anyway = 0x7f0d0071;
        public static int encrypted_dns = 0x7f0d0072;
        public static int encrypted_dns_warning = 0x7f0d0073;
        public static int encryption = 0x7f0d0074;
        public static int entry = 0x7f0d0075;
        public static int exit = 0x7f0d0076;
        public static int fingerprint = 0x7f0d0077;
        public static int flow = 0x7f0d0078;
        public static int get_started = 0x7f0d0079;
        public static int go_to_settings = 0x7f0d007a;
        public static int home = 0x7f0d007b;
        public static int host = 0x7f0d007c;
        public static int http2_proxy = 0x7f0d007d;
        public static int https_proxy = 0x7f0d007e;
        public static int import_failed = 0x7f0d007f;
        public static int independent_project_notice = 0x7f0d0081;
        public static int insecure = 0x7f0d0083;
        public static int invalid_chain = 0x7f0d0084;
        public static int invalid_fingerprint = 0x7f0d0085;
        public static int invalid_fingerprint_message = 0x7f0d0086;
        public static int invalid_qr_code = 0x7f0d0087;
        public static int invalid_url = 0x7f0d0088;
        public static int ipv6 = 0x7f0d0089;
        public static int ipv6_connections = 0x7f0d008a;
        public static int ipv6_connections_footer = 0x7f0d008b;
        public static int ipv6_dns_footer = 0x7f0d008c;
        public static int ipv6_dns_lookup = 0x7f0d008d;
        public static int join_telegram_group = 0x7f0d008e;
        public static int keys_synced = 0x7f0d008f;
        public static int latency_ms = 0x7f0d0090;
        public static int link = 0x7f0d0091;
        public static int link_type = 0x7f0d0092;
        public static int login_by_key = 0x7f0d0093;
        public static int logout = 0x7f0d0094;
        public static int manual = 0x7f0d00ce;
        public static int method = 0x7f0d00cf;
        public static int mode = 0x7f0d00d0;
        public static int n_proxies = 0x7f0d00d1;
        public static int name = 0x7f0d00d2;
        public static int network = 0x7f0d00d4;
        public static int new_chain = 0x7f0d00d5;
        public static int next = 0x7f0d00d6;
        public static int no_chains = 0x7f0d00d7;
        public static int no_proxies = 0x7f0d00d8;
        public static int no_proxies_available = 0x7f0d00d9;
        public static int no_trusted_certificates = 0x7f0d00da;
        public static int none = 0x7f0d00db;
        public static int not_configured = 0x7f0d00dc;
        public static int not_enough_proxies = 0x7f0d00dd;
        public static int not_enough_proxies_message = 0x7f0d00de;
        public static int not_yet_supported = 0x7f0d00e0;
        public static int ok = 0x7f0d00e1;
        public static int open_source_libraries = 0x7f0d00e2;
        public static int open_telegram_bot = 0x7f0d00e3;
        public static int password = 0x7f0d00e4;
        public static int path = 0x7f0d00e5;
        public static int permission_denied = 0x7f0d00e6;
        public static int port = 0x7f0d00e7;
        public static int protocol_label = 0x7f0d00e8;
        public static int proxies = 0x7f0d00e9;
        public static int proxies_in_chain = 0x7f0d00ea;
        public static int public_key = 0x7f0d00eb;
        public static int qr_code = 0x7f0d00ec;
        public static int qr_code_not_supported = 0x7f0d00ed;
        public static int qr_code_not_vless = 0x7f0d00ee;
        public static int reconnecting = 0x7f0d00f1;
        public static int refresh_keys = 0x7f0d00f2;
        public static int reject = 0x7f0d00f3;
        public static int route_preview = 0x7f0d00f4;
        public static int routing = 0x7f0d00f5;
        public static int routing_rules = 0x7f0d00f6;
        public static int routing_rules_reset = 0x7f0d00f7;
        public static int routing_rules_updated = 0x7f0d00f8;
        public static int save = 0x7f0d00f9;
        public static int scan_your_qr_code = 0x7f0d00fa;
        public static int security = 0x7f0d00fc;
        public static int select_configuration = 0x7f0d00fd;
        public static int select_proxy = 0x7f0d00fe;
        public static int server = 0x7f0d0100;
        public static int settings = 0x7f0d0101;
        public static int sha256_fingerprint = 0x7f0d0102;
        public static int sha256_fingerprint_prompt = 0x7f0d0103;
        public static int sign_in = 0x7f0d0104;
        public static int subscription = 0x7f0d010a;
        public static int subscription_active = 0x7f0d010b;
        public static int supports_proxy_link = 0x7f0d010c;
        public static int supports_vless_link = 0x7f0d010d;
        public static int tap_to_add_chain = 0x7f0d0110;
        public static int tap_to_add_proxy = 0x7f0d0111;
        public static int test_all = 0x7f0d0113;
        public static int test_latency = 0x7f0d0114;
        public static int timeout = 0x7f0d0115;
        public static int trademarks = 0x7f0d0118;
        public static int trademarks_notice = 0x7f0d0119;
        public static int transport = 0x7f0d011a;
        public static int trusted_certificates = 0x7f0d011b;
        public static int turn_off_vpn_and_check = 0x7f0d011c;
        public static int unknown = 0x7f0d011d;
        public static int unknown_error = 0x7f0d011e;
        public static int update = 0x7f0d011f;
        public static int update_failed = 0x7f0d0120;
        public static int upload = 0x7f0d0121;
        public static int username = 0x7f0d0122;
        public static int visit_website = 0x7f0d0123;
        public static int vpn = 0x7f0d0124;
        public static int vpn_error = 0x7f0d0125;
        public static int white_lists = 0x7f0d0126;

        private string() {}
    }

    public static final class style {
        public static int Theme_Anywhere = 0x7f0e00f8;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;

        private xml() {}
    }
}
