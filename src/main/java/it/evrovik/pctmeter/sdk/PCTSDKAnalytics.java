package it.evrovik.pctmeter.sdk;

import java.lang.ref.WeakReference;

public class PCTSDKAnalytics {

    private static WeakReference<PCTMeterApplicationSDK> appSDKRef = null;

    public static void initialize(PCTMeterApplicationSDK analytic) {
        appSDKRef = new WeakReference<>(analytic);
    }


    public static void appState(String info) {
        PCTMeterApplicationSDK myRef = appSDKRef.get();
        if (myRef != null) {
            myRef.onAnalyticInfoEvent("TRKST",info, true);
        }
    }

    public static void pctMeterEvent(String eventType, String details) {
        PCTMeterApplicationSDK myRef = appSDKRef.get();
        if (myRef != null) {
            myRef.onAnalyticInfoEvent(eventType, details, true);
        }
    }

    public static void pctMeterEventNoTime(String eventType,String details) {
        PCTMeterApplicationSDK myRef = appSDKRef.get();
        if (myRef != null) {
            myRef.onAnalyticInfoEvent(eventType,details, false);
        }
    }

}
