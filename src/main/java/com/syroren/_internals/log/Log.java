/*
 * Writes each i, w or e call as one standard-output line holding the local time to the
 * millisecond, a one-letter level, the thread name, the tag and the message's toString.
 */
package com.syroren._internals.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes one line per call to standard output: time, level, thread, tag and message.
 */
public class Log {

    public static void i(String tag, Object message) {
        write("I", tag, message);
    }

    public static void w(String tag, Object message) {
        write("W", tag, message);
    }

    public static void e(String tag, Object message) {
        write("E", tag, message);
    }

    private static void write(String level, String tag, Object message) {
        // A new formatter per line because SimpleDateFormat is not thread-safe and lines come from
        // several threads.
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        System.out.println(time + " " + level + "/" + tag + " [" + Thread.currentThread().getName()
                + "] " + message);
    }
}
