package expo.modules.supermaps;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int chat_pin_base = 2131230854;
        public static int chat_pin_selected = 2131230855;
        public static int city_label_icon = 2131230856;
        public static int color_1_base = 2131230857;
        public static int color_2_base = 2131230858;
        public static int color_3_base = 2131230859;
        public static int color_4_base = 2131230860;
        public static int color_5_base = 2131230861;
        public static int color_6_base = 2131230862;
        public static int color_7_base = 2131230863;
        public static int color_8_base = 2131230864;
        public static int completed_pin_base = 2131230886;
        public static int completed_pin_selected = 2131230887;
        public static int country_label_icon = 2131230888;
        public static int explore_chat_pin_base = 2131230975;
        public static int explore_chat_pin_selected = 2131230976;
        public static int explore_story_pin_base = 2131230977;
        public static int explore_story_pin_selected = 2131230978;
        public static int landmark_completed_cover = 2131231011;
        public static int landmark_pin_base = 2131231012;
        public static int landmark_pin_selected = 2131231013;
        public static int lesson_pin_base = 2131231014;
        public static int lesson_pin_selected = 2131231015;
        public static int other_pin_base = 2131231182;
        public static int other_pin_selected = 2131231183;
        public static int place_type_art = 2131231186;
        public static int place_type_bar = 2131231187;
        public static int place_type_beach = 2131231188;
        public static int place_type_cafe = 2131231189;
        public static int place_type_chat = 2131231190;
        public static int place_type_food = 2131231191;
        public static int place_type_garden = 2131231192;
        public static int place_type_historical = 2131231193;
        public static int place_type_hotel = 2131231194;
        public static int place_type_lesson = 2131231195;
        public static int place_type_library = 2131231196;
        public static int place_type_monument = 2131231197;
        public static int place_type_music = 2131231198;
        public static int place_type_palace = 2131231199;
        public static int place_type_park = 2131231200;
        public static int place_type_pharmacy = 2131231201;
        public static int place_type_photo = 2131231202;
        public static int place_type_port = 2131231203;
        public static int place_type_religious = 2131231204;
        public static int place_type_review = 2131231205;
        public static int place_type_shop = 2131231206;
        public static int place_type_sports = 2131231207;
        public static int place_type_story = 2131231208;
        public static int place_type_transit = 2131231209;
        public static int place_type_viewpoint = 2131231210;
        public static int place_type_zoo = 2131231211;
        public static int review_pin_base = 2131231213;
        public static int review_pin_selected = 2131231214;
        public static int route_label_completed = 2131231218;
        public static int route_label_icon = 2131231219;
        public static int stop_pin_base = 2131231458;
        public static int stop_pin_selected = 2131231459;
        public static int story_pin_base = 2131231460;
        public static int story_pin_selected = 2131231461;

        private drawable() {
        }
    }
}
