/*
 * Holds the latest detection and registration times, the last registered data and the
 * area-evaluation text for status display. Every update except the area-evaluation one sends a
 * local STATUS_UPDATE broadcast, so listeners can re-read the getters.
 */
package it.evrovik.pctmeter.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;

public class PCTRuntimeStats  {

    Date lastDetected = null;
    Date lastRegisteredOk = null;
    Date lastRegisteredError = null;
    String lastRegisteredErrorMessage;
    String lastRegisteredData = null;
    String lastAreaEvaluationStats = null;

    /**
     * Used only to obtain the LocalBroadcastManager.
     */
    Context context;

    PCTRuntimeStats(Context context) {
        this.context = context;
    }


    public void updateDetected() {
        lastDetected = new Date();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("STATUS_UPDATE"));
    }

    void updateRegisteredData(String data) {
        lastRegisteredData = data;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("STATUS_UPDATE"));
    }

    public void updateRegisteredOk() {
        lastRegisteredOk = new Date();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("STATUS_UPDATE"));
    }

    public void updateRegisteredError(String message) {
        lastRegisteredError = new Date();
        lastRegisteredErrorMessage = message;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("STATUS_UPDATE"));
    }

    public void updateLastAreaEvaluationStats(String message) {
        lastAreaEvaluationStats = message;
    }

    public String getLastAreaEvaluationStats() {
        return lastAreaEvaluationStats;
    }

    public Date getLastDetected() {
        return lastDetected;
    }

    public Date getLastRegisteredOk() {
        return lastRegisteredOk;
    }

    public Date getLastRegisteredError() {
        return lastRegisteredError;
    }

    public String getLastRegisteredData() {
        return lastRegisteredData;
    }

    /**
     * If no error was ever recorded, the result is success; an error without any success is
     * failure. Otherwise success must be strictly later: an error at 10:00 and a success at 10:05
     * give true, and identical times give false.
     */
    public Boolean isLastRegisteredOk() {
        if (lastRegisteredError == null) return true;
        if (lastRegisteredOk == null) return false;
        return lastRegisteredError.before(lastRegisteredOk);
    }

}
