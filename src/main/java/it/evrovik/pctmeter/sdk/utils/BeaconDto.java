package it.evrovik.pctmeter.sdk.utils;

import it.evrovik.pctmeter.sdk.enums.Distance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beacon detection of another device: stamped with its detection time in seconds since the epoch.
 */
public class BeaconDto {
    public long identifier;
    public long timestmp;
    public Distance distance;
    public double distanceValue;
    public int rssi;
    public int interval;
    public double x;
    public double y;

    public BeaconDto(long id, int rssi, Distance distance, double distanceValue, double latitude, double longitude) {
        this.identifier = id;
        this.timestmp = System.currentTimeMillis() / 1000L;
        this.rssi = rssi;
        this.distance = distance;
        this.distanceValue = distanceValue;
        this.x = latitude;
        this.y = longitude;
    }

    public JSONObject getJSON() {
        try {
            return new JSONObject()
                    .put("identifier", identifier)
                    .put("timestmp", timestmp)
                    .put("distance", distance.toInt())
                    .put("distanceValue", distanceValue)
                    .put("rssi", rssi)
                    .put("interval", interval)
                    .put("x", x)
                    .put("y", y);
        } catch (JSONException e) {
            return null;
        }
    }
}
