/*
 * Keeps a set of outdoor-location listeners and starts or stops localization as that set goes from
 * empty to non-empty and back. The first registration while stopped switches the SDK to outdoor
 * mode, turns on location logging and calls onStart. Removing the last listener releases that mode
 * and calls onStop. The inner forwarder receives events, posts them to the main thread and hands
 * each to a snapshot of the listeners, but only while status is 1. On an error it unregisters
 * everyone, sets the SDK to idle and then reports the error to the listeners that were registered.
 */
package com.selrolix;

import android.content.Context;
import android.location.LocationManager;

import java.util.ArrayList;

public class OutdoorLocalizer {
    static int mode;
    // 2 while stopped, 0 once started, 1 while active
    byte status;
    ArrayList<Listener> listeners;
    private LocationManager locationManager;
    private Context context;
    /**
     * Set only by setKnownPosition; together with knownLatitude and knownLongitude it holds the
     * last position the caller supplied.
     */
    boolean hasKnownPosition;
    /**
     * Created once in the constructor; it is the single receiver of events, and it relays them to
     * the registered listeners.
     */
    Listener forwarder;
    double knownLatitude;
    double knownLongitude;

    public interface Listener {
        void onLocationError(SelroLixError selroLixError);

        void onLocationUpdate(OutdoorLocation outdoorLocation);

        void onMessage(int type, int code, String message);

        void onRegistrationComplete();

        void onRegistrationUpdate(int percentageDone);
    }

    /**
     * The isActive check runs inside each posted runnable, at delivery time rather than at post
     * time, so an event queued before a stop is dropped. Each callback loops over a copy, so
     * listeners added or removed during delivery do not disturb the loop.
     */
    final class LocationForwarder implements Listener {

        @Override
        public final void onMessage(final int type, final int messageId, final String message) {
            SelrolixSdk.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (OutdoorLocalizer.this.isActive()) {
                        for (Listener listener : OutdoorLocalizer.this.copyListeners()) {
                            listener.onMessage(type, messageId, message);
                        }
                    }
                }
            });
        }

        @Override
        public final void onRegistrationComplete() {
            SelrolixSdk.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (OutdoorLocalizer.this.isActive()) {
                        for (Listener listener : OutdoorLocalizer.this.copyListeners()) {
                            listener.onRegistrationComplete();
                        }
                    }
                }
            });
        }

        @Override
        public final void onRegistrationUpdate(final int percentageDone) {
            SelrolixSdk.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (OutdoorLocalizer.this.isActive()) {
                        for (Listener listener : OutdoorLocalizer.this.copyListeners()) {
                            listener.onRegistrationUpdate(percentageDone);
                        }
                    }
                }
            });
        }

        @Override
        public final void onLocationUpdate(final OutdoorLocation outdoorLocation) {
            SelrolixSdk.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (OutdoorLocalizer.this.isActive()) {
                        for (Listener listener : OutdoorLocalizer.this.copyListeners()) {
                            listener.onLocationUpdate(outdoorLocation);
                        }
                    }
                }
            });
        }

        @Override
        public final void onLocationError(final SelroLixError selroLixError) {
            // The error is ignored when stopped or when nobody is listening; a started localizer
            // (status 0) is marked stopped here, while status 1 is left as it is.
            if (OutdoorLocalizer.this.status != 2 && !OutdoorLocalizer.this.listeners.isEmpty()) {
                if (OutdoorLocalizer.this.status == 0) {
                    OutdoorLocalizer.this.status = 2;
                }
                // The snapshot is taken before unregisterAll empties the list, so the posted
                // runnable still reaches every listener that was registered when the error
                // arrived.
                final ArrayList<Listener> copyListeners = OutdoorLocalizer.this.copyListeners();
                OutdoorLocalizer.this.unregisterAll();
                SelrolixSdk.state = SelrolixSdk.State.IDLE;
                // Unregistering and the state reset happen on the calling thread; only the
                // delivery to listeners is posted to the main thread.
                SelrolixSdk.runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        for (Listener listener : copyListeners) {
                            listener.onLocationError(selroLixError);
                        }
                    }
                });
            }
        }
    }

    /**
     * The object starts stopped (status 2) with no listeners. The context must be non-null,
     * because getSystemService is called on it.
     */
    OutdoorLocalizer(Context context) {
        this.context = context;
        this.status = 2;
        this.listeners = new ArrayList<>();
        this.forwarder = new LocationForwarder();
        this.locationManager = (LocationManager) context.getSystemService("location");
    }

    final boolean isActive() {
        return this.status == 1;
    }

    final void unregisterAll() {
        // iterate over a copy, unregisterListener removes from the list
        for (Listener listener : copyListeners()) {
            // When the list is down to one entry, this call also releases outdoor mode and calls
            // onStop.
            unregisterListener(listener);
        }
    }

    /**
     * Null and duplicate listeners are ignored. Only a first listener added while stopped (size 1
     * and status 2) starts localization; later ones just join the list.
     */
    public synchronized void registerListener(Listener listener) {
        if (!(listener == null || this.listeners.contains(listener))) {
            this.listeners.add(listener);
            if (this.listeners.size() == 1 && this.status == 2) {
                SelrolixSdk.changeState(SelrolixSdk.Mode.OUTDOOR);
                SelrolixSdk.sensorLogger.setLogPath(EventType.LOCATION, true);
                // Marks the localizer started. In the code shown here, only onLocationError moves
                // status from 0 back to 2.
                this.status = 0;
                onStart();
            }
        }
    }

    /**
     * Stopping happens only when the list holds exactly this listener, so releaseState and onStop
     * run before the final removal. An empty list or an unknown listener changes nothing, and
     * status is not touched here.
     */
    public synchronized void unregisterListener(Listener listener) {
        if (!(this.listeners == null || this.listeners.isEmpty())) {
            if (this.listeners.size() == 1 && this.listeners.contains(listener)) {
                SelrolixSdk.releaseState(SelrolixSdk.Mode.OUTDOOR);
                onStop();
            }
            this.listeners.remove(listener);
        }
    }

    public synchronized void setKnownPosition(double latitude, double longitude) {
        // The check runs before any field changes, so if it throws, the previous position and flag
        // are kept.
        SelrolixSdk.checkCoordinates(latitude, longitude);
        this.hasKnownPosition = true;
        this.knownLatitude = latitude;
        this.knownLongitude = longitude;
        onKnownPositionSet();
    }

    public synchronized void resetMessages() {
    }

    /**
     * A shallow clone taken under the same lock as register and unregister, so callers can iterate
     * it while other threads change the list.
     */
    private synchronized ArrayList<Listener> copyListeners() {
        return (ArrayList<Listener>) this.listeners.clone();
    }

    /**
     * onStart, onStop and onKnownPositionSet are empty hooks in this class and are called at
     * start, stop and after a known position is set.
     */
    void onStart() {
    }

    void onStop() {
    }

    void onKnownPositionSet() {
    }
}
