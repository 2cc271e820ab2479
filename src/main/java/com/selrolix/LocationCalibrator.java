/*
 * Completes a pending calibration when a location arrives. After SDK activation it computes the
 * calibration in the native core from the collected data and the location's coordinates, then
 * saves it. The outcome is reported through progressCallback on the main thread.
 */
package com.selrolix;

import android.content.Context;
import android.location.Location;

final class LocationCalibrator extends CalibrationManager {

    LocationCalibrator(Context context) {
        super(context);
    }

    /**
     * The whole step runs under this calibrator's lock, after activation finishes.
     */
    @Override
    final void onLocation(final Location location) {
        SelroLix.ensureActivated(new RequestQueue.RequestCallback() {
            @Override
            public final void onResult(int code, final Object error) {
                synchronized (LocationCalibrator.this) {
                    // only a pending calibration request is completed here
                    if (SelrolixSdk.state != SelrolixSdk.State.WAITING) {
                        return;
                    }
                    // Setting the state back to IDLE before anything else means any further
                    // location for the same request stops at the WAITING check.
                    SelrolixSdk.state = SelrolixSdk.State.IDLE;
                    if (error != null) {
                        SelrolixSdk.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                progressCallback.onError((SelroLixError) error);
                            }
                        });
                        return;
                    }
                    try {
                        // A null location gives the core coordinates of 0, 0, and that null is
                        // still passed to saveCalibration.
                        double lat = 0, lng = 0;
                        if (location != null) {
                            lat = location.getLatitude();
                            lng = location.getLongitude();
                        }
                        // The computation is fed the raw collected bytes, while the gzip form of
                        // the same data is what gets saved.
                        if (!SelroLixCore.jniComputeCalibration(type, lat, lng, collector.toByteArray()))
                            throw new RuntimeException("cannot compute calibration");
                        final boolean saved = saveCalibration(location, collector.toGzipBytes());
                        SelrolixSdk.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (saved)
                                    progressCallback.onCompleted();
                                else
                                    progressCallback.onError(new SelroLixError(11));
                            }
                        });
                    } catch (Exception e) {
                        // A failed computation or any other exception ends in the same error 11 as
                        // a failed save.
                        SelrolixSdk.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                progressCallback.onError(new SelroLixError(11));
                            }
                        });
                    }
                }
            }
        });
    }
}
