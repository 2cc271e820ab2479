/*
 * Value holder for one outdoor position fix: coordinates, radius, step count, strength and an
 * integer timestamp. Outside the package it is read through getters only. The constructor sets
 * every field, and timestamp stays writable within the package.
 */
package com.selrolix;

public class OutdoorLocation {
    private double longitude;
    private double latitude;
    private float radius;
    private int steps;
    private byte strength;
    int timestamp;

    OutdoorLocation() {
    }

    /**
     * The arguments run latitude then longitude, the reverse of the field declaration order.
     */
    OutdoorLocation(double latitude, double longitude, float radius, int steps, byte strength, int timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.steps = steps;
        this.strength = strength;
        this.timestamp = timestamp;
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    public int getSteps() {
        return this.steps;
    }

    public float getRadius() {
        return this.radius;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public byte getStrength() {
        return this.strength;
    }
}
