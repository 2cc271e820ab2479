package it.evrovik.pctmeter.sdk;

import it.evrovik.pctmeter.sdk.fmcount.FMAreaReport;

import java.util.Map;

/**
 * Interface to context area detection events, this has to implement in calling app
 */

public interface PCTAreaDetectionEvents {
    void onAreaDetectionUpdateEvent(FMAreaReport fmAreaReport);
    /**
     * Called on failure with a numeric code, its name and a map of extra details.
     */
    void onAreaDetectionErrorEvent(int errorCode,String errorName, Map<String, Object> extraInfo);
}
