package com.zalrator.ads;

public final class R {
    public static final class color {
        public static final int button_pressed_color = 2131165184;
        public static final int button_selected_color = 2131165185;
        public static final int secondary_bar_background = 2131165200;
    }
    public static final class dimen {
        public static final int internal_ad_text_size = 2131296267;
    }
    public static final class drawable {
        public static final int big_rating = 2130837519;
        public static final int secondary_button_selector = 2130837629;
    }
    public static final class id {
        public static final int house_ad_image = 2131230744;
        public static final int ad_title = 2131230743;
        public static final int ad_message = 2131230745;
    }
    public static final class layout {
        public static final int ads_giveway_layout = 2130903042;
    }
    public static final class string {
        public static final int activity_not_found = 2131427329;
        public static final int more_from_giveway = 2131427382;
        public static final int rate = 2131427388;
    }
}
