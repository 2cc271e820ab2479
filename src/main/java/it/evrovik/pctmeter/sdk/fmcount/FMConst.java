/*
 * Holds tuning values with defaults. Each setter stores an override in a nullable static, and each
 * getter returns the override once one is set, or else the default. Overrides are process-wide and
 * cannot be cleared back to null.
 */
package it.evrovik.pctmeter.sdk.fmcount;

public class FMConst {
    public class Default {
        public final static int LAST_AREA_QUEUE_SIZE = 16;
        /**
         * Age limit in seconds for beacon stats: 72000 seconds is 20 hours.
         */
        public final static int beaconStatsSecondLimit = 72000;
        private final static boolean useFallback = false;
        private final static int beaconAreaKeepSecondLimit = 16;
        /**
         * Default number of times an area must appear in the recent queue before it is reported.
         */
        private final static int areaQueueMinCount = 3;
    }

    private static Integer beaconAreaKeepSecondLimit_;
    private static Integer areaQueueMinCount_;
    private static Boolean useFallback_;

    public static void updateUseFallback(boolean value) {
        useFallback_ = value;
    }

    public static Boolean useFallBack() {
        return useFallback_ != null ? useFallback_ : FMConst.Default.useFallback;
    }

    public static void updateAreaQueueMinCount(int value) {
        areaQueueMinCount_ = value;
    }

    public static int areaQueueMinCount() {
        return areaQueueMinCount_ != null ? areaQueueMinCount_ : FMConst.Default.areaQueueMinCount;
    }

    public static void updateBeaconAreaKeepSecondLimit(int value) {
        beaconAreaKeepSecondLimit_ = value;
    }

    public static int beaconAreaKeepSecondLimit() {
        return beaconAreaKeepSecondLimit_ != null ? beaconAreaKeepSecondLimit_ : FMConst.Default.beaconAreaKeepSecondLimit;
    }
}
