/*
 * Static relay that forwards analytic events to the PCTMeterApplicationSDK passed to initialize,
 * held weakly so events are silently dropped once it is collected.
 */
package it.evrovik.pctmeter.sdk;

import java.lang.ref.WeakReference;

public class PCTSDKAnalytics {

    /**
     * Null until initialize runs, so any event call before that throws NullPointerException.
     */
    private static WeakReference<PCTMeterApplicationSDK> appSDKRef = null;

    public static void initialize(PCTMeterApplicationSDK appSDK) {
        appSDKRef = new WeakReference<>(appSDK);
    }


    public static void appState(String info) {
        PCTMeterApplicationSDK appSDK = appSDKRef.get();
        if (appSDK != null) {
            appSDK.onAnalyticInfoEvent("TRKST",info, true);
        }
    }

    public static void pctMeterEvent(String eventType, String details) {
        PCTMeterApplicationSDK appSDK = appSDKRef.get();
        if (appSDK != null) {
            appSDK.onAnalyticInfoEvent(eventType, details, true);
        }
    }

    public static void pctMeterEventNoTime(String eventType,String details) {
        PCTMeterApplicationSDK appSDK = appSDKRef.get();
        if (appSDK != null) {
            appSDK.onAnalyticInfoEvent(eventType,details, false);
        }
    }

}
