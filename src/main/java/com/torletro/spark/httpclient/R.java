package com.torletro.spark.httpclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int icon=0x7f050063;
    }
}
