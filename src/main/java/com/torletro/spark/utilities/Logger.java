/*
 * Sends tagged messages at error, warning or debug level to android.util.Log, found by reflection
 * so the class also runs where that class is absent; in that case, or when the reflective call
 * fails, it prints "[tag] message" to standard output instead. Each Exception overload logs the
 * exception's localized message through its String overload.
 */
package com.torletro.spark.utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Logger {

    private static final String ANDROID_LOG_CLASS = "android.util.Log";
    private static final String ANDROID_LOG_METHOD_ERROR = "e";
    private static final String ANDROID_LOG_METHOD_WARNING = "w";
    private static final String ANDROID_LOG_METHOD_DEBUG = "d";
    
    public static void error(final String tag, final Exception e) {
        // The exception must be non-null; its localized message may itself be null and is passed
        // on unchanged.
        error(tag, e.getLocalizedMessage());
    }
    
    public static void error(final String tag, final String message) {
        printLog(ANDROID_LOG_METHOD_ERROR, tag, message);
    }
    
    public static void warning(final String tag, final Exception e) {
        warning(tag, e.getLocalizedMessage());
    }
    
    public static void warning(final String tag, final String message) {
        printLog(ANDROID_LOG_METHOD_WARNING, tag, message);
    }
    
    public static void debug(final String tag, final Exception e) {
        debug(tag, e.getLocalizedMessage());
    }
    
    public static void debug(final String tag, final String message) {
        printLog(ANDROID_LOG_METHOD_DEBUG, tag, message);
    }
    
    private static void printLog(final String type, final String tag, final String message) {
        
        try {

            final Class<?> clazz = Class.forName(ANDROID_LOG_CLASS);
            // The type names a static Log method taking two Strings ("e", "w" or "d"), so invoke
            // gets a null receiver.
            final Method method = clazz.getMethod(type, String.class, String.class);
            method.invoke(null, tag, message);
            
        } catch (final ClassNotFoundException e) {
            System.out.println("["+tag+"] "+message);
        } catch (final SecurityException e) {
            System.out.println("["+tag+"] "+message);
        } catch (final NoSuchMethodException e) {
            System.out.println("["+tag+"] "+message);
        } catch (final IllegalArgumentException e) {
            System.out.println("["+tag+"] "+message);
        } catch (final IllegalAccessException e) {
            System.out.println("["+tag+"] "+message);
        } catch (final InvocationTargetException e) {
            System.out.println("["+tag+"] "+message);
        }
    }
}
