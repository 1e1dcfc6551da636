package com.syroren._internals.report;

import com.syroren._internals.log.Log;
import com.syroren._internals.report.statis.ReportMessage;

/**
 * Message statistics. There is no statistics server: each report is written as a log line.
 */
public class StatisticsReporter {
    private static final String TAG = "StatisticsReporter";

    /**
     * Writes one info line, "send: " followed by the message's fields; nothing is sent anywhere.
     */
    public static void report2SendMsg(ReportMessage message) {
        Log.i(TAG, "send: " + message);
    }

    public static void report2RecvMsg(ReportMessage message) {
        Log.i(TAG, "recv: " + message);
    }
}
