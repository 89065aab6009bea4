package androidx.cardview;

public final class R {
    private R() {}

    public static final class attr {
        public static int cardBackgroundColor;
        public static int cardCornerRadius;
        public static int cardElevation;
        public static int cardMaxElevation;
        public static int cardPreventCornerOverlap;
        public static int cardUseCompatPadding;
        public static int cardViewStyle;
        public static int contentPadding;
        public static int contentPaddingBottom;
        public static int contentPaddingLeft;
        public static int contentPaddingRight;
        public static int contentPaddingTop;

        static {
            cardBackgroundColor = 2130968696;
            cardCornerRadius = 2130968697;
            cardElevation = 2130968698;
            cardMaxElevation = 2130968700;
            cardPreventCornerOverlap = 2130968701;
            cardUseCompatPadding = 2130968702;
            cardViewStyle = 2130968703;
            contentPadding = 2130968795;
            contentPaddingBottom = 2130968796;
            contentPaddingLeft = 2130968798;
            contentPaddingRight = 2130968799;
            contentPaddingTop = 2130968801;
        }

        private attr() {}
    }

    public static final class color {
        public static int cardview_dark_background;
        public static int cardview_light_background;
        public static int cardview_shadow_end_color;
        public static int cardview_shadow_start_color;

        static {
            cardview_dark_background = 2131099691;
            cardview_light_background = 2131099692;
            cardview_shadow_end_color = 2131099693;
            cardview_shadow_start_color = 2131099694;
        }

        private color() {}
    }

    public static final class dimen {
        public static int cardview_compat_inset_shadow;
        public static int cardview_default_elevation;
        public static int cardview_default_radius;

        static {
            cardview_compat_inset_shadow = 2131165270;
            cardview_default_elevation = 2131165271;
            cardview_default_radius = 2131165272;
        }

        private dimen() {}
    }

    public static final class style {
        public static int Base_CardView;
        public static int CardView;
        public static int CardView_Dark;
        public static int CardView_Light;

        static {
            Base_CardView = 2131886094;
            CardView = 2131886316;
            CardView_Dark = 2131886317;
            CardView_Light = 2131886318;
        }

        private style() {}
    }

    public static final class styleable {
        public static int CardView_android_minHeight = 1;
        public static int CardView_android_minWidth = 0;
        public static int CardView_cardBackgroundColor = 2;
        public static int CardView_cardCornerRadius = 3;
        public static int CardView_cardElevation = 4;
        public static int CardView_cardMaxElevation = 5;
        public static int CardView_cardPreventCornerOverlap = 6;
        public static int CardView_cardUseCompatPadding = 7;
        public static int CardView_contentPadding = 8;
        public static int CardView_contentPaddingBottom = 9;
        public static int CardView_contentPaddingLeft = 10;
        public static int CardView_contentPaddingRight = 11;
        public static int CardView_contentPaddingTop = 12;
        public static int[] CardView = {16843071, 16843072, 2130968696, 2130968697, 2130968698, 2130968700, 2130968701, 2130968702, 2130968795, 2130968796, 2130968798, 2130968799, 2130968801};

        private styleable() {}
    }
}
