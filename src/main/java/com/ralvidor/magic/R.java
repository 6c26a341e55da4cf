package com.ralvidor.magic;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int adSize = 0x7f030022;
        public static final int adSizes = 0x7f030023;
        public static final int adUnitId = 0x7f030025;
        public static final int buttonSize = 0x7f03004d;
        public static final int circleCrop = 0x7f03005b;
        public static final int colorScheme = 0x7f03006a;
        public static final int imageAspectRatio = 0x7f0300c3;
        public static final int imageAspectRatioAdjust = 0x7f0300c4;
        public static final int scopeUris = 0x7f03010e;
    }
    public static final class color {
        private color() {}

        public static final int common_google_signin_btn_text_dark = 0x7f050050;
        public static final int common_google_signin_btn_text_dark_default = 0x7f050051;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f050052;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f050053;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f050054;
        public static final int common_google_signin_btn_text_light = 0x7f050055;
        public static final int common_google_signin_btn_text_light_default = 0x7f050056;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f050057;
        public static final int common_google_signin_btn_text_light_focused = 0x7f050058;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f050059;
    }
    public static final class drawable {
        private drawable() {}

        public static final int common_full_open_on_phone = 0x7f0700a8;
        public static final int common_google_signin_btn_icon_dark = 0x7f0700a9;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f0700aa;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f0700ab;
        public static final int common_google_signin_btn_icon_light = 0x7f0700ae;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f0700af;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f0700b0;
        public static final int common_google_signin_btn_text_dark = 0x7f0700b2;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0700b3;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f0700b4;
        public static final int common_google_signin_btn_text_light = 0x7f0700b7;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0700b8;
        public static final int common_google_signin_btn_text_light_normal = 0x7f0700b9;
    }
    public static final class id {
        private id() {}

        public static final int adjust_height = 0x7f090046;
        public static final int adjust_width = 0x7f090047;
        public static final int auto = 0x7f09004c;
        public static final int dark = 0x7f090077;
        public static final int icon_only = 0x7f0900c0;
        public static final int light = 0x7f0900d5;
        public static final int none = 0x7f090174;
        public static final int standard = 0x7f0901aa;
        public static final int wide = 0x7f090207;
    }
    public static final class integer {
        private integer() {}

        public static final int google_play_services_version = 0x7f0a0006;
    }
    public static final class string {
        private string() {}

        public static final int common_google_play_services_enable_button = 0x7f110043;
        public static final int common_google_play_services_enable_text = 0x7f110044;
        public static final int common_google_play_services_enable_title = 0x7f110045;
        public static final int common_google_play_services_install_button = 0x7f110046;
        public static final int common_google_play_services_install_title = 0x7f110048;
        public static final int common_google_play_services_notification_ticker = 0x7f11004a;
        public static final int common_google_play_services_unknown_issue = 0x7f11004b;
        public static final int common_google_play_services_unsupported_text = 0x7f11004c;
        public static final int common_google_play_services_update_button = 0x7f11004d;
        public static final int common_google_play_services_update_text = 0x7f11004e;
        public static final int common_google_play_services_update_title = 0x7f11004f;
        public static final int common_google_play_services_updating_text = 0x7f110050;
        public static final int common_google_play_services_wear_update_text = 0x7f110051;
        public static final int common_open_on_phone = 0x7f110052;
        public static final int common_signin_button_text = 0x7f110053;
        public static final int common_signin_button_text_long = 0x7f110054;
    }
    public static final class style {
        private style() {}

        public static final int Theme_IAPTheme = 0x7f12013b;
    }
    public static final class styleable {
        private styleable() {}

        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AdsAttrs = {
            0x7f030022, 0x7f030023, 0x7f030025
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] LoadingImageView = {
            0x7f03005b, 0x7f0300c3, 0x7f0300c4
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton = {
            0x7f03004d, 0x7f03006a, 0x7f03010e
        };
    }
}
