package androidx.fragment;

public final class R {
    private R() {}
    
    public static final class anim {
        private anim() {}
        public static int fragment_fast_out_extra_slow_in = 2130771996;
    }
    
    public static final class animator {
        private animator() {}
        public static int fragment_close_enter = 2130837507;
        public static int fragment_close_exit = 2130837508;
        public static int fragment_fade_enter = 2130837509;
        public static int fragment_fade_exit = 2130837510;
        public static int fragment_open_enter = 2130837511;
        public static int fragment_open_exit = 2130837512;
    }
    
    public static final class id {
        private id() {}
        public static int fragment_container_view_tag = 2131230948;
        public static int special_effects_controller_view_tag = 2131231171;
        public static int visible_removing_fragment_view_tag = 2131231278;
    }
    
    public static final class styleable {
        private styleable() {}
        
        // Fragment styleable
        public static int[] Fragment = {
            0x01010003, // android:name
            0x010100d0, // android:id
            0x010100d1  // android:tag
        };
        public static int Fragment_android_name = 0;
        public static int Fragment_android_id = 1;
        public static int Fragment_android_tag = 2;
        
        // FragmentContainerView styleable
        public static int[] FragmentContainerView = {
            0x01010003, // android:name
            0x010100d1  // android:tag
        };
        public static int FragmentContainerView_android_name = 0;
        public static int FragmentContainerView_android_tag = 1;
    }
}
