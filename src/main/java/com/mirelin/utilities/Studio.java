/*
 * Provides a logging hook whose log method ignores its arguments.
 */
package com.mirelin.utilities;

public class Studio {

    public static void log(String tag, String message) {
    }
}
