package com.selrolix;

/**
 * Class that represents an indoor location
 */

@SuppressWarnings({"WeakerAccess", "unused", "unused"})
public class IndoorLocation {
    int timestamp;
    byte strength;
    float radius;
    int steps;
    double x;
    double y;
    IndoorDirections directions;
    // Lazy cache; it stays null until latitude or longitude is first read.
    double[] geodeticCoordinates = null;
    Floor floor;

    IndoorLocation() {}

    /**
     * Returns the current directions
     * @return the current directions
     */
    public IndoorDirections getDirections() {
        return directions;
    }

    /**
     * Returns associated floor
     * @return the floor associated with this location
     */
    public Floor getFloor() {
        return floor;
    }

    /**
     * Returns location latitude
     * @return the location latitude
     */
    public double getLatitude() {
        // Computed once from x and y; later changes to x or y are not reflected. floor must be
        // non-null.
        if (geodeticCoordinates == null) geodeticCoordinates = floor.getGeodeticCoordinates(x, y);
        // Index 0 holds the latitude and index 1 the longitude.
        return geodeticCoordinates[0];
    }

    /**
     * Returns location longitude
     * @return the location longitude
     */
    public double getLongitude() {
        if (geodeticCoordinates == null) geodeticCoordinates = floor.getGeodeticCoordinates(x, y);
        return geodeticCoordinates[1];
    }

    /**
     * Returns the location radius
     * @return the location radius
     */
    public float getRadius() {
        return radius;
    }

    /**
     * Returns the counted steps associated with this position
     * @return the counted steps
     */
    public int getSteps() {
        return steps;
    }

    /**
     * Returns the location position strength
     * @return the location strength
     */
    public byte getStrength() {
        return strength;
    }

    /**
     * Returns the location timestamp
     * @return the location timestamp
     */
    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the x coordinate location
     * @return the x coordinate
     */
    public double getX() {
        return x;
    }

    /**
     * Returns the y coordinate location
     * @return the y coordinate
     */
    public double getY() {
        return y;
    }
}
