/*
 * Runs one data push either on demand or as a WorkManager background job, and both paths hand the
 * work to FMSynchTrackeraImpl. The on-demand path, synchPush, is gated by a static next-run time
 * shared by every call in the process, and each run refreshes it from the instance it used. The
 * background path applies no gate of its own and relies on the rules inside synchData.
 */
package it.evrovik.pctmeter.sdk.fmcount;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.evrovik.pctmeter.sdk.PCTMeterApplicationSDK;
import it.evrovik.pctmeter.sdk.PCTRuntimeStats;

public class FMSyncTrackheraWorkManager extends Worker {

    public static final String WORKER_TAG = "FMSyncTrackheraWorkManager";
    /**
     * Zero lets the first call run; it is later overwritten with whatever the push instance
     * reports.
     */
    public static long syncNextRunInMillis = 0L; // earliest time of the next push
    public FMSyncTrackheraWorkManager(Context context,
                                      WorkerParameters params){
        super(context, params);
    }

    /**
     * Returns false without pushing while now is before syncNextRunInMillis; otherwise it pushes
     * with fromProcessing true and returns true. For example, a push skipped by the two-minute
     * rule after an interaction push at 1,000,000 ms sets the gate to 1,120,000 ms.
     */
    public static boolean synchPush(Context ctx, PCTRuntimeStats rts, FMCoreManager coreManager) {
        long nowInMillis = System.currentTimeMillis();
        if (syncNextRunInMillis > nowInMillis) {
            return false;
        }
        FMSynchTrackeraImpl instance = new FMSynchTrackeraImpl(rts);
        instance.synchData(ctx, true, coreManager);
        syncNextRunInMillis = instance.getNextRunInMillis();
        return true;
    }
    @Override
    public ListenableWorker.Result doWork() {
        // The cast throws ClassCastException if the application object is not a
        // PCTMeterApplicationSDK.
        PCTMeterApplicationSDK appSDK = (PCTMeterApplicationSDK)getApplicationContext();
        FMCoreManager coreManager = appSDK.getFMBeaconManager();
        FMSynchTrackeraImpl instance = new FMSynchTrackeraImpl(appSDK.runtimeStats());
        // Passing false bypasses the two-minute interaction rule, so only the 45-second and lock
        // checks apply.
        return instance.synchData(getApplicationContext(), false, coreManager);
    }



}
