package org.selnetia.plugins.modalwebview;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int dismiss_modal = 2130771996;
        public static int show_modal = 2130772013;

        private anim() {
        }
    }

    public static final class color {
        public static int colorModalWebViewBaseBackgroundColor = 2131034165;
        public static int colorModalWebViewToolBarBackgroundColor = 2131034166;
        public static int colorModalWebViewToolBarForegroundColor = 2131034167;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_close_24dp = 2131165350;
        public static int ic_connection_failed_24dp = 2131165351;

        private drawable() {
        }
    }

    public static final class id {
        public static int custom_webview = 2131230867;
        public static int menu_close = 2131231004;
        public static int modal_webivew_navigation_bar = 2131231008;
        public static int modal_webview_loader = 2131231009;
        public static int modal_webview_parent_view = 2131231010;
        public static int modal_webview_progress_bar = 2131231011;
        public static int modal_webview_toolbar = 2131231012;

        private id() {
        }
    }

    public static final class layout {
        public static int modal_webview_fragment = 2131427399;

        private layout() {
        }
    }

    public static final class menu {
        public static int modal_webview_top_menu_bar = 2131558400;

        private menu() {
        }
    }

    public static final class string {
        public static int menu_close_description = 2131820672;
        public static int menu_close_title = 2131820673;
        public static int path_to_flush_cookie = 2131820743;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_App = 2131886614;

        private style() {
        }
    }
}
