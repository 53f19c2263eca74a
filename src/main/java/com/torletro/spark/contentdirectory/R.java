package com.torletro.spark.contentdirectory;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int icon = 0x7f050063;

        private drawable() {}
    }

    public static final class layout {
        public static final int main = 0x7f08000a;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 0x7f090003;
        public static final int hello = 0x7f09002e;

        private string() {}
    }

}
