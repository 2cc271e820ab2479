/*
 * Performs one push of area and beacon data, guarded by timestamps kept in the shared preferences.
 * In order, synchData applies a two-minute rule for processing-triggered calls, then a 45-second
 * window since the last attempt. It then takes a begin-time lock through enterSynch, evaluates the
 * reports against a single cut-off, emits an analytics event and marks the push completed. The
 * lock is released in a finally block, and every return in synchData yields success.
 */
package it.evrovik.pctmeter.sdk.fmcount;

import android.content.Context;

import androidx.work.ListenableWorker;

import it.evrovik.pctmeter.sdk.Logger;
import it.evrovik.pctmeter.sdk.PCTMeterApplicationSDK;
import it.evrovik.pctmeter.sdk.PCTRuntimeStats;
import it.evrovik.pctmeter.sdk.PCTSDKAnalytics;
import it.evrovik.pctmeter.sdk.PCTSDKPreferenceManager;

import java.util.Date;
import java.util.Objects;

public class FMSynchTrackeraImpl {

    public static final String CTAG = "FMSY_TRK_IMPL";

    /**
     * Only the two-minute skip sets this; every other path leaves it at 0, so a caller reading it
     * sees no delay.
     */
    private long syncNextRunInMillis = 0L; // earliest time of the next push
    private PCTRuntimeStats runtimeStats;

    FMSynchTrackeraImpl(PCTRuntimeStats rts) {
        runtimeStats = rts;
    }
    public long getNextRunInMillis() {
        return this.syncNextRunInMillis;
    }

    /**
     * Refuses to start when the stored begin time is within 90 s of now. For example, a begin at
     * 1,000,000 ms blocks starts until 1,090,000 ms. It then writes now and reads it back, and a
     * different value means another run claimed the lock.
     */
    private boolean enterSynch(PCTSDKPreferenceManager preferenceManager, long nowInMillis) {
        if (preferenceManager.getLastBeginPushTime() + 90*1000L > nowInMillis) {
            Logger.d(CTAG, "SKEEP RECENT BEGIN ...");
            // a synch was begun recently and may still be running
            return false;
        }
        preferenceManager.setLastBeginPushTime(nowInMillis);
        if (preferenceManager.getLastBeginPushTime() != nowInMillis) {
            Logger.d(CTAG, "SKEEP CONCURRENT BEGIN UPDATE ...");
            // another synch wrote its begin time in the meantime: leave the work to it
            return false;
        }
        return true;
    }

    /**
     * Clears the lock only if the stored begin time still equals this run's, so a lock claimed by
     * another run is left in place.
     */
    private boolean exitSynch(PCTSDKPreferenceManager preferenceManager, long nowInMillis) {
        if (preferenceManager.getLastBeginPushTime() == nowInMillis) {
            preferenceManager.setLastBeginPushTime(0L);
            return true;
        }

        return false;
    }

    public ListenableWorker.Result synchData(Context ctx, boolean fromProcessing, FMCoreManager coreManager) {

        PCTSDKPreferenceManager preferenceManager = new PCTSDKPreferenceManager(ctx);
        long nowInMillis = System.currentTimeMillis();
        long lastAttemptPushTime = preferenceManager.getLastAttemptPushTime();

        // The interaction push time is stored in seconds, so it is scaled to milliseconds before
        // comparing.
        long lastPushTimeInMilli = 1000L * preferenceManager.getLastInteractionPushTime();
        Date lastInteractionDate = new Date(lastPushTimeInMilli);

        // With an interaction push at 1,000 s and now at 1,100,000 ms, 1,120,000 is greater than
        // now, so the call skips and records 1,120,000 as the next run.
        if (fromProcessing && lastPushTimeInMilli + 2*60*1000L > nowInMillis) {
            Logger.d(CTAG, ".syncData SKEEP_TIME synch:"+fromProcessing+"  lastPushDate:"+lastInteractionDate);
            syncNextRunInMillis = lastPushTimeInMilli + 2*60*1000L;
            return ListenableWorker.Result.success();
        }

        // no duplicate push with a 45 seconds delta
        if (lastAttemptPushTime + 45*1000L > nowInMillis) {
            return ListenableWorker.Result.success();
        }

        // no concurrent synch
        if (!enterSynch(preferenceManager, nowInMillis)) {
            Logger.d(CTAG, ".syncData SKEEP_IN_PROGRESS synch:"+fromProcessing+"  lastPushDate:"+lastInteractionDate);
            return ListenableWorker.Result.success();
        }

        // The finally block releases the lock on every exit, including the early return for a null
        // core manager and any thrown exception.
        try {
            if (coreManager == null) {
                Logger.d(CTAG, ".syncData" + " core manager not yet initialized!");
                return ListenableWorker.Result.success();
            }

            // This is written only after the lock and core-manager checks pass, so a skipped run
            // does not start a new 45-second window.
            preferenceManager.setLastAttemptPushTime(nowInMillis);


            // One cut-off is shared by the area report, the beacon report and pushCompleted so
            // that all three cover the same period.
            long endTimeLimit = (new Date()).getTime();
            int detCount = -1;
            FMAreaReport areaReport = coreManager.evalAreaReport(endTimeLimit);
            if (areaReport != null) {
                PCTMeterApplicationSDK appSDK = coreManager.getAppSDKOpt();

                Logger.d(CTAG, ".syncData" + " AREA_REPORT RUN synch:" + fromProcessing
                        + " appSDK:" + (appSDK != null ? "OK" : "NULL")
                        + " lastPushTimeInMilli:" + lastPushTimeInMilli
                        + " deltaRunMilli:" + 2 * 60 * 1000L + " nowInMilli:" + nowInMillis
                        + "  lastPushDate:" + lastInteractionDate);

                if (appSDK != null) {
                    appSDK.onAreaDetectionUpdateEvent(areaReport);
                }
                // The event is the bracketed area-evaluation stats followed by the beacon report
                // text, or an empty string when that report is null.
                String eventText = "["+coreManager.getRuntimeStats().getLastAreaEvaluationStats()+"]";
                eventText += Objects.toString(coreManager.evalBeaconReport(endTimeLimit), "");
                PCTSDKAnalytics.pctMeterEvent("FMPUSH", eventText);
            } else {

                Logger.d(CTAG, ".syncData" + " NO_REPORT RUN synch:" + fromProcessing
                        + " lastPushTimeInMilli:" + lastPushTimeInMilli
                        + " deltaRunMilli:" + 2 * 60 * 1000L + " nowInMilli:" + nowInMillis
                        + "  lastPushDate:" + lastInteractionDate
                        + " detCount:" + detCount);
                PCTSDKAnalytics.pctMeterEvent("FMPUSH", "NO DATA");
            }

            // This runs whether or not an area report was produced.
            coreManager.pushCompleted(endTimeLimit);
            return ListenableWorker.Result.success();

        } finally {
            // A false result means another run overwrote the begin time, so its lock is kept and
            // only an error is logged.
            if (!exitSynch(preferenceManager, nowInMillis)) {
                Logger.e(CTAG, ".syncData EXIT_ERR synch:"+fromProcessing+"  lastPushDate:"+lastInteractionDate);
            }
        }
    }

}
