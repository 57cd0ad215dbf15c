package hu.landalio.app;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static int ytdlp = 2131492864;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_icon = 2131165263;
        public static int ic_bank = 2131165272;
        public static int ic_download = 2131165273;
        public static int ic_email = 2131165274;
        public static int ic_facebook = 2131165275;
        public static int ic_film_reel = 2131165276;
        public static int ic_info = 2131165277;
        public static int ic_launcher = 2131165278;
        public static int ic_menu = 2131165279;
        public static int ic_music = 2131165280;
        public static int ic_options = 2131165281;
        public static int ic_playlist = 2131165282;
        public static int ic_queue = 2131165283;
        public static int ic_source = 2131165284;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131755008;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_Black = 2131623942;
        public static int AppTheme_Light = 2131623943;
    }
}
