package com.dalvavan.player.android;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bluegray=0x7f040001;
        public static final int transparent=0x7f040000;
    }
    public static final class dimen {
        public static final int appwidget_height=0x7f050003;
        public static final int appwidget_width=0x7f050002;
        public static final int expanded_height=0x7f050001;
        public static final int normal_height=0x7f050000;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int icon0=0x7f020002;
        public static final int icon1=0x7f020003;
        public static final int icon2=0x7f020004;
        public static final int icon3=0x7f020005;
        public static final int icon4=0x7f020006;
        public static final int icon5=0x7f020007;
        public static final int icon6=0x7f020008;
        public static final int icon7=0x7f020009;
        public static final int icon8=0x7f02000a;
        public static final int list_selector_background=0x7f02000b;
        public static final int list_selector_background_transition=0x7f02000c;
        public static final int list_tile=0x7f02000d;
        public static final int list_tile_normal=0x7f02000e;
        public static final int palette24bit=0x7f02000f;
        public static final int stat_happy=0x7f020010;
        public static final int stat_sad=0x7f020011;
        public static final int youtube_play=0x7f020012;
        public static final int youtube_play_185x128=0x7f020013;
        public static final int youtube_play_70x48=0x7f020014;
        public static final int youtube_play_93x64=0x7f020015;
    }
    public static final class id {
        public static final int description=0x7f060004;
        public static final int grabber=0x7f060002;
        public static final int icon=0x7f060001;
        public static final int list_item_layout=0x7f060000;
        public static final int title=0x7f060003;
    }
    public static final class layout {
        public static final int list_item=0x7f030000;
    }
}
