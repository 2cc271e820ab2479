package it.evrovik.pctmeter.sdk.fmcount;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FMRssiDto {
    private long timestamp;
    private double rssi;

    public FMRssiDto(long timestamp, double rssi) {
        this.timestamp = timestamp;
        this.rssi = rssi;
    }

    public double getRssi() {
        return rssi;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String statInfo() {
        return "" + FMBeaconDto.rssiFormat(this.rssi) + "_" + FMBeaconDto.timeFormat(this.timestamp);
    }

    public static String formattedISO8601GMT(long timestampMillis) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return fmt.format(new Date(timestampMillis));
    }
}
