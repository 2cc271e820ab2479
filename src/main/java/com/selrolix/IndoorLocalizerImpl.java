/*
 * Runs indoor positioning on the native core. It caches a building's map through the building
 * manager, starts and stops native indoor localization, and feeds the core known locations,
 * positions, attitudes and destinations. startLocalization and stopLocalization hand off through
 * this object's monitor and the localizationState field, which is 0 before a run, 1 once the
 * native run has started and 2 after teardown. Values set before the start are held in superclass
 * flags and written to the core when the run begins. A timer task reads the attitude from the core
 * and, while a destination is active, periodically refreshes guidance.
 */
package com.selrolix;

import android.content.Context;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

class IndoorLocalizerImpl extends IndoorLocalizer {

    /**
     * Floor level given to the core at start and on floor switches; it is set to
     * SelroLixCore.ANY_FLOOR when the selected floor is not in the cache.
     */
    int currentFloorLevel;
    /**
     * Shared sensor-data writer that is registered with the sensor logger for the length of a run.
     */
    SensorDataWriter locationSource;

    private Timer attitudeTimer;
    /**
     * Lets the sensor-data writer send errors to the default listener and ask whether this
     * localizer is still running.
     */
    LocalizationState.StateCallback errorHandler;

    IndoorLocalizerImpl(Context context) {
        super(context);
        attitudeTimer = null;
        locationSource = SensorDataWriter.getInstance();
        final IndoorLocalizerImpl self = this;
        errorHandler = new LocalizationState.StateCallback() {
            @Override
            public void onError(SelroLixError error) {
                self.defaultListener.onLocationError(error);
            }

            @Override
            public boolean isActive() {
                return self.isRunning();
            }
        };
        this.jniListener = new IndoorEventHandler(this);
    }

    /**
     * Event handler handed to the core when indoor localization starts.
     */
    IndoorEventHandler jniListener;

    /**
     * Asks the building manager to cache the building, then on completion looks it up in the cache
     * maps by the given id and takes the floor stored under selectedId. A running localizer only
     * switches the native floor. A stopped one adopts the building, takes the floor's level or
     * ANY_FLOOR, and loads the cached map file. Errors and progress go straight to the caller's
     * callback, which may be null.
     */
    private void requestBuilding(final String buildingId, final ProgressCallback callback) {
        final IndoorLocalizerImpl self = this;
        ProgressCallback progressCallback = new ProgressCallback() {
            @Override
            public void onCompleted() {
                CachingBuildingManager.loadNearbyBuildings(null);
                Building building = CachingBuildingManager.buildingsById.get(buildingId);
                if (building != null) {
                    try {
                        Floor floor = CachingBuildingManager.floorsById.get(selectedId);
                        if (self.isRunning()) {
                            SelroLixCore.jniSwitchFloor(floor.getLevel());
                            currentFloorLevel = floor.getLevel();
                        } else {
                            self.building = building;
                            if (floor != null)
                                currentFloorLevel = floor.getLevel();
                            else
                                currentFloorLevel = SelroLixCore.ANY_FLOOR;
                            SelroLixCore.jniSetMap(CachingBuildingManager.getCacheFilePath(building.getId()));
                        }

                        if (callback != null)
                            callback.onCompleted();
                    } catch (Exception e) {
                        // Any exception from the floor switch or the map load drops the adopted
                        // building and reports FLOOR_NOT_AVAILABLE instead of completion.
                        self.building = null;
                        if (callback != null)
                            callback.onError(new SelroLixError(SelroLixError.FLOOR_NOT_AVAILABLE));
                    }
                } else if (callback != null) {
                    // A building that is still missing from the cache after the request is
                    // reported the same way.
                    callback.onError(new SelroLixError(SelroLixError.FLOOR_NOT_AVAILABLE));
                }
            }

            @Override
            public void onError(SelroLixError error) {
                if (callback != null)
                    callback.onError(error);
            }

            @Override
            public void onProgress(int progress) {
                if (callback != null)
                    callback.onProgress(progress);
            }
        };
        SelroLix.getBuildingManager().requestSaveOnCache(Arrays.asList(buildingId), progressCallback);
    }

    /**
     * Runs once the SDK is activated. A failure at activation, the remote measurement, the
     * calibration check or the native start reports the error and wakes any thread waiting in
     * stopLocalization. None of these paths sets localizationState to 1, so that thread then skips
     * teardown.
     */
    @Override
    void startLocalization() {
        final IndoorLocalizerImpl self = this;
        SelroLix.ensureActivated(new RequestQueue.RequestCallback() {
            @Override
            public void onResult(int code, Object error) {
                if (error != null) {
                    self.defaultListener.onLocationError((SelroLixError) error);
                    synchronized (self) {
                        self.notifyAll();
                    }
                    return;
                }
                final SensorPositioner remote = SelrolixSdk.getRemoteService();
                SensorPositioner.ScanResult scan = remote.measure(mode);
                if (scan.error != null) {
                    self.defaultListener.onLocationError(scan.error);
                    synchronized (self) {
                        self.notifyAll();
                    }
                    return;
                }
                // A positive result means calibration is not usable, and CalibrationManager maps
                // that code to the error passed on.
                int checkResult = SelroLixCore.jniCheckCalibration();
                if (checkResult > 0) {
                    SelrolixSdk.getCalibrationManager();
                    self.defaultListener.onLocationError(CalibrationManager.errorForCode(checkResult));
                    synchronized (self) {
                        self.notifyAll();
                    }
                    return;
                }
                // Everything from the native start to setting localizationState happens under this
                // object's lock, so a stopping thread sees either no run or a fully registered
                // one.
                synchronized (self) {
                    floorChanged = false;
                    // The run starts on the current floor, and that level is recorded as the floor
                    // number with the floor-change flag cleared.
                    floorNumber = currentFloorLevel;
                    try {
                        SelroLixCore.jniStartIndoorLocalization(self.jniListener, currentFloorLevel);
                    } catch (Exception e) {
                        self.defaultListener.onLocationError(new SelroLixError(SelroLixError.CORE_ERROR, "jniStartIndoorLocalization: " + e.getMessage()));
                        self.notifyAll();
                        return;
                    }
                    self.locationSource.setCallback(errorHandler);
                    self.locationSource.setState(LocalizationState.Mode.RUNNING);
                    self.locationSource.setFlag(SelrolixSdk.sensorLogger.scanner.isEnabled());
                    // The scan code from the remote measurement is passed along when the writer is
                    // registered with the sensor logger.
                    SelrolixSdk.sensorLogger.addListener(self.locationSource, scan.code);
                    localizationState = 1;
                    // Pending known location, position and attitude set before the start are
                    // written only now, after localizationState has become 1.
                    self.notifyAll();
                    self.onKnownLocationSet();
                    self.onKnownPositionSet();
                    self.onKnownAttitudeSet();
                }
                // Resetting the remote flags and sending the selected id as its key go through the
                // session queue rather than being done directly.
                SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
                    @Override
                    public void onResult(int code, Object result) {
                        if (!self.isRunning()) return; // stopped before the queue came to it
                        remote.flags = 0;
                        remote.setKey(self.selectedId);
                    }
                });
            }
        });
    }


    /**
     * Waits while localizationState is still 0, so a stop issued right after a start lets the
     * start finish. Teardown happens only from state 1, which moves to 2 first so a second stop
     * does nothing. The sensor listener is removed before the native stop, then the chunk session
     * is closed and the remote service flushed; exceptions there are ignored.
     */
    @Override
    void stopLocalization() {
        try {
            if (localizationState == 0)
                wait();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localizationState == 1) {
                localizationState = 2;
                try {
                    SelrolixSdk.sensorLogger.removeListener(locationSource);
                    // The native stop holds the core listener lock, the same lock AttitudeTask
                    // holds while updating guidance.
                    synchronized (SelroLix.coreListener) {
                        SelroLixCore.jniStopIndoorLocalization();
                    }
                    ChunkTracker.getInstance().closeSession();
                    SelrolixSdk.getRemoteService().flushAndWait();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sends a pending destination once while running. If the core rejects it and there is a last
     * location, that location loses its directions. Otherwise, including a rejection with no last
     * location, the destination is reported with the "guide" tag. Either way the pending flag is
     * cleared and destinationSent is set, which cancelDestination and the guidance refresh check.
     */
    @Override
    final void resetDestination() {
        if (isRunning() && hasDestination) {
            if (!SelroLixCore.jniSetDestination(destinationFloor, destinationX, destinationY, destinationKey) && lastLocation != null) {
                lastLocation.directions = null;
            } else {
                SelrolixSdk.reportPosition(building, floorNumber, destinationFloor, destinationX, destinationY, "guide");
            }
            hasDestination = false;
            destinationSent = true;
        }
    }

    @Override
    public void cancelDestination() {
        // There is nothing to cancel unless a destination was handed to the core during a run.
        if (!isRunning() || !destinationSent)
            return;
        super.cancelDestination();
        synchronized (this) {
            SelroLixCore.jniCancelDestination();
        }
    }


    /**
     * One-shot: the flag is cleared before the write so a position is written only once, with its
     * timestamp taken from the sensor logger's elapsed clock.
     */
    @Override
    final void onKnownPositionSet() {
        if (isRunning() && hasKnownPosition) {
            hasKnownPosition = false;
            SelroLixCore.jniWritePosition(SelrolixSdk.sensorLogger.getElapsed(), 14, knownX, knownY, 0.0F);
        }
    }

    /**
     * Same one-shot pattern as onKnownPositionSet, for a latitude and longitude.
     */
    @Override
    final void onKnownLocationSet() {
        if (isRunning() && hasKnownLocation) {
            hasKnownLocation = false;
            SelroLixCore.jniWriteLocation(SelrolixSdk.sensorLogger.getElapsed(), 16, knownLatitude, knownLongitude, 0.0F, 0.0F, 0.0F, 0.0F);
        }
    }

    /**
     * The attitude array is consumed after writing, and its four elements go to the core in order.
     */
    @Override
    final void onKnownAttitudeSet() {
        if (isRunning() && knownAttitude != null) {
            SelroLixCore.jniWriteAttitude(SelrolixSdk.sensorLogger.getElapsed(), 17, knownAttitude[0], knownAttitude[1], knownAttitude[2], knownAttitude[3]);
            knownAttitude = null;
        }
    }

    /**
     * Both selection methods let the superclass record the choice, then load it through
     * requestBuilding with selectedId rather than the argument.
     */
    @Override
    public void selectBuilding(String buildingId, ProgressCallback callback) {
        super.selectBuilding(buildingId, callback);
        requestBuilding(selectedId, callback);
    }

    @Override
    public void selectFloor(String floorId, ProgressCallback callback) {
        super.selectFloor(floorId, callback);
        requestBuilding(selectedId, callback);
    }

    /**
     * Replaces any running attitude timer, and a time of zero or less leaves none running. The
     * first delay and the period both come from attitudeUpdateRate, not from time.
     */
    @Override
    public void setAttitudeUpdateRate(int time) {
        super.setAttitudeUpdateRate(time);
        if (attitudeTimer != null) {
            attitudeTimer.cancel();
            attitudeTimer = null;
        }

        if (time > 0) {
            attitudeTimer = new Timer();
            attitudeTimer.scheduleAtFixedRate(new AttitudeTask(), attitudeUpdateRate, attitudeUpdateRate);
        }
    }

    /**
     * Timer task that counts ticks to pace guidance updates and reads the attitude from the core
     * on every tick.
     */
    final class AttitudeTask extends TimerTask {
        private IndoorLocalizerImpl owner;

        AttitudeTask() {
            owner = IndoorLocalizerImpl.this;
        }

        /**
         * The counter wraps at 1000 / attitudeUpdateRate. With a rate of 250 ms it cycles 0, 1, 2,
         * 3, so the guidance branch can run only on every fourth tick.
         */
        @Override
        public void run() {
            // guidance is refreshed about once per second
            owner.attitudeTicks = (byte) ((owner.attitudeTicks + 1) % (1000 / owner.attitudeUpdateRate));
            if (owner.attitudeTicks == 0 && owner.lastLocation != null) {
                // Guidance is refreshed only when the last location has directions and a
                // destination was sent, and the location is then passed to the listener.
                if (owner.lastLocation.getDirections() != null && owner.destinationSent == true) {
                    synchronized (SelroLix.coreListener) {
                        synchronized (owner) {
                            if (owner.isRunning())
                                SelroLixCore.jniUpdateGuidance();
                        }
                    }
                    owner.defaultListener.onLocationUpdate(owner.lastLocation);
                }
            }
            // When the localizer is not running, the buffers stay zero and accuracy stays NaN, and
            // that attitude is still delivered.
            float[] q4 = new float[4];
            float[] theta = new float[1];
            float accuracy = Float.NaN;
            synchronized (owner) {
                if (owner.isRunning()) {
                    accuracy = SelroLixCore.jniReadAttitude(q4, theta);
                }
            }
            // The angle read from the core is negated before it goes into the Attitude.
            Attitude attitude = new Attitude(q4, -theta[0], accuracy);
            owner.defaultListener.onAttitudeUpdate(attitude);
        }
    }
}
