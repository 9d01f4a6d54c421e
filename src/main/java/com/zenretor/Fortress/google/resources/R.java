package com.zenretor.Fortress.google.resources;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int notice = 0x7f060081;
        public static final int push = 0x7f06008e;
    }
    public static final class id {
        private id() {}
        public static final int imageView = 0x7f070060;
        public static final int textView = 0x7f0700bc;
        public static final int settings = 0x7f0700a4;
        public static final int exit = 0x7f070050;
    }
    public static final class layout {
        private layout() {}
        public static final int permission_notice = 0x7f090030;
    }
    public static final class string {
        private string() {}
        public static final int action_settings = 0x7f0b001d;
        public static final int display_user_center = 0x7f0b004a;
        public static final int not_init = 0x7f0b005b;
        public static final int query_fail = 0x7f0b0062;
        public static final int init_fail = 0x7f0b0053;
        public static final int app_name = 0x7f0b001e;
        public static final int product_evn = 0x7f0b0060;
        public static final int init_success = 0x7f0b0054;
        public static final int query_success = 0x7f0b0064;
        public static final int login_fail = 0x7f0b0056;
        public static final int pay_success = 0x7f0b005f;
        public static final int pay = 0x7f0b005d;
        public static final int query_google_product = 0x7f0b0063;
        public static final int pay_fail = 0x7f0b005e;
        public static final int login = 0x7f0b0055;
        public static final int test_evn = 0x7f0b006e;
        public static final int ulu_env = 0x7f0b007b;
        public static final int has_init = 0x7f0b0052;
        public static final int login_success = 0x7f0b0057;
        public static final int logout_fail = 0x7f0b0058;
        public static final int logout_success = 0x7f0b0059;
        public static final int open_customer_service = 0x7f0b005c;
        public static final int update_rold = 0x7f0b00b9;
    }
    public static final class style {
        private style() {}
        public static final int ActivityTheme = 0x7f0c0000;
    }
    public static final class xml {
        private xml() {}
        public static final int network_security_config = 0x7f0e0000;
    }
}
