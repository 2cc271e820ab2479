package it.evrovik.pctmeter.sdk.enums;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Wraps the possible Distance classes of a detected beacon, ordered from the closest
 *
 */
public enum Distance {
    IMMEDIATE (0),
    NEAR (1),
    FAR (2);

    private static Map<Integer, Distance> map = new HashMap<>();
    static {
        for (Distance distance : Distance.values()) {
            map.put(distance.intValue, distance);
        }
    }
    private int intValue;

    private Distance(int value) {
        this.intValue = value;
    }

    public int toInt() {
        return intValue;
    }

    public static Distance valueOf(int distance) {
        return map.get(distance);
    }
}
