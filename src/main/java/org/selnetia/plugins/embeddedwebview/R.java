package org.selnetia.plugins.embeddedwebview;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ripple = 2131165445;

        private drawable() {
        }
    }

    public static final class id {
        public static int embedded_webview_layout = 2131230908;
        public static int native_webview_view = 2131231044;

        private id() {
        }
    }

    public static final class layout {
        public static int embedd_webview_layout = 2131427376;

        private layout() {
        }
    }

    public static final class style {
        public static int EmbeddedContentAlertDialogStyle = 2131886380;

        private style() {
        }
    }
}
