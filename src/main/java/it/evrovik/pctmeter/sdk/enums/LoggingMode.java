package it.evrovik.pctmeter.sdk.enums;

/**
 *
 * Wraps possible  LoggingMode from SDK
 *
 */
public enum LoggingMode {
    /**
     * No explicit codes here, so ordinal values follow declaration order.
     */
    ALL,
    BEACON_WATCHER,
    SDK_INFORMATION,
    NONE
}
