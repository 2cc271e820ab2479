/*
 * Uploads stored beacon sightings to a remote service, gated by timing values kept in the SDK
 * preferences. synchData reads beacons newer than the last successful push. It folds consecutive
 * readings of one identifier into a single record holding their median measurements, merges
 * back-to-back records at the same distance, and posts the result through the worker service. A
 * begin time in preferences serves as a run lock: enterSynch claims it, and the finally block
 * clears it through exitSynch. The post callback moves the last push time forward only on a 2xx
 * reply, and that value bounds the next run's read.
 */
package it.evrovik.pctmeter.sdk;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;

import it.evrovik.pctmeter.sdk.enums.Distance;
import it.evrovik.pctmeter.sdk.pctmeter.THWorkheraService;
import it.evrovik.pctmeter.sdk.utils.BeaconDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SynchTrackeraImpl {
    /**
     * Read by the whSrvc field initializer, so reassigning it affects only instances created
     * afterwards.
     */
    public static String meterServiceURL = "https://203.0.113.10:443/whLifeWebServices/savePCTInfo";
    public static final String TAG = "SYNC_TRK_IMPL";

    /**
     * Stays 0 until a synchronous call is skipped inside the 120 s window; it then holds the time
     * in millis when that window ends.
     */
    public long syncNextRunInMillis = 0L;
    public THWorkheraService whSrvc = new THWorkheraService(meterServiceURL);
    private PCTRuntimeStats runtimeStats;

    /**
     * runtimeStats receives the ok or error outcome from every post callback.
     */
    SynchTrackeraImpl(PCTRuntimeStats runtimeStats) { this.runtimeStats = runtimeStats;
    }

    public long getNextRunInMillis() {
        return syncNextRunInMillis;
    }

    /**
     *  check if already running
     *  in this case skeep syncronization
     * @param pref preference manager holding the last begin time
     * @param currentTimeInMilli time since epoch in milliseconds
     * @return true if the synchronization may start
     */
    private boolean enterSynch(PCTSDKPreferenceManager pref, long currentTimeInMilli) {

        // A run counts as active for 90 s after its begin time. Example: begin 1,000,000 and now
        // 1,050,000 gives 1,090,000 > 1,050,000, so entry is refused. A released lock (0) passes.
        final long DELTARUNMILLI = 90 * 1000; /* delta run milliseconds for synchImpl (90 secs) */

        if ( (pref.getLastBeginPushTime() + DELTARUNMILLI)  > currentTimeInMilli) {
            Logger.d(TAG,"SKEEP RECENT BEGIN ...");
            return false;
        }

        // Writing and then reading back lets a run back off when the stored value is not the one
        // it just wrote.
        pref.setLastBeginPushTime(currentTimeInMilli);
        if ( pref.getLastBeginPushTime() != currentTimeInMilli) {
            Logger.d(TAG,"SKEEP CONCURRENT BEGIN UPDATE ...");
            return false;
        }
        return true;
    }

    /**
     * Clears the lock only if it still holds this run's stamp, so one run never releases a lock
     * claimed by another. The result is used only for logging.
     */
    private boolean exitSynch(PCTSDKPreferenceManager pref, long currentTimeInMilli) {
        if ( pref.getLastBeginPushTime() == currentTimeInMilli) {
            pref.setLastBeginPushTime(0L);
            return true;
        }
        return false;
    }

    /**
     * check if is time to run synch under several conditions
     * if there is too much recent synch process stop it
     * if there a concurrent synch stop it
     */
    public ListenableWorker.Result synchData(Context context, boolean synchronousCall){

        // This window applies only to synchronous calls; other calls are limited only by the 15 s
        // attempt gap and the lock.
        final long DELTARUNMILLI = 120 * 1000; /* short delta run milliseconds for synchImpl (120 secs) */
        long currentTimeInMilli = System.currentTimeMillis();

        PCTSDKPreferenceManager pref = new PCTSDKPreferenceManager(context);
        long lastAttempt = pref.getLastAttemptPushTime();
        // The last push time is stored in seconds, so it is scaled to millis here. It also serves
        // as the lower bound for readBeacons.
        long  lastPushTimeInMilli = pref.getLastInteractionPushTime() * 1000L;
        Date lastPushDate = new Date(lastPushTimeInMilli);

        // skeep recent interactions pushs
        if (synchronousCall) {
            // Example: last push 1,000,000 ms and now 1,100,000 ms gives 1,120,000 > now, so the
            // call returns success and records 1,120,000 as the next run time.
            if ((lastPushTimeInMilli + DELTARUNMILLI) > currentTimeInMilli) {
                syncNextRunInMillis = lastPushTimeInMilli + DELTARUNMILLI;
                return ListenableWorker.Result.success();
            }
        }

        // skeep double attempt in a short interval
        if ((lastAttempt + 15000) > currentTimeInMilli) {
            Logger.d(TAG, "syncImpl attempt aborted...");
            return ListenableWorker.Result.success();
        }

        // skeep concurrent attempt and recent too much in the past
        if (!enterSynch(pref,currentTimeInMilli)) {
            Logger.d(TAG, "synchImpl SKEEP_IN_PROGRESS synch:" + synchronousCall + "  lastPushDate:" + lastPushDate);
            return ListenableWorker.Result.success();
        }

        try {
            // Recorded before any work, so a run that throws or finds nothing still counts as an
            // attempt.
            pref.setLastAttemptPushTime(currentTimeInMilli);
            Logger.d(TAG, "synchImpl RUN synch:" + synchronousCall + " lastPushTimeInMilli:" + lastPushTimeInMilli + " deltaRunMilli:" + DELTARUNMILLI + " nowInMilli:" + currentTimeInMilli + "  lastPushDate:" + lastPushDate);

            // read db beacons not pushed yet
            StorageManager storageHandler = new StorageManager(context);

            List<BeaconDto> groups = new ArrayList<>();
            // Grouping compares each beacon only with the newest group, so the result depends on
            // the order in which readBeacons returns rows.
            List<BeaconDto> beacons = storageHandler.readBeacons(lastPushDate);
            if (beacons.size() == 0) {
                // no beacons found for time frame
                PCTSDKAnalytics.pctMeterEvent("NOPUSH", "NO BEACONS sp:" + synchronousCall);
                return ListenableWorker.Result.success();
            }

            // group consecutive beacons of the same device close in time,
            // keeping the median of their measurements

            boolean permission = pref.getUserLocationPermission();
            // These parallel lists hold the measurements of the current group and are reset
            // whenever a new group starts.
            List<Integer> distances = new ArrayList<>();
            List<Double> distanceValues = new ArrayList<>();
            List<Integer> rssis = new ArrayList<>();
            for (BeaconDto beacon : beacons) {

                if (groups.size() == 0) {
                    // add first vector element
                    groups.add(beacon);
                    distances.clear();
                    distanceValues.clear();
                    rssis.clear();

                    distances.add(beacon.distance.toInt());
                    distanceValues.add(beacon.distanceValue);
                    rssis.add(beacon.rssi);
                }
                else {

                    boolean same = false;
                    BeaconDto last = groups.get(groups.size() - 1);
                    // The group keeps its first beacon's timestmp, so the 180-unit window is
                    // measured from that first beacon. Example: start 1000; beacons at 1100 and
                    // 1170 join; a beacon at 1185 starts a new group, since 1000 + 180 = 1180.
                    if (last.identifier == beacon.identifier && (last.timestmp + 3 * 60) > beacon.timestmp) {
                        // remove last in vector
                        groups.remove(last);
                        // collect the new measurements
                        distances.add(beacon.distance.toInt());
                        distanceValues.add(beacon.distanceValue);
                        rssis.add(beacon.rssi);
                        same = true;
                    }

                    // The group record is removed and re-added, so it stays the last element and
                    // the next beacon is compared against it again.
                    if (same) {
                        // same identifier and close in time: rssi and distance use medians
                        Collections.sort(distances);
                        // For an even count the upper middle element is taken: sorted distances
                        // [1, 3] give index 1, which is 3.
                        last.distance = Distance.valueOf(distances.get(distances.size() / 2));
                        Collections.sort(distanceValues);
                        last.distanceValue = distanceValues.get(distanceValues.size() / 2);
                        Collections.sort(rssis);
                        last.rssi = rssis.get(rssis.size() / 2);

                        // report beacon interval
                        double d = Math.abs(last.timestmp - beacon.timestmp);
                        last.interval = (int) (d) + 10;

                        // location data
                        if (permission == true) {
                            last.x = beacon.x;
                            last.y = beacon.y;
                        }
                        else {
                            last.x = 0;
                            last.y = 0;
                        }

                        groups.add(last);
                    }
                    else
                    {
                        // add other items
                        groups.add(beacon);

                        distances.clear();
                        distanceValues.clear();
                        rssis.clear();
                        distances.add(beacon.distance.toInt());
                        distanceValues.add(beacon.distanceValue);
                        rssis.add(beacon.rssi);
                    }
                }
            }

            // merge consecutive groups at the same distance that follow each other closely
            List<BeaconDto> mergedGroups = new ArrayList<>();
            // Second pass: joins neighbouring groups that report the same distance level.
            for (BeaconDto group : groups) {
                if (mergedGroups.size() == 0) {
                    mergedGroups.add(group);
                    continue;
                }
                BeaconDto previous = mergedGroups.get(mergedGroups.size() - 1);
                // A group merges when it starts less than 30 units after the previous one ends.
                // Example: previous at 1000 with interval 180 and the next at 1200 gives 1200 <
                // 1210, so they merge. Averages are taken pairwise with integer rssi division, so
                // each merge halves the weight of earlier values.
                if (previous.distance == group.distance && group.timestmp < previous.timestmp + previous.interval + 30L) {
                    mergedGroups.remove(previous);
                    previous.rssi = (previous.rssi + group.rssi) / 2;
                    previous.interval += group.interval;
                    previous.distanceValue = (previous.distanceValue + group.distanceValue) / 2.0;
                    mergedGroups.add(previous);
                    continue;
                }
                mergedGroups.add(group);
            }

            // service call section
            if (mergedGroups.size() > 0) {
                try {

                    String packageName = "";
                    ApiManager apiManager = new ApiManager(packageName, pref);

                    // Builds the JSON payload from the merged records and the stored auth token.
                    final String json = apiManager.pushAnalyticsInteractions(true, context, synchronousCall, mergedGroups, pref.getAuthToken());

                    // The returned flag alone decides the worker result. The callback records
                    // stats, and only on a 2xx reply moves the last push time forward, so after a
                    // failed post the same beacons are read again next run.
                    boolean ok = whSrvc.postContacts(json, new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                runtimeStats.updateRegisteredError(e.getMessage());
                                Log.e("TRKWHSRVC", "postContacts FAILED! keep previous dat in memory...");
                                PCTSDKAnalytics.pctMeterEvent("PSTERR", "postContacts failed " + e.getMessage());
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                int code = response.code();
                                if (code >= 200 && code < 300) {
                                    runtimeStats.updateRegisteredOk();
                                    Log.d("TRKWHSRVC", "postContacts RESPONSE OK! code: " + code + "  msg:" + response.message());
                                    // Stored in seconds, matching the scaling done when it is read
                                    // at the start of synchData.
                                    pref.setLastInteractionsPushTime(currentTimeInMilli / 1000L);
                                } else {
                                    runtimeStats.updateRegisteredError("status:" + code + " " + response.message());
                                    Log.e("TRKWHSRVC", "postContacts RESPONSE ERROR! code: " + code + "  msg:" + response.message());
                                    PCTSDKAnalytics.pctMeterEvent("PSTERR", "postContacts error:" + code + "  msg:" + response.message());
                                }
                                // Closes the response on both branches, releasing the OkHttp
                                // connection.
                                response.close();
                            }
                        });

                    if (ok == true)
                        return ListenableWorker.Result.success();
                    else
                        return ListenableWorker.Result.failure();
                }
                catch(Exception ex)
                {
                    // Any exception while building or posting the payload ends the work as failed;
                    // the finally block still releases the lock.
                    Logger.e(TAG, "Push interactions exception", ex);
                    return ListenableWorker.Result.failure();
                }
            }
            else {
                PCTSDKAnalytics.pctMeterEvent("NOPUSH", "groups empty sp:" + synchronousCall);
                return ListenableWorker.Result.success();
            }
        }
        finally {

            // release the synch begin time at exit
            if ( exitSynch(pref,currentTimeInMilli))
                Logger.e(TAG, "synchImpl EXIT_OK synch:" + synchronousCall + "  lastPushDate:" + lastPushDate);
            else
                Logger.e(TAG, "synchImpl EXIT_ERR synch:" + synchronousCall + "  lastPushDate:" + lastPushDate);
        }

    }
}
