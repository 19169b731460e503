package com.rainy.fretsplayer;

public final class R {
    public static final class array {
        public static final int settings_difficulty=0x7f040000;
        public static final int settings_difficulty_values=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_menu_close_clear_cancel=0x7f020000;
        public static final int ic_menu_help=0x7f020001;
        public static final int ic_menu_preferences=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int icon__=0x7f020004;
        public static final int icon_full=0x7f020005;
        public static final int icon_l=0x7f020006;
        public static final int icon_m=0x7f020007;
    }
    public static final class id {
        public static final int edit=0x7f070002;
        public static final int help=0x7f070003;
        public static final int options=0x7f070001;
        public static final int pref_num_picker=0x7f070000;
        public static final int quit=0x7f070004;
    }
    public static final class layout {
        public static final int number_pref=0x7f030000;
        public static final int preferences=0x7f030001;
    }
    public static final class menu {
        public static final int menu=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
