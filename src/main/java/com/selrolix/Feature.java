package com.selrolix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The base class for map features like walls, doors, POIs. The instances of this class or
 * its sub-classes cannot be created manually.
 */
public class Feature {
    String featureId;
    int category;
    double[] coordinates;
    float[] points;
    ArrayList<String> tags;
    HashMap<String, String> values;
    int floorLevel;

    /**
     * tags and values start empty rather than null, so a new feature answers getKeys and getTags.
     */
    Feature() {
        tags = new ArrayList<String>();
        values = new HashMap<String, String>();
    }

    /**
     * Returns the category of the feature.
     */
    public int getCategory() {
        return category;
    }

    /**
     * Returns the coordinates of the feature.
     */
    public double[] getCoordinates() {
        return coordinates;
    }

    /**
     * Returns the floor of the feature.
     */
    public int getFloorLevel() {
        return floorLevel;
    }

    /**
     * Returns the id of the feature.
     */
    public String getId() {
        return featureId;
    }

    /**
     * Returns the keys of properties of the feature.
     */
    public String[] getKeys() {
        // Keys come out in HashMap iteration order, which is neither insertion nor sorted order.
        // An empty map gives an empty array.
        String[] keys = new String[values.keySet().size()];
        Iterator<String> iterator = values.keySet().iterator();
        int i = 0;
        while (iterator.hasNext()) {
            keys[i++] = iterator.next();
        }
        return keys;
    }

    /**
     * Returns the pixel coordinates of the feature on the map.
     */
    public float[] getPoints() {
        // Returns the array itself, so changes made by the caller show in the feature.
        return points;
    }

    /**
     * Returns the tags associated with the feature.
     */
    public Collection<String> getTags() {
        // Returns the live list itself, not a copy.
        return tags;
    }

    /**
     * Returns the value of the requested property key.
     *
     * @see #getKeys()
     */
    public String getValue(String key) {
        // Returns null for a key that is absent.
        return values.get(key);
    }


}
