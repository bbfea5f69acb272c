/*
 * Offers debug, info, warning, error and verbose methods that take a tag and a message, but every
 * body is empty, so calls record nothing.
 */
package com.syvatro.mypermissions.utils;

public class Logger {
    public static void d(String TAG, String message) {
    }

    public static void d(String TAG, String message, Throwable t) {
    }

    public static void i(String TAG, String message) {
    }


    public static void e(String TAG, String message) {
    }

    public static void w(String TAG, String message) {
    }

    public static void e(String TAG, String message, Throwable t) {
    }



    public static void v(String TAG, String mobileKey) {
    }
}
