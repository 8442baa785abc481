package dalvorio.tv.libffmpeg;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f080018;
        public static final int activity_vertical_margin = 0x7f08004a;
    }
    public static final class layout {
        public static final int activity_main = 0x7f040022;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class string {
        public static final int action_settings = 0x7f070018;
        public static final int app_name = 0x7f070019;
        public static final int hello_world = 0x7f07004d;
    }
}
