package com.zenretor.Fortress.androidPlugin;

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
        public static final int activity_fm = 0x7f09001b;
        public static final int permission_notice = 0x7f090030;
    }
    public static final class string {
        private string() {}
        public static final int ulu_env = 0x7f0b007b;
        public static final int app_name = 0x7f0b001e;
    }
}
