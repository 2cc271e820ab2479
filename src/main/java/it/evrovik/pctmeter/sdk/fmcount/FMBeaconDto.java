/*
 * Tracks one detected beacon: its key, its configuration, how many signals it has received, and
 * only its most recent RSSI sample. FMCoreManager creates it on first detection and refreshes it
 * on later scans, and the evaluator and stats code read its RSSI, timestamp and area through the
 * configuration.
 */
package it.evrovik.pctmeter.sdk.fmcount;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FMBeaconDto {
    /**
     * Shared formatter for HH:mm:ss in the default time zone, used by timeFormat.
     */
    static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
    private static final int RSSI_BUFFER_SIZE = 8;
    private String key_;
    private FMBeaconConfigDto config;
    private int major;
    private int minor;
    /**
     * Counts the first signal plus every update.
     */
    private int rssiCount;
    private FMRssiDto rssiDto;

    public FMBeaconDto(String key, FMBeaconConfigDto config, int major, int minor, double rssi, long timestampSecond) {
        this.key_ = key;
        this.config = config;
        this.major = major;
        this.minor = minor;
        this.rssiCount = 1;
        this.rssiDto = new FMRssiDto(timestampSecond, rssi);
    }

    /**
     * Replaces the previous sample rather than averaging it, so only the latest reading affects
     * scoring.
     */
    public void updateSignal(double rssi, long timestampSecond) {
        this.rssiCount += 1;
        this.rssiDto = new FMRssiDto(timestampSecond, rssi);
    }

    public String key() {
        return this.key_;
    }

    /**
     * Same format as the full key, but with the fixed text "X" in place of the uuid.
     */
    public String shortKey() {
        return FMBeaconConfigDto.evalKey("X", this.major, this.minor);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssiCount() {
        return this.rssiCount;
    }

    /**
     * Formats epoch milliseconds as a time of day.
     */
    static String timeFormat(long val) {
        Date d = new Date(val);
        return sdfTime.format(d);
    }

    /**
     * Rounds and drops the sign, so -70.4 becomes 70.
     */
    static long rssiFormat(double val) {
        return Math.abs(Math.round(val));
    }

    /**
     * Math.round rounds halves upward, so -70.5 becomes -70.
     */
    public long getRssiLong() {
        return Math.round(this.rssiDto.getRssi());
    }

    public long getRssiTimestamp() {
        return this.rssiDto.getTimestamp();
    }

    public String getAreaCode() {
        return this.config.getAreaCode();
    }

    /**
     * Returns null unless the last sample is strictly newer than the threshold. Otherwise it joins
     * short key, area, count and sample info with underscores.
     */
    public String statInfo(long threshold) {
        if (this.rssiDto.getTimestamp() > threshold) {
            return "" + this.shortKey() + "_" + this.config.getAreaCode() + "_#" + this.rssiCount + "_" + this.rssiDto.statInfo();
        } else {
            return null;
        }
    }

    public double getRssiWeight() {
        return this.config.getRssiWeight();
    }

}
