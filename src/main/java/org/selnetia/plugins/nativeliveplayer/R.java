package org.selnetia.plugins.nativeliveplayer;

public final class R {
    private R() {
    }

    public static final class color {
        public static int comment_bg = 2131034171;
        public static int comment_bg_artist = 2131034172;
        public static int comment_body = 2131034173;
        public static int comment_name = 2131034174;
        public static int comment_name_artist = 2131034175;
        public static int input_bg = 2131034235;
        public static int input_field_bg = 2131034236;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_fullscreen_24 = 2131165352;
        public static int ic_fullscreen_exit_24 = 2131165353;
        public static int ic_pause_24 = 2131165365;
        public static int ic_play_arrow_24 = 2131165366;
        public static int ic_user_profile = 2131165368;

        private drawable() {
        }
    }

    public static final class id {
        public static int commentAvatar = 2131230849;
        public static int commentBody = 2131230850;
        public static int commentUserName = 2131230851;

        private id() {
        }
    }

    public static final class layout {
        public static int item_comment = 2131427379;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_NativeLivePlayer = 2131886720;

        private style() {
        }
    }
}
