package com.torletro.spark.upnp.ssdp;

public final class R {
    private R() {}
    
    public static final class drawable {
        private drawable() {}
        public static final int icon = 0x7f050063;
    }
    
    public static final class layout {
        private layout() {}
        public static final int main = 0x7f08000a;
    }
    
    public static final class string {
        private string() {}
        public static final int app_name = 0x7f090003;
        public static final int hello = 0x7f09002e;
    }
    
}
