package com.android.databinding.library;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130903168;
        public static final int fontProviderAuthority = 2130903170;
        public static final int fontProviderCerts = 2130903171;
        public static final int fontProviderFetchStrategy = 2130903172;
        public static final int fontProviderFetchTimeout = 2130903173;
        public static final int fontProviderPackage = 2130903174;
        public static final int fontProviderQuery = 2130903175;
        public static final int fontStyle = 2130903176;
        public static final int fontWeight = 2130903178;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034205;
        public static final int notification_icon_bg_color = 2131034206;
        public static final int ripple_material_light = 2131034228;
        public static final int secondary_text_default_material_light = 2131034230;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099723;
        public static final int compat_button_inset_vertical_material = 2131099724;
        public static final int compat_button_padding_horizontal_material = 2131099725;
        public static final int compat_button_padding_vertical_material = 2131099726;
        public static final int compat_control_corner_material = 2131099727;
        public static final int notification_action_icon_size = 2131099739;
        public static final int notification_action_text_size = 2131099740;
        public static final int notification_big_circle_margin = 2131099741;
        public static final int notification_content_margin_start = 2131099742;
        public static final int notification_large_icon_height = 2131099743;
        public static final int notification_large_icon_width = 2131099744;
        public static final int notification_main_column_padding_top = 2131099745;
        public static final int notification_media_narrow_margin = 2131099746;
        public static final int notification_right_icon_size = 2131099747;
        public static final int notification_right_side_padding_top = 2131099748;
        public static final int notification_small_icon_background_padding = 2131099749;
        public static final int notification_small_icon_size_as_large = 2131099750;
        public static final int notification_subtext_size = 2131099751;
        public static final int notification_top_pad = 2131099752;
        public static final int notification_top_pad_large_text = 2131099753;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165286;
        public static final int notification_bg = 2131165287;
        public static final int notification_bg_low = 2131165288;
        public static final int notification_bg_low_normal = 2131165289;
        public static final int notification_bg_low_pressed = 2131165290;
        public static final int notification_bg_normal = 2131165291;
        public static final int notification_bg_normal_pressed = 2131165292;
        public static final int notification_icon_background = 2131165293;
        public static final int notification_template_icon_bg = 2131165294;
        public static final int notification_template_icon_low_bg = 2131165295;
        public static final int notification_tile_bg = 2131165296;
        public static final int notify_panel_notification_icon_bg = 2131165297;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131230738;
        public static final int action_divider = 2131230740;
        public static final int action_image = 2131230741;
        public static final int action_text = 2131230747;
        public static final int actions = 2131230748;
        public static final int async = 2131230756;
        public static final int blocking = 2131230766;
        public static final int chronometer = 2131230781;
        public static final int forever = 2131230819;
        public static final int icon = 2131230830;
        public static final int icon_group = 2131230831;
        public static final int info = 2131230835;
        public static final int italic = 2131230838;
        public static final int line1 = 2131230857;
        public static final int line3 = 2131230859;
        public static final int normal = 2131230881;
        public static final int notification_background = 2131230882;
        public static final int notification_main_column = 2131230883;
        public static final int notification_main_column_container = 2131230884;
        public static final int right_icon = 2131230907;
        public static final int right_side = 2131230908;
        public static final int text = 2131230953;
        public static final int text2 = 2131230954;
        public static final int time = 2131230960;
        public static final int title = 2131230961;

        private id() {
        }

        public static final int dataBinding = 2131230790;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296260;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131361851;
        public static final int notification_action_tombstone = 2131361852;
        public static final int notification_template_custom_big = 2131361859;
        public static final int notification_template_icon_group = 2131361860;
        public static final int notification_template_part_chronometer = 2131361864;
        public static final int notification_template_part_time = 2131361865;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131558476;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624172;
        public static final int TextAppearance_Compat_Notification_Info = 2131624173;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624175;
        public static final int TextAppearance_Compat_Notification_Time = 2131624178;
        public static final int TextAppearance_Compat_Notification_Title = 2131624180;
        public static final int Widget_Compat_NotificationActionContainer = 2131624287;
        public static final int Widget_Compat_NotificationActionText = 2131624288;

        private style() {
        }
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = {2130903170, 2130903171, 2130903172, 2130903173, 2130903174, 2130903175};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903168, 2130903176, 2130903177, 2130903178, 2130903440};

        private styleable() {
        }
    }
}
