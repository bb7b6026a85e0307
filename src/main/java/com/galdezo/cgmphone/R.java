package com.galdezo.cgmphone;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int login_title = 0x7f0e003f;
        public static int hint_account = 0x7f0e0038;
        public static int hint_password = 0x7f0e0039;
        public static int btn_login = 0x7f0e0025;
        public static int login_err_empty = 0x7f0e003c;
        public static int login_err_fail = 0x7f0e003d;
        public static int login_err_net = 0x7f0e003e;
        public static int menu_refresh = 0x7f0e0068;
        public static int menu_logout = 0x7f0e0067;
        public static int mode_server = 0x7f0e006b;
        public static int mode_bt = 0x7f0e0069;
        public static int mode_bt_unavailable = 0x7f0e006a;
        public static int toggle_notif_off = 0x7f0e00c8;
        public static int toggle_notif_on = 0x7f0e00c9;
        public static int bt_select_hint = 0x7f0e0024;
        public static int bt_scanning = 0x7f0e0023;
        public static int device_all = 0x7f0e0031;
        public static int notif_fail = 0x7f0e00b4;
        public static int notif_stopped = 0x7f0e00b7;
        public static int notif_no_data = 0x7f0e00b6;
        public static int notif_loading = 0x7f0e00b5;
        public static int perm_notif_denied = 0x7f0e00c0;
        public static int notif_bt_fail = 0x7f0e00b0;
        public static int notif_channel_desc = 0x7f0e00b2;
        public static int notif_channel_name = 0x7f0e00b3;
        public static int notif_bt_no_watch = 0x7f0e00b1;
        public static int perm_bt_denied = 0x7f0e00bf;
        public static int notif_title_bt = 0x7f0e00b9;
        public static int notif_title = 0x7f0e00b8;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f070092;
        public static int ic_notif = 0x7f07009b;
    }

    public static final class color {
        private color() {}
        public static int brand = 0x7f050024;
        public static int bg_low = 0x7f050022;
        public static int bg_normal = 0x7f050023;
        public static int bg_high = 0x7f050021;
    }

    public static final class style {
        private style() {}
        public static int Theme_CgmPhone = 0x7f0f0265;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
    }

    public static final class id {
        private id() {}
        public static int pb = 0x7f08016a;
        public static int btnLogin = 0x7f080066;
        public static int etAccount = 0x7f0800bb;
        public static int etPassword = 0x7f0800bc;
        public static int tvError = 0x7f0801f3;
        public static int spinnerBt = 0x7f0801a7;
        public static int spinnerDevice = 0x7f0801a8;
        public static int btnNotif = 0x7f080069;
        public static int btnMode = 0x7f080068;
        public static int webView = 0x7f080203;
        public static int btnLogout = 0x7f080067;
    }
}
