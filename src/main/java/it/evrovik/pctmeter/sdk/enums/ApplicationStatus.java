/*
 * Maps each status to a fixed integer code (ACTIVE 0, INACTIVE 1) and back, using a lookup table
 * filled once when the enum class is initialised.
 */
package it.evrovik.pctmeter.sdk.enums;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Wraps the possible ApplicationStatus values
 *
 */
public enum ApplicationStatus {
    ACTIVE (0),
    INACTIVE (1);

    private static Map<Integer, ApplicationStatus> map = new HashMap<>();
    static {
        for (ApplicationStatus status : ApplicationStatus.values()) {
            map.put(status.intValue, status);
        }
    }
    private int intValue;

    private ApplicationStatus(int value) {
        this.intValue = value;
    }

    public int toInt() {
        return intValue;
    }

    /**
     * Looks the code up in the static table and returns null for any integer other than 0 or 1.
     */
    public static ApplicationStatus valueOf(int status) {
        return map.get(status);
    }
}
