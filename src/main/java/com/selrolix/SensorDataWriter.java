/*
 * Forwards location fixes, radio scans, poses, NMEA sentences and inertial or environmental
 * readings into the native localization core. Every write happens under the SelroLix.coreListener
 * lock, and only while at least one of the two inherited state callbacks is active. Input arriving
 * while neither callback is active is dropped. Native exceptions do not reach the sensor source:
 * each becomes a CORE_ERROR, with its message prefixed by a source name, and is delivered to every
 * active callback. Radio scans are first encoded with the inherited state tables before they are
 * written.
 */
package com.selrolix;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class SensorDataWriter extends LocalizationState implements LocationListener, SensorManager2.SensorListener, BaseLocationService.BuildingListener {

    /**
     * Created on the first getInstance call and then shared by every caller, including
     * SensorLocalizer.
     */
    private static SensorDataWriter instance;
    private SensorDataWriter() {}

    /*default*/ static SensorDataWriter getInstance() {
        if (instance == null) {
            instance = new SensorDataWriter();
        }
        return instance;
    }

    /**
     * An error goes to both callbacks when both are active, and to neither when neither is.
     */
    private void reportError(SelroLixError error) {
        if (callback != null && callback.isActive()) {
            callback.onError(error);
        }

        if (startCallback != null && startCallback.isActive()) {
            startCallback.onError(error);
        }
    }

    /**
     * Each writer calls this inside the core lock, so the active state is read at the moment of
     * the write.
     */
    private boolean hasListeners() {
        return (callback != null && callback.isActive()) || (startCallback != null && startCallback.isActive());
    }

    @Override
    public final void onLocationChanged(Location location) {
        // A null fix is ignored. The time stamp comes from the sensor logger's elapsed clock, not
        // from the fix, and altitude is narrowed to float for the native call.
        if (location != null) {
            synchronized (SelroLix.coreListener) {
                if (hasListeners()) {
                    try {
                        SelroLixCore.jniWriteLocation(SelrolixSdk.sensorLogger.getElapsed(), 12, location.getLatitude(), location.getLongitude(), (float)location.getAltitude(), location.getBearing(), location.getSpeed(), location.getAccuracy());
                    } catch (Exception exception) {
                        reportError(new SelroLixError(SelroLixError.CORE_ERROR, "location: " + exception.getMessage()));
                    }
                }
            }
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // Only a disabled provider that the stored configuration uses is reported. Other providers
        // are ignored, as are enable and status changes.
        if (SelrolixSdk.storage.usesProvider(provider)) {
            reportError(new SelroLixError(SelroLixError.LOCATION_PROVIDER_DISABLED));
        }
    }

    @Override
    public final void onError(SelroLixError error) {
        // Errors raised by the sensor sources reach the same active callbacks as native write
        // errors.
        reportError(error);
    }

    @Override
    public final void onWifiScan(int timestamp, TileInfo[] events) {
        // Wifi scans are encoded with stateIndexes and primaryFlags. A null or single-byte
        // encoding is dropped before the lock is taken.
        byte[] bytes = encodeSamples(events, stateIndexes, primaryFlags);
        if (bytes != null && bytes.length > 1) {
            synchronized (SelroLix.coreListener) {
                if (hasListeners()) {
                    try {
                        SelroLixCore.jniWriteRadioSensorData(timestamp, 10, bytes);
                    } catch (Exception exception) {
                        reportError(new SelroLixError(SelroLixError.CORE_ERROR, "wifi: " + exception.getMessage()));
                    }
                }
            }
        }
    }

    @Override
    public final void onHubBeacons(int timestamp, TileInfo[] events) {
        // Beacon scans use the other pair of inherited tables, modeIndexes and secondaryFlags, so
        // the two scan kinds are encoded independently.
        byte[] bytes = encodeSamples(events, modeIndexes, secondaryFlags);
        if (bytes != null && bytes.length > 1) {
            synchronized (SelroLix.coreListener) {
                if (hasListeners()) {
                    try {
                        SelroLixCore.jniWriteRadioSensorData(timestamp, 11, bytes);
                    } catch (Exception exception) {
                        reportError(new SelroLixError(SelroLixError.CORE_ERROR, "btle: " + exception.getMessage()));
                    }
                }
            }
        }
    }

    @Override
    public final void onHubSensorData(int timeMillis, int poseId, float[] values) {
        // Pose values are passed through unchanged. onTimedEvent writes through the same native
        // call with an all-NaN array.
        synchronized (SelroLix.coreListener) {
            if (hasListeners()) {
                try {
                    SelroLixCore.jniWritePose(timeMillis, 15, values);
                } catch (Exception exception) {
                    reportError(new SelroLixError(SelroLixError.CORE_ERROR, "arcoreUpdate: " + exception.getMessage()));
                }
            }
        }
    }

    @Override
    public final void onNmeaSentence(String sentence) {
        synchronized (SelroLix.coreListener) {
            if (hasListeners()) {
                // The sentence is stamped with the logger's elapsed time at the moment it is
                // written, since the listener receives no time stamp for it.
                int elapsed = SelrolixSdk.sensorLogger.getElapsed();

                try {
                    SelroLixCore.jniWriteNMEA(elapsed, sentence);
                } catch (Exception exception) {
                    reportError(new SelroLixError(SelroLixError.CORE_ERROR, "nmea: " + exception.getMessage()));
                }
            }
        }
    }

    @Override
    public final void onSensorData(int sensorType, int timestamp, float[] values) {
        synchronized (SelroLix.coreListener) {
            if (hasListeners()) {
                // Types 0 to 2 send three values, types 3 to 5 send only values[0], and any other
                // type is ignored. An array too short for its type throws inside the try and is
                // reported as a CORE_ERROR.
                switch (sensorType) {
                case 0:
                case 1:
                case 2:
                    try {
                        SelroLixCore.jniWriteInertialSensorData(timestamp, sensorType, values[0], values[1], values[2]);
                    } catch (Exception exception) {
                        reportError(new SelroLixError(SelroLixError.CORE_ERROR, "sensors: " + exception.getMessage()));
                    }
                    return;
                case 3:
                case 4:
                case 5:
                    try {
                        SelroLixCore.jniWriteEnvironmentalSensorData(timestamp, sensorType, values[0]);
                    } catch (Exception exception) {
                        reportError(new SelroLixError(SelroLixError.CORE_ERROR, "sensors: " + exception.getMessage()));
                    }
                    return;
                default:
                    return;
                }
            }
        }
    }

    @Override
    public final void onTimedEvent(int timeMillis, int type) {
        // Every timed event is handled the same way: the type argument is not read.
        synchronized (SelroLix.coreListener) {
            if (hasListeners()) {
                try {
                    // A pose made only of NaN values marks the tracking as paused
                    SelroLixCore.jniWritePose(timeMillis, 15, new float[] {Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN});
                } catch (Exception exception) {
                    reportError(new SelroLixError(SelroLixError.CORE_ERROR, "arcorePaused: " + exception.getMessage()));
                }
            }
        }
    }

}
