package com.selrolix;

/**
 * A location of the universal localization: inside a known building it carries the floor.
 */
public class UniversalLocation {
    private double latitude;
    private double longitude;
    private float heading;
    private int timestamp;
    private int satellites;
    private float precision;
    private int floorId;
    private Floor floor;
    private Building building;

    UniversalLocation(double latitude, double longitude, float heading, int timestamp, int satellites,
                      float precision, int floorId, Floor floor, Building building) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.heading = heading;
        this.timestamp = timestamp;
        this.satellites = satellites;
        this.precision = precision;
        this.floorId = floorId;
        this.floor = floor;
        this.building = building;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getHeading() {
        return heading;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getSatellites() {
        return satellites;
    }

    public float getPrecision() {
        return precision;
    }

    /**
     * @return the floor number given by the core
     */
    public int getFloorId() {
        return floorId;
    }

    /**
     * @return the floor, or null outside a known building
     */
    public Floor getFloor() {
        return floor;
    }

    /**
     * @return the building, or null outside a known building
     */
    public Building getBuilding() {
        return building;
    }
}
