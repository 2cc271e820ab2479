package com.selrolix;

import android.content.Context;

import java.util.ArrayList;

/**
 * Class that represents an indoor location manager.
 */

public class IndoorLocalizer {

    /**
     * Listen for location updates
     */
    public interface Listener {

        /**
         * Called in case of a location update
         * @param newPosition the new user location
         */
        void onLocationUpdate(IndoorLocation newPosition);

        /**
         * Called in case when user change his current floor.
         * To avoid floor change implement this method in the following way:
         * @example
         * <pre>
         * public boolean onFloorChanged(Floor newFloor) {
         *   return false;
         * }
         * </pre>
         * @param newFloor the new floor in which the user is
         * @return true if IndoorLocalizer needs to perform floor change
         */
        boolean onFloorChanged(Floor newFloor);

        /**
         * Called in case of a location error
         * @param error the last error
         */
        void onLocationError(SelroLixError error);

        /**
         * Called while the initial calibration is in progress.
         * @param percentageDone the percentage of calibration already done
         */
        void onRegistrationUpdate(int percentageDone);

        /**
         * Called when the initial calibration has completed
         */
        void onRegistrationComplete();

		/**
         * Called when there are new orientation values
         * @param attitude the new attitude
         */
        @SuppressWarnings("unused")
        void onAttitudeUpdate(Attitude attitude);
    }

    /* ========================= Global access ============================== */
    static int mode;

    /* ====================== Attributes ================================ */
        float[] knownAttitude;

    byte destinationFloor;
        float destinationX;
        float destinationY;
        double knownLatitude;
        double knownLongitude;
        boolean hasKnownLocation;
        boolean hasKnownPosition;
    byte attitudeTicks;
        /**
         * Only the value 1 counts as running for isRunning, so forwarded callbacks that arrive
         * while the state is 0 or 2 are dropped.
         */
        byte localizationState = 2;  // 0 -> ready to run, 1 -> running, 2 -> idle

    private Context context = null;
    /**
     * The registered listeners
     */
    ArrayList<Listener> listeners = new ArrayList<>();

    Building building = null;
    String selectedId = "";

    Listener defaultListener;

    /* =================== Initialization and setup ====================== */
    
    IndoorLocalizer(Context context) {
        this.context = context;
                defaultListener = new ForwardingListener();
                hasDestination = false;
                hasKnownPosition = hasKnownLocation = false;
                directions = null;
                route = null;
                attitudeUpdateRate = 0;
                knownAttitude = null;
                // mode is static, so building any IndoorLocalizer resets it for every instance.
                // Mode 0 makes registerListener require a selected building.
                IndoorLocalizer.mode = 0x00;

				this.building = null;
    }

    /* ======================= Helper functions ============================== */
    private synchronized ArrayList<Listener> getListeners() {
        // Returns a snapshot so callers can iterate while listeners register or unregister, which
        // would otherwise throw ConcurrentModificationException. It is synchronized like the
        // methods that change the list.
        return (ArrayList<Listener>) listeners.clone();
    }

    /**
     * Fans core events out to the registered listeners on the main thread. Most checks of
     * isRunning happen inside the posted Runnable, so events still queued after localization stops
     * are dropped.
     */
    final class ForwardingListener implements Listener {
        @Override
        public final void onAttitudeUpdate(Attitude attitude) {
            SelrolixSdk.runOnMainThread(new Runnable() { @Override public final void run() {
                if (getOuter().isRunning()) {
                    for (Listener listener : getOuter().getListeners()) {
                        listener.onAttitudeUpdate(attitude);
                    }
                }
            }});
        }

    	/**
        * Forwards the floor change to the listeners on the main thread; the floor
        * is selected only if all of them accept it.
        * @param floor the new floor
        * @return always true
        */
        @Override
        public final boolean onFloorChanged(Floor floor) {
            // The decision is made later on the main thread, so the return value cannot carry the
            // listeners' answer.
            SelrolixSdk.runOnMainThread(new Runnable() { @Override public final void run() {
                if (getOuter().isRunning()) {
                    boolean result = true;
                    for (Listener listener : getOuter().getListeners()) {
                        // &= does not short-circuit, so every listener is called even after one
                        // has refused. A single refusal blocks the switch.
                        result &= listener.onFloorChanged(floor);
                    }
                    if (result) getOuter().selectFloor(floor.getId(), null);
                }
            }});
            return true;
        }

        @Override
        public final void onLocationError(final SelroLixError error) {
            // An error is delivered at most once per session: it is ignored when idle or when no
            // listener is registered.
            if (localizationState != 2 && !listeners.isEmpty()) {
                // A failure before the run began goes back to idle, so the next first
                // registerListener starts localization again.
                if (localizationState == 0) localizationState = 2;

                // Dropping the building makes registerListener in mode 0 throw
                // BuildingNotSelectedException until a building is set again.
                if (error.getCode() == SelroLixError.CONNECTION_ERROR && !SelroLix.isOffline()) building = null;

                // Copy before removing, because the listeners must still get the error after they
                // are unregistered. Delivery below therefore does not check isRunning.
                final ArrayList<Listener> copy = getListeners();
                removeAllListeners();
                SelrolixSdk.state = SelrolixSdk.State.IDLE;
                SelrolixSdk.runOnMainThread(new Runnable() { @Override public final void run() {
                    for (Listener listener : copy) {
                        listener.onLocationError(error);
                    }
                }});
            }
        }

        @Override
        public final void onLocationUpdate(final IndoorLocation location) {
            // Runs on the calling thread. getLatitude computes coordinates from the floor, so
            // location.getFloor() must be non-null here.
            LocationReporter.getInstance().report(location.getLatitude(), location.getLongitude());
            SelrolixSdk.runOnMainThread(new Runnable() { @Override public final void run() {
                if (getOuter().isRunning()) {
                    for (Listener listener : getOuter().getListeners()) {
                        listener.onLocationUpdate(location);
                    }
                    // Updated only while running, and only after every listener has seen the
                    // location.
                    lastLocation = location;
                }
            }});
        }

        @Override
        public final void onRegistrationComplete() {
            // This locks the ForwardingListener, not the IndoorLocalizer, so it is not ordered
            // with the localizer's synchronized setters.
            synchronized (this) {
                resetDestination();
            }
            SelrolixSdk.runOnMainThread(new Runnable() { @Override public final void run() {
                if (getOuter().isRunning()) {
                    for (Listener listener : getOuter().getListeners()) {
                        listener.onRegistrationComplete();
                    }
                }
            }});
        }

        @Override
        public final void onRegistrationUpdate(int update) {
            SelrolixSdk.runOnMainThread(new Runnable() { @Override public final void run() {
                if (getOuter().isRunning()) {
                    for (Listener listener : getOuter().getListeners()) {
                        listener.onRegistrationUpdate(update);
                    }
                }
            }});
        }

        final IndoorLocalizer getOuter() { return IndoorLocalizer.this; }
    }

    /* ------------------------ callbacks ----------------------------- */

    void onKnownPositionSet() {}
    void startLocalization() {}
    void onKnownLocationSet() {}
    void onKnownAttitudeSet() {}
    void resetDestination() {}
    void stopLocalization() {}

    /* ------------------ getters and setters ---------------------- */

    byte[] destinationKey;
    final boolean isRunning() {
        return localizationState == 0x01;
    }

    /**
     * Localization session as Id. ONLINE MODE ONLY!
     * Throws NotAllowedException when used in the offline mode or when
     * sessions are not allowed, and AcquisitionNotBeganException before the
     * acquisition has begun.
     * @return always 0
     */
    @SuppressWarnings("unused")
    public int getSessionId() {
        // A negative startTime means sensor acquisition has not begun.
        if (SelrolixSdk.sensorLogger.startTime >= 0) {
            // Sessions need bit 0x01 of the remote service flags and online mode.
            if (SelroLix.isOffline() || (SelrolixSdk.getRemoteService().flags & 0x01) == 0) throw new NotAllowedException();
            else {
                SelrolixSdk.getRemoteService();
                return 0;
            }
        } else {
            throw new AcquisitionNotBeganException();
        }
    }

    /**
     * Localization timestamp reference.
     * Throws AcquisitionNotBeganException before the acquisition has begun.
     * @return the timestamp reference used in the log files of the localizer
     */
    @SuppressWarnings("unused")
    public int getTimestamp() {
        if (SelrolixSdk.sensorLogger.startTime >= 0) return SelrolixSdk.sensorLogger.getElapsed();
        else throw new AcquisitionNotBeganException();
    }

    /**
     * Iterates a snapshot because unregisterListener changes the list. Removing the last listener
     * stops localization.
     */
    final void removeAllListeners() {
        for (Listener listener : getListeners()) {
            unregisterListener(listener);
        }
    }

    /**
     * Adds an indoor localization listener
     * @param listener the listener to add
     */
    public synchronized void registerListener(Listener listener) {
        // && binds tighter than ||. Mode 0 needs a building and, when online, a connected session.
        // This check runs even for a null or already registered listener.
        if (mode == 0x00 && (building == null || !SelroLix.isOffline() && !SelrolixSdk.session.isConnected())) throw new BuildingNotSelectedException();
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            // Only the first listener added while idle starts a session. Later listeners join the
            // session already started.
            if (listeners.size() == 1 && localizationState == 0x02) {
                SelrolixSdk.changeState(SelrolixSdk.Mode.INDOOR);
                SelrolixSdk.sensorLogger.setLogPath(EventType.INDOOR_LOCALIZATION, true);
                localizationState = 0x00;
                attitudeTicks = 0;
                lastLocation = null;
                directions = null;
                route = null;
                startLocalization();
                UsageLogger.getInstance().logEvent((byte) 0x02);
            }
        }
    }

    /**
     * Initializes indoor localization in a specific building
     * @param id the building to localize in
     * @param progressListener not used
     */
    public void selectBuilding(String id, ProgressCallback progressListener) {
        SelrolixSdk.validateHexKey(id);
        // Lowercased after validation. Floor ids are later compared with equals against this form.
        id = id.toLowerCase();
        // The building cannot change while running. Otherwise it is cleared, and registerListener
        // in mode 0 throws until a building is set again.
        if (isRunning()) throw new LocalizationRunningException();
        selectedId = id;
        building = null;
    }

    /**
     * Initializes indoor localization in a specific floor.
     * @param id the floor to localize in
     * @param progressListener not used
     */
    public void selectFloor(String id, ProgressCallback progressListener) {
        SelrolixSdk.validateHexKey(id);
        id = id.toLowerCase();
        // While running, only a floor of the current building is accepted. A null building while
        // running also throws.
        if (isRunning()) {
        	Floor floor = null;
        	if (building != null) for (Floor iFlr : building.getFloors()) {
        		if (iFlr.getId().equals(id)) {
        			floor = iFlr;
					break;
				}
			}
            if (floor == null) throw new LocalizationRunningException();
        }
        // A floor switch during a run keeps the building; only a selection made while stopped
        // clears it.
        if (!isRunning()) building = null;
        selectedId = id;
    }

    /**
     * Sets the attitude update rate in ms, clamped to [150, 1000]
     * @param value the update rate in ms
     */
    public void setAttitudeUpdateRate(int value) {
        // For example, 50 becomes 150, 2000 becomes 1000, and 400 stays 400.
        attitudeUpdateRate = value <= 150 ? 150 : value >= 1000 ? 1000 : value;
    }

    /**
     * Clears the current destination and guidance state.
     */
    public synchronized void cancelDestination() {
        hasDestination = false;
        attitudeTicks = 0;
        lastLocation = null;
        directions = null;
        route = null;
        // Cleared with the rest, so a later destination starts with destinationSent false.
        destinationSent = false;
    }

    /**
     * Used to set the destination for the guidance in navigation mode.
     * @param floor destination floor id
     * @param x destination floor x coordinate
     * @param y destination floor y coordinate
     */
    public synchronized void setDestination(byte floor, float x, float y) {
        setDestination(floor, x, y, null);
    }

    /**
     * Used to set the destination for the guidance in navigation mode.
     * @param floor destination floor id
     * @param x destination floor x coordinate
     * @param y destination floor y coordinate
     * @param extraRef additional information used to optimize the routing
     */
    public synchronized void setDestination(byte floor, float x, float y, byte[] extraRef) {
        hasDestination = true;
        destinationFloor = floor;
        destinationX = x;
        destinationY = y;
        // An empty array is treated as no key. A non-empty one is kept by reference, so later
        // changes by the caller are visible.
        destinationKey = (extraRef == null || extraRef.length <= 0) ? null : extraRef;
        directions = null;
        route = null;
        // Called after the fields are set, so it sees the new destination.
        resetDestination();
    }

    /**
     * Used to force the knownAttitude in navigation mode.
     * @param attitude attitude information [q0, q1, q2, q3]
     */
    public synchronized void setKnownAttitude(float[] attitude) {
        // A non-null attitude needs at least 4 elements. Its quaternion norm decides whether it is
        // kept.
        float norm = attitude != null ? (float) Math.sqrt(Math.pow(attitude[0], 2) + Math.pow(attitude[1], 2) + Math.pow(attitude[2], 2) + Math.pow(attitude[3], 2)) : 0.0F;
        // A norm below 0.5 rounds to 0 and clears the attitude. For example, 0.4 clears it and 0.6
        // keeps it.
        knownAttitude = Math.round(norm) <= 0 ? null : attitude;
        onKnownAttitudeSet();
    }

    /**
     * Used to redefine the knownLocation of the device for navigation mode.
     * @param newLatitude the location latitude
     * @param newLongitude the location longitude
     */
    public synchronized void setKnownLocation(double newLatitude, double newLongitude) {
        // Checked before any field is written, so a rejected pair leaves the previous known
        // location unchanged.
        SelrolixSdk.checkCoordinates(newLatitude, newLongitude);
        hasKnownLocation = true;
        knownLatitude = newLatitude; knownLongitude = newLongitude;
        onKnownLocationSet();
    }

    /**
     * Used to force the knownPosition in navigation mode.
     * @param newX the position x coordinate
     * @param newY the position y coordinate
     */
    public synchronized void setKnownPosition(float newX, float newY) {
        hasKnownPosition = true;
        knownX = newX; knownY = newY;
        onKnownPositionSet();
    }

    /**
     * Stops indoor localization listener
     * @param listener the listener to stop
     */
    public synchronized void unregisterListener(Listener listener) {
        if (listeners != null && !listeners.isEmpty()) {
            // Localization stops only when the sole remaining listener is the one being removed.
            // Removing an unknown listener changes nothing.
            if (listeners.size() == 0x01 && listeners.contains(listener)) {
                SelrolixSdk.releaseState(SelrolixSdk.Mode.INDOOR);
                stopLocalization();
                UsageLogger.getInstance().logEvent((byte) 0x03);
            }
            listeners.remove(listener);
        }
    }    

    /* ------------- internal compound data --------------- */
    IndoorLocation lastLocation;
    boolean destinationSent;
    IndoorDirections directions;
    Route route;
    boolean floorChanged;
    int floorNumber;
    boolean hasDestination;
    int attitudeUpdateRate;
    float knownX;
    float knownY;
}
