/*
 * Static wrappers over android.util.Log that write only when the SDK singleton exists and its
 * logging mode is ALL or SDK_INFORMATION. Otherwise messages are dropped, including any logged
 * before the SDK instance is created.
 */
package it.evrovik.pctmeter.sdk;

import android.util.Log;

import it.evrovik.pctmeter.sdk.enums.LoggingMode;

public final class Logger {

    public static void d(final String tag, final String message) {
        if (isSdkFeedbackMode()) Log.d(tag, message);
    }

    public static void e(final String tag, final String message) {
        if (isSdkFeedbackMode()) Log.e(tag, message);
    }

    public static void e(final String tag, final String message, final Throwable throwable) {
        if (isSdkFeedbackMode()) Log.e(tag, message, throwable);
    }

    private static boolean isSdkFeedbackMode() {
        return PCTMeterApplicationSDK.getInstance() != null &&
                (PCTMeterApplicationSDK.getInstance().loggingMode() == LoggingMode.ALL || PCTMeterApplicationSDK.getInstance().loggingMode() == LoggingMode.SDK_INFORMATION);
    }



}
