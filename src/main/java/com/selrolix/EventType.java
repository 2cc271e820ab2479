package com.selrolix;

/**
 * The job whose sensor log is selected through SensorManager2.setLogPath: the localization
 * jobs read or write the "localization" log of selrolix.xml.
 */
enum EventType {
    INDOOR_LOCALIZATION,
    LOCATION
}
