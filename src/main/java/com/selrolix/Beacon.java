package com.selrolix;

/**
 * A beacon of a working area, as listed by BeaconsManager.requestBeaconsList.
 */
public class Beacon {
    String id;
    float x;
    float y;

    Beacon() {
    }

    /**
     * @return the beacon id, as reported by BeaconsListener.onBeaconLevelUpdate
     */
    public String getId() {
        return id;
    }

    /**
     * @return the x coordinate of the beacon on its floor
     */
    public float getX() {
        return x;
    }

    /**
     * @return the y coordinate of the beacon on its floor
     */
    public float getY() {
        return y;
    }
}
