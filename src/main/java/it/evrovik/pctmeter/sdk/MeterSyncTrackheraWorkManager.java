/*
 * WorkManager worker that runs SynchTrackeraImpl's sync, plus a static entry point for immediate
 * pushes throttled by a process-wide next-run time.
 */
package it.evrovik.pctmeter.sdk;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class MeterSyncTrackheraWorkManager extends Worker {

    public static final String WORKER_TAG = "MeterSyncTrackheraWorkManager";

    public static long syncNextRunInMillis = 0;

    public MeterSyncTrackheraWorkManager(final Context context, final WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * Returns false without syncing while the stored next-run time is still ahead; otherwise it
     * syncs at once with the true flag and stores the next-run time the sync computed.
     */
    public static boolean synchPush(Context context,PCTRuntimeStats runtimeStats) { // immediate push request!

        long now = System.currentTimeMillis();
        if (syncNextRunInMillis > now ) // too early to push
            return false;
        SynchTrackeraImpl synchImpl = new SynchTrackeraImpl(runtimeStats);
        synchImpl.synchData(context,true);
        syncNextRunInMillis = synchImpl.getNextRunInMillis();
        return true;
    }




    @Override
    public ListenableWorker.Result doWork() {
        // The cast requires the app's Application class to be PCTMeterApplicationSDK.
        PCTMeterApplicationSDK appSdk = (PCTMeterApplicationSDK)getApplicationContext();
        SynchTrackeraImpl synchImpl = new SynchTrackeraImpl(appSdk.runtimeStats());

        return synchImpl.synchData(getApplicationContext(),false);
    }

}
