package com.selrolix;

import android.content.Context;

/**
 * The sensors manager set by configuration parameter 1370998345, whose value names the sensor
 * source. While it is set, the sensor checks take its sensors as present.
 */
final class CustomSensorsManager extends SensorManager2 {
    CustomSensorsManager(Context context, String source) {
        super(context);
    }
}
