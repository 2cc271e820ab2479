package it.evrovik.pctmeter.sdk;

/**
 * Interface to context analytic info events, this has to implement in calling app
 */

public interface PCTAnalyticEvents {
    /**
     * Analytic event
     * @param eventType  type of event
     * @param info      info event, message
     * @param includeTime  whether the current time goes with the info
     */
    void onAnalyticInfoEvent(String eventType,String info, boolean includeTime);
}
