/*
 * Central state for beacon detection: beacon and area configuration, the currently detected
 * beacons, and a circular queue of recent area decisions. Configuration is loaded first, after
 * which scans feed upsert; evalUserArea periodically drops stale beacons, scores areas and queues
 * the winner; and evalAreaReport turns the most frequent queued area into a report once it has
 * enough votes. Access to the detected map is guarded by a lock on the class object, so the lock
 * is shared across all instances. Push timing and an in-progress flag are kept for the code that
 * uploads data.
 */
package it.evrovik.pctmeter.sdk.fmcount;

import android.util.Log;

import it.evrovik.pctmeter.sdk.PCTMeterApplicationSDK;
import it.evrovik.pctmeter.sdk.PCTRuntimeStats;
import it.evrovik.pctmeter.sdk.PCTSDKAnalytics;
import it.evrovik.pctmeter.sdk.utils.FMCircularBuffer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;

public class FMCoreManager {
    final String CTAG = "BCNDICT";

    /**
     * Capacity of the recent-area queue: only the last 16 decisions feed the area report.
     */
    static final int LAST_AREA_QUEUE_SIZE = 16;
    static final int AREA_QUEUE_MIN_COUNT = 8;

    /**
     * When set, a beacon with no configuration entry is attributed to this entry instead of being
     * ignored.
     */
    private FMBeaconConfigDto fallbackArea = null;
    private Map<String, FMAreaConfigDto> areaConfig;
    private Map<String, FMBeaconConfigDto> beaconConfig;
    /**
     * Detected beacons keyed by uuid:major:minor, the same format as the configuration keys.
     */
    private Map<String, FMBeaconDto> detected;
    private FMCircularBuffer lastAreaQueue;
    private boolean isBeaconTraceEnabled_ = false;

    /**
     * Highest detection timestamp seen so far, which never decreases.
     */
    private long lastDetectedTS_ = 0;
    private long lastPushTS_ = 0;
    private boolean syncDataInProgress_ = false;
    private List<String> lastBeaconStats;
    private PCTRuntimeStats runtimeStats;
    /**
     * Held weakly, so getAppSDKOpt returns null once the SDK object has been collected.
     */
    private WeakReference<PCTMeterApplicationSDK> appSDKRef;

    public FMCoreManager(PCTMeterApplicationSDK appSDK) {
        areaConfig = new HashMap<String, FMAreaConfigDto>();
        beaconConfig = new HashMap<String, FMBeaconConfigDto>();
        detected = new HashMap<>();
        appSDKRef = new WeakReference<PCTMeterApplicationSDK>(appSDK);
        // The SDK is dereferenced here, so it must not be null.
        runtimeStats = appSDK.runtimeStats();
        lastBeaconStats = new ArrayList<>();
        lastAreaQueue = new FMCircularBuffer(LAST_AREA_QUEUE_SIZE);
    }

    public PCTRuntimeStats getRuntimeStats() {
        return runtimeStats;
    }

    public PCTMeterApplicationSDK getAppSDKOpt() {
        if (this.appSDKRef != null) {
            return this.appSDKRef.get();
        } else {
            return null;
        }
    }

    public void enableBeaconTrace(boolean value) {
        this.isBeaconTraceEnabled_ = value;
    }

    public boolean isBeaconTraceEnabled() {
        return this.isBeaconTraceEnabled_;
    }

    public boolean isConfigured() {
        // After loadConfiguration with fallback enabled, areaConfig also contains the "UNK" area,
        // so either condition alone is enough.
        return areaConfig.size() > 0 || fallbackArea != null;
    }

    /**
     * Repeated calls add to the existing configuration: a beacon key seen again replaces its
     * entry, while an area keeps its first pad and coordinates.
     */
    public void loadConfiguration(List<FMBeaconConfigDto> confs, boolean useFallback) {
        for (FMBeaconConfigDto conf : confs) {
            appendConfig(conf);
        }

        if (useFallback) {
            // The fallback has area and pad "UNK", coordinates 0 and weight 0, so beacons mapped
            // to it add nothing to the area scores.
            fallbackArea = new FMBeaconConfigDto("54480000-0002-0000-0000-000067697073", 0, 0, "UNK", "UNK", 0d, 0d, 0d);
            upsertAreaConfig(fallbackArea);
        }

        PCTSDKAnalytics.appState("LOADED CONF #" + beaconConfig.size() + " beacons  "
                + "useFallback:" + useFallback
                + "  areaQueueMinCount:" + FMConst.areaQueueMinCount()
                + "  beaconAreaKeepSecondLimit:" + FMConst.beaconAreaKeepSecondLimit()
        );
    }

    /**
     *
     * @param cf
     *
     * Update / Insert Area configuration
     *
     */
    private void upsertAreaConfig(FMBeaconConfigDto cf) {
        // The first beacon configured for an area fixes its pad and coordinates. Later beacons in
        // that area only trigger a warning when their pad differs, and their coordinates are
        // ignored.
        FMAreaConfigDto ad = areaConfig.get(cf.getAreaCode());
        if (ad != null) {
            if (!ad.getPadCode().equalsIgnoreCase(cf.getPadCode())) {
                Log.w(CTAG, "BAD AREA-PAD CONFIG! AREA " + cf.getAreaCode() + " IN PAD " + ad.getPadCode() + " AND PAD " + cf.getPadCode());
            }
        } else {
            areaConfig.put(cf.getAreaCode(), new FMAreaConfigDto(cf.getPadCode(), cf.getAreaCode(), cf.getLatitude(), cf.getLongitude()));
        }
    }

    /**
     *
     * @param cf
     *
     * Append configuration for a Beacon code  and Area
     *
     */
    private void appendConfig(FMBeaconConfigDto cf) {
        // The area is registered before the beacon, so every configured beacon key has its area
        // present.
        upsertAreaConfig(cf);
        beaconConfig.put(cf.key(), cf);
    }

    /**
     *
     * @param key
     * @return FMBeaconConfigDto
     *
     * Fetch config area
     *
     */
    private FMBeaconConfigDto findConfig(String key) {
        return beaconConfig.get(key);
    }

    public String beaconKey(Beacon beacon) {
        // Builds the key in the same uuid:major:minor form as FMBeaconConfigDto.key, so scanned
        // beacons match configuration entries.
        return FMBeaconConfigDto.evalKey(beacon.getId1().toString(), beacon.getId2().toInt(), beacon.getId3().toInt());
    }

    /***
     *
     * @param ts
     * Records the timestamp of the last completed push
     *
     */
    public void pushCompleted(long ts) {
        this.lastPushTS_ = ts;
    }
    /**
     *
     * @return lastPushTS_
     *
     */
    public long lastPushTS() {
        return this.lastPushTS_;
    }

    public long lastDetectedTS() {
        return this.lastDetectedTS_;
    }

    public boolean isDetectionUpdated(long lastLogTS) {
        return this.lastDetectedTS_ > lastLogTS;
    }

    /**
     * Test-and-set: only the caller that flips the flag from false gets true, and that caller must
     * call syncDataInProgressEnd to allow the next sync.
     */
    public boolean syncDataInProgressBegin() {
        if (!this.syncDataInProgress_) {
            this.syncDataInProgress_ = true;
            return true;
        } else {
            return false;
        }
    }

    public void syncDataInProgressEnd() {
        this.syncDataInProgress_ = false;
    }

    /**
     * Returns false only for a beacon that is new, unconfigured and has no fallback. Such a beacon
     * is not stored, so it is looked up again on every scan.
     */
    public boolean upsert(Beacon beacon, long timestamp) {
        String key = beaconKey(beacon);
        synchronized (FMCoreManager.class) {
            if (detected.containsKey(key)) {
                FMBeaconDto detectedBeacon = detected.get(key);
                long rssiTS = beacon.getLastCycleDetectionTimestamp();
                // An already tracked beacon keeps the configuration it received when first stored,
                // and only its signal and timestamp change.
                detectedBeacon.updateSignal(beacon.getRunningAverageRssi(), rssiTS);
                if (this.lastDetectedTS_ < rssiTS) {
                    this.lastDetectedTS_ = rssiTS;
                }
                return true;
            } else {
                FMBeaconConfigDto config = this.findConfig(key);
                if (config == null && this.fallbackArea != null) {
                    config = this.fallbackArea;
                }

                if (config != null) {
                    long rssiTS = beacon.getLastCycleDetectionTimestamp();
                    // The first sample uses the raw RSSI, while later updates use the running
                    // average.
                    FMBeaconDto detectedBeacon = new FMBeaconDto(key, config, beacon.getId2().toInt(), beacon.getId3().toInt(), beacon.getRssi(), rssiTS);
                    detected.put(key, detectedBeacon);
                    if (this.lastDetectedTS_ < rssiTS) {
                        this.lastDetectedTS_ = rssiTS;
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }
    }


    public int detectedCount() {
        synchronized (FMCoreManager.class) {
            return detected.size();
        }
    }

    /**
     * Drops every beacon whose last sample is older than rssiMinSecondTS, scores the rest, and
     * queues the best area stamped with timestamp. If no beacon remains, nothing is queued.
     */
    public void evalUserArea(long timestamp, long rssiMinSecondTS) {

        FMAreaEvaluator evaluator = new FMAreaEvaluator();
        // Monitor with block
        synchronized (FMCoreManager.class) {
            // Keys are collected first and removed after the loop, so the map is not changed while
            // it is being iterated.
            Set<String> toRemove = new HashSet<String>();
            for (Map.Entry<String, FMBeaconDto> ent : detected.entrySet()) {
                FMBeaconDto detectedBeacon = ent.getValue();
                if (detectedBeacon.getRssiTimestamp() < rssiMinSecondTS) {
                    toRemove.add(ent.getKey());
                } else {
                    evaluator.append(detectedBeacon);
                }
            }

            if (toRemove.size() > 0) {

                Log.d(CTAG, "evalUserArea remove keys #" + toRemove.size());
                detected.keySet().removeAll(toRemove);

            }

        }
        // The evaluator is local to this call, so picking the area needs no lock.
        String area = evaluator.currentArea();
        if (area != null) {
            runtimeStats.updateLastAreaEvaluationStats(area);
            this.lastAreaQueue.append(new FMAreaDto(area, new Date(timestamp)));
        }
    }

    private List<String> evalBeaconStats(long timestampMillis) {
        // 72000 × 1000 is 72,000,000, which fits in an int, so the cutoff is 20 hours before
        // timestampMillis.
        long rssiMinTS = timestampMillis - FMConst.Default.beaconStatsSecondLimit * 1000;

        List<String> statList = new ArrayList<String>();
        // Monitor with block
        synchronized (FMCoreManager.class) {
            for (Map.Entry<String, FMBeaconDto> ent : detected.entrySet()) {
                FMBeaconDto dto = ent.getValue();
                String dtoStats = dto.statInfo(rssiMinTS);
                if (dtoStats != null) {
                    statList.add(dtoStats);
                }
            }
            return statList;
        }
    }

    String evalBeaconReport(long timestamp) {
        List<String> statList = this.evalBeaconStats(timestamp);
        String report = "";
        for (String s : statList) {
            report += (s + "\n");
        }
        // Replaced on every call, including with an empty list.
        this.lastBeaconStats = statList;
        // Returns null rather than an empty string when no beacon passed the cutoff.
        if (report.length() > 0) {
            return report;
        } else {
            return null;
        }
    }

    /**
     * Counts how often each area appears in the queue and keeps the one with the highest count,
     * where a tie keeps the area that reached that count first. For example, the queue A, B, A, C,
     * A gives A a count of 3, which meets the default minimum of 3, so a report for A is returned.
     * Otherwise the result is null.
     */
    FMAreaReport evalAreaReport(long timestamp) {
        FMAreaStatsDTO maxStats = null;
        Map<String, FMAreaStatsDTO> areaStats = new HashMap<>();
        FMAreaDto[] lastAreas = this.lastAreaQueue.toArray();
        for (FMAreaDto area : lastAreas) {
            FMAreaStatsDTO stats = areaStats.get(area.getAreaCode());
            if (stats != null) {
                // Widens that area's first and last times to cover this entry.
                stats.incr(area.getTsDetection());
            } else {
                stats = new FMAreaStatsDTO(area.getAreaCode(), area.getTsDetection());
                areaStats.put(stats.getAreaCode(), stats);
            }
            if ((maxStats == null) || (maxStats.getCount() < stats.getCount())) {
                maxStats = stats;
            }
        }

        if (maxStats != null) {
            if (maxStats.getCount() >= FMConst.areaQueueMinCount()) {
                // Pad and coordinates come from the area configuration captured at load time.
                FMAreaConfigDto acfg = areaConfig.get(maxStats.getAreaCode());
                return new FMAreaReport(maxStats, acfg.getPadCode(), acfg.getLat(), acfg.getLon());
            }
        }
        return null;
    }
}
