/*
 * Runs outdoor positioning on the native core. After activation and checks it starts native
 * outdoor localization and registers a shared sensor-data writer for sensor data and stored
 * locations. Results and errors go out through the forwarder. onStart and onStop hand off through
 * this object's monitor and the status field: 0 before start, 1 while running and 2 after
 * teardown. At start the core is seeded with a known position or, failing that, the storage's last
 * location.
 */
package com.selrolix;

import android.content.Context;
import android.location.Location;

class OutdoorLocalizerImpl extends OutdoorLocalizer {

    /**
     * Passed to the native bridge; only its errors are forwarded, and completion and progress are
     * ignored.
     */
    private ProgressCallback errorCallback;
    SensorDataWriter locationSink;
    LocalizationState.StateCallback errorHandler;
    /**
     * Records whether the building listener was added at start, so onStop removes only what was
     * added.
     */
    boolean usesNmea;
    OutdoorListenerBridge nativeAdapter;

    OutdoorLocalizerImpl(Context context) {
        super(context);
        final OutdoorLocalizerImpl self = this;
        this.errorCallback = new ProgressCallback() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(SelroLixError error) {
                self.forwarder.onLocationError(error);
            }

            @Override
            public void onProgress(int progress) {
            }
        };
        locationSink = SensorDataWriter.getInstance();
        errorHandler = new LocalizationState.StateCallback() {
            @Override
            public void onError(SelroLixError error) {
                self.forwarder.onLocationError(error);
            }

            @Override
            public boolean isActive() {
                return self.isActive();
            }
        };
        usesNmea = false;
        nativeAdapter = new OutdoorListenerBridge(forwarder, errorCallback);
    }

    /**
     * Follows the same sequence as the indoor start, but early failures wake a single waiter with
     * notify. No failure path changes status, so onStop skips teardown afterward.
     */
    @Override
    void onStart() {
        final OutdoorLocalizerImpl self = this;
        SelroLix.ensureActivated(new RequestQueue.RequestCallback() {
            @Override
            public void onResult(int code, Object error) {
                if (error != null) {
                    self.forwarder.onLocationError((SelroLixError) error);
                    synchronized (self) {
                        self.notify();
                    }
                    return;
                }
                final SensorPositioner remote = SelrolixSdk.getRemoteService();
                SensorPositioner.ScanResult scan = remote.measureWithMode(mode);
                if (scan.error != null) {
                    self.forwarder.onLocationError(scan.error);
                    synchronized (self) {
                        self.notify();
                    }
                    return;
                }
                int checkResult = SelroLixCore.jniCheckCalibration();
                if (checkResult > 0) {
                    SelrolixSdk.getCalibrationManager();
                    self.forwarder.onLocationError(CalibrationManager.errorForCode(checkResult));
                    synchronized (self) {
                        self.notify();
                    }
                    return;
                }
                synchronized (self) {
                    // Native parameter 6 is set to 1 before the outdoor run starts.
                    SelroLixCore.jniSetParameter((short) 6, 1);
                    try {
                        SelroLixCore.jniStartOutdoorLocalization(self.nativeAdapter);
                    } catch (Exception e) {
                        self.forwarder.onLocationError(new SelroLixError(SelroLixError.CORE_ERROR, "jniStartOutdoorLocalization: " + e.getMessage()));
                        self.notifyAll();
                        return;
                    }
                    self.locationSink.setCallback(self.errorHandler);
                    self.locationSink.setState(LocalizationState.Mode.RUNNING);
                    self.locationSink.setFlag(SelrolixSdk.sensorLogger.scanner.isEnabled());
                    SelrolixSdk.sensorLogger.addListener(self.locationSink, scan.code);
                    SelrolixSdk.storage.addLocationListener(self.locationSink);
                    // Bit 0x200 of the scan code decides whether the writer also gets building
                    // data. For example, a code of 0x201 adds the listener and 0x001 does not.
                    self.usesNmea = (scan.code & 0x200) != 0;
                    if (self.usesNmea)
                        SelrolixSdk.storage.addBuildingListener(self.locationSink);
                    self.status = 1;
                    // The bridge is marked active only after every listener is registered, and
                    // onStop marks it inactive before removing them.
                    self.nativeAdapter.active = true;
                    self.notify();
                    self.onKnownPositionSet();
                }
                // The remote session is opened through the session queue after the run is
                // registered, and onStop closes it with stopSession.
                SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
                    @Override
                    public void onResult(int code, Object result) {
                        if (!self.isActive()) return; // stopped before the queue came to it
                        remote.startSession();
                    }
                });
            }
        });
    }

    /**
     * Waits while status is 0, then tears down only from status 1, moving to 2 first so repeated
     * stops do nothing. Exceptions during the wait or the teardown are swallowed.
     */
    @Override
    void onStop() {
        try {
            if (status == 0)
                wait();
        } catch (Exception e) {
        } finally {
            if (status == 1) {
                status = 2;
                try {
                    nativeAdapter.active = false;
                    SelrolixSdk.sensorLogger.removeListener(locationSink);
                    SelrolixSdk.storage.removeLocationListener(locationSink);
                    if (usesNmea)
                        SelrolixSdk.storage.removeBuildingListener(locationSink);
                    synchronized (SelroLix.coreListener) {
                        SelroLixCore.jniStopOutdoorLocalization();
                    }
                    ChunkTracker.getInstance().closeSession();
                    SelrolixSdk.getRemoteService().stopSession();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Holds the core listener lock throughout. An explicit known position is used once and then
     * cleared; without one, the storage's last location is written if it exists. Write failures
     * are reported as CORE_ERROR instead of being thrown.
     */
    @Override
    final void onKnownPositionSet() {
        synchronized (SelroLix.coreListener) {
            if (isActive()) {
                try {
                    if (hasKnownPosition) {
                        hasKnownPosition = false;
                        SelroLixCore.jniWriteLocation(SelrolixSdk.sensorLogger.getElapsed(), 16, knownLatitude, knownLongitude, 0.0F, 0.0F, 0.0F, 0.0F);
                    } else if (SelrolixSdk.storage != null) {
                        Location location = SelrolixSdk.storage.getLastLocation();
                        if (location != null)
                            SelroLixCore.jniWriteLocation(SelrolixSdk.sensorLogger.getElapsed(), 16, location.getLatitude(), location.getLongitude(), 0.0F, 0.0F, 0.0F, 0.0F);
                    }
                } catch (Exception e) {
                    forwarder.onLocationError(new SelroLixError(SelroLixError.CORE_ERROR, "setKnownPosition jniWriteLocation: " + e.getMessage()));
                }
            }
        }
    }

    /**
     * Takes this object's lock and then the core listener lock before resetting messages in the
     * core.
     */
    @Override
    public synchronized void resetMessages() {
        synchronized (SelroLix.coreListener) {
            SelroLixCore.jniResetMessage(0);
        }
    }
}
