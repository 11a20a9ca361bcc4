package de.soldevio.imagicoll;

@SuppressWarnings("all")
public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int akzent = 0x7f010000;
        public static int grund = 0x7f010001;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_hintergrund = 0x7f020002;
        public static int ic_launcher_vordergrund = 0x7f020003;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
    }
    public static final class style {
        private style() {}
        public static int Imagicoll = 0x7f050000;
    }
}
