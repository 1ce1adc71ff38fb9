package com.teltafen.tv_helper_server;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static final int custom_activity_in=0x7f040000;
        public static final int custom_activity_out=0x7f040001;
        public static final int home_menu_dispear=0x7f040002;
        public static final int home_menu_show=0x7f040003;
        public static final int myanim=0x7f040004;
        public static final int scale_to_large=0x7f040005;
        public static final int scale_to_large_sort_cursor=0x7f040006;
        public static final int scale_to_small=0x7f040007;
        public static final int screen_protect_in=0x7f040008;
        public static final int screen_protect_out=0x7f040009;
        public static final int text_slide_in=0x7f04000a;
        public static final int text_slide_out=0x7f04000b;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int desk_setting_transparent=0x7f050000;
        public static final int progeress_color=0x7f050002;
        public static final int wallpaper_transparent_bg=0x7f050001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int introduce_height=0x7f060003;
        public static final int introduce_width=0x7f060002;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int clear_ok=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int introduce01=0x7f020003;
        public static final int introduce02=0x7f020004;
        public static final int introduce03=0x7f020005;
        public static final int introduce04=0x7f020006;
        public static final int translucent_bg=0x7f020007;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0003;
        public static final int ib_contents=0x7f0a0001;
        public static final int is_introduce=0x7f0a0000;
        public static final int tv_show=0x7f0a0002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int clear_dialog=0x7f030001;
        public static final int transparent_dialog=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int hello_world=0x7f070002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int DialogTheme=0x7f080002;
    }
}
