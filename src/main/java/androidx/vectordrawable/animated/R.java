package androidx.vectordrawable.animated;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968622;
        public static int font = 2130969219;
        public static int fontProviderAuthority = 2130969221;
        public static int fontProviderCerts = 2130969222;
        public static int fontProviderFetchStrategy = 2130969224;
        public static int fontProviderFetchTimeout = 2130969225;
        public static int fontProviderPackage = 2130969226;
        public static int fontProviderQuery = 2130969227;
        public static int fontStyle = 2130969229;
        public static int fontVariationSettings = 2130969230;
        public static int fontWeight = 2130969231;
        public static int ttcIndex = 2130969930;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131100482;
        public static int notification_icon_bg_color = 2131100483;
        public static int ripple_material_light = 2131100497;
        public static int secondary_text_default_material_light = 2131100499;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131166056;
        public static int compat_button_inset_vertical_material = 2131166057;
        public static int compat_button_padding_horizontal_material = 2131166058;
        public static int compat_button_padding_vertical_material = 2131166059;
        public static int compat_control_corner_material = 2131166060;
        public static int compat_notification_large_icon_max_height = 2131166061;
        public static int compat_notification_large_icon_max_width = 2131166062;
        public static int notification_action_icon_size = 2131167747;
        public static int notification_action_text_size = 2131167748;
        public static int notification_big_circle_margin = 2131167749;
        public static int notification_content_margin_start = 2131167750;
        public static int notification_large_icon_height = 2131167751;
        public static int notification_large_icon_width = 2131167752;
        public static int notification_main_column_padding_top = 2131167753;
        public static int notification_media_narrow_margin = 2131167754;
        public static int notification_right_icon_size = 2131167755;
        public static int notification_right_side_padding_top = 2131167756;
        public static int notification_small_icon_background_padding = 2131167757;
        public static int notification_small_icon_size_as_large = 2131167758;
        public static int notification_subtext_size = 2131167759;
        public static int notification_top_pad = 2131167760;
        public static int notification_top_pad_large_text = 2131167761;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131231564;
        public static int notification_bg = 2131231565;
        public static int notification_bg_low = 2131231566;
        public static int notification_bg_low_normal = 2131231567;
        public static int notification_bg_low_pressed = 2131231568;
        public static int notification_bg_normal = 2131231569;
        public static int notification_bg_normal_pressed = 2131231570;
        public static int notification_icon_background = 2131231571;
        public static int notification_template_icon_bg = 2131231573;
        public static int notification_template_icon_low_bg = 2131231574;
        public static int notification_tile_bg = 2131231575;
        public static int notify_panel_notification_icon_bg = 2131231576;

        private drawable() {
        }
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131361808;
        public static int accessibility_custom_action_0 = 2131361809;
        public static int accessibility_custom_action_1 = 2131361810;
        public static int accessibility_custom_action_10 = 2131361811;
        public static int accessibility_custom_action_11 = 2131361812;
        public static int accessibility_custom_action_12 = 2131361813;
        public static int accessibility_custom_action_13 = 2131361814;
        public static int accessibility_custom_action_14 = 2131361815;
        public static int accessibility_custom_action_15 = 2131361816;
        public static int accessibility_custom_action_16 = 2131361817;
        public static int accessibility_custom_action_17 = 2131361818;
        public static int accessibility_custom_action_18 = 2131361819;
        public static int accessibility_custom_action_19 = 2131361820;
        public static int accessibility_custom_action_2 = 2131361821;
        public static int accessibility_custom_action_20 = 2131361822;
        public static int accessibility_custom_action_21 = 2131361823;
        public static int accessibility_custom_action_22 = 2131361824;
        public static int accessibility_custom_action_23 = 2131361825;
        public static int accessibility_custom_action_24 = 2131361826;
        public static int accessibility_custom_action_25 = 2131361827;
        public static int accessibility_custom_action_26 = 2131361828;
        public static int accessibility_custom_action_27 = 2131361829;
        public static int accessibility_custom_action_28 = 2131361830;
        public static int accessibility_custom_action_29 = 2131361831;
        public static int accessibility_custom_action_3 = 2131361832;
        public static int accessibility_custom_action_30 = 2131361833;
        public static int accessibility_custom_action_31 = 2131361834;
        public static int accessibility_custom_action_4 = 2131361835;
        public static int accessibility_custom_action_5 = 2131361836;
        public static int accessibility_custom_action_6 = 2131361837;
        public static int accessibility_custom_action_7 = 2131361838;
        public static int accessibility_custom_action_8 = 2131361839;
        public static int accessibility_custom_action_9 = 2131361840;
        public static int action_container = 2131361849;
        public static int action_divider = 2131361851;
        public static int action_image = 2131361852;
        public static int action_text = 2131361858;
        public static int actions = 2131361859;
        public static int async = 2131361987;
        public static int blocking = 2131362001;
        public static int chronometer = 2131362120;
        public static int dialog_button = 2131362166;
        public static int forever = 2131362339;
        public static int icon = 2131362420;
        public static int icon_group = 2131362421;
        public static int info = 2131362433;
        public static int italic = 2131362448;
        public static int line1 = 2131362665;
        public static int line3 = 2131362666;
        public static int normal = 2131362901;
        public static int notification_background = 2131362902;
        public static int notification_main_column = 2131362903;
        public static int notification_main_column_container = 2131362904;
        public static int right_icon = 2131363044;
        public static int right_side = 2131363045;
        public static int tag_accessibility_actions = 2131363375;
        public static int tag_accessibility_clickable_spans = 2131363376;
        public static int tag_accessibility_heading = 2131363377;
        public static int tag_accessibility_pane_title = 2131363378;
        public static int tag_screen_reader_focusable = 2131363383;
        public static int tag_transition_group = 2131363385;
        public static int tag_unhandled_key_event_manager = 2131363387;
        public static int tag_unhandled_key_listeners = 2131363388;
        public static int text = 2131363395;
        public static int text2 = 2131363396;
        public static int time = 2131363428;
        public static int title = 2131363429;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427398;

        private integer() {
        }
    }

    public static final class layout {
        public static int custom_dialog = 2131558437;
        public static int notification_action = 2131558555;
        public static int notification_action_tombstone = 2131558556;
        public static int notification_template_custom_big = 2131558563;
        public static int notification_template_icon_group = 2131558564;
        public static int notification_template_part_chronometer = 2131558568;
        public static int notification_template_part_time = 2131558569;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131821554;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131886571;
        public static int TextAppearance_Compat_Notification_Info = 2131886572;
        public static int TextAppearance_Compat_Notification_Line2 = 2131886574;
        public static int TextAppearance_Compat_Notification_Time = 2131886577;
        public static int TextAppearance_Compat_Notification_Title = 2131886579;
        public static int Widget_Compat_NotificationActionContainer = 2131886951;
        public static int Widget_Compat_NotificationActionText = 2131886952;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968622, 2130969326};
        public static int[] FontFamily = {
                2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228
        };
        public static int[] FontFamilyFont = {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130969219, 2130969229, 2130969230, 2130969231,
                2130969930
        };
        public static int[] GradientColor = {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049,
                16844050, 16844051
        };
        public static int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
