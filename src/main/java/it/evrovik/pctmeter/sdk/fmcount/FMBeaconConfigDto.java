/*
 * Describes one configured beacon: its identifier triple, the area and pad it belongs to, its
 * position, and the weight its signal carries in area scoring.
 */
package it.evrovik.pctmeter.sdk.fmcount;

public class FMBeaconConfigDto {
    private String uuid;
    private int major;
    private int minor;
    private String padCode;
    private String areaCode;
    private double latitude;
    private double longitude;
    /**
     * Multiplies the evaluated RSSI in FMAreaEvaluator.append, so a weight of 0 makes the beacon
     * add nothing to its area's score.
     */
    private double rssiWeight;

    /**
     * Builds the lookup key shared by configuration and detection maps. For example, uuid "u",
     * major 5 and minor 7 give "u:5:7", and a null uuid gives "null:5:7".
     */
    public static String evalKey(String uuid, int major, int minor) {
        return "" + uuid + ":" + major + ":" + minor;
    }

    public FMBeaconConfigDto(String uuid, int major, int minor, String areaCode, String padCode, double lat, double lon, double w) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.areaCode = areaCode;
        this.padCode = padCode;
        this.latitude = lat;
        this.longitude = lon;
        this.rssiWeight = w;
    }

    public String key() {
        return evalKey(this.uuid, this.major, this.minor);
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getPadCode() {
        return padCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public double getRssiWeight() {
        return rssiWeight;
    }

}
