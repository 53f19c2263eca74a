package com.torletro.spark.utilities;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import android.util.Base64;

public class MiscUtils {
    private static final String CHARSET = "UTF-8";
    // URL-safe and on one line: the encoded text goes into object ids and URL path segments.
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;
    private static final Random sRandom = new Random();

    /** Seconds since the epoch. */
    public static long getCurrentUnixtime() {
        return System.currentTimeMillis() / 1000;
    }

    /** A random number from min to max, both included. */
    public static int getRandomNumber(int min, int max) {
        return min + sRandom.nextInt(max - min + 1);
    }

    /** The extension of a file path without its dot, "" when it has none, null for null. */
    public static String getExtension(String path) {
        if (path == null)
            return null;
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/'))
            return "";
        return path.substring(dot + 1);
    }

    /** The text without its trailing ".extension"; unchanged when it has no dot. */
    public static String eliminateExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? path : path.substring(0, dot);
    }

    public static String Base64EncodeString(String text) {
        try {
            return Base64.encodeToString(text.getBytes(CHARSET), BASE64_FLAGS);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String Base64DecodeString(String text) {
        try {
            return new String(Base64.decode(text, BASE64_FLAGS), CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
