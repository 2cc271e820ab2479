package com.selrolix;

import android.content.Context;

import java.util.ArrayList;

/**
 * Class that localizes indoors and outdoors, passing from one building or floor to another by itself.
 */
public class UniversalLocalizer {

    /**
     * Listen for universal location updates
     */
    public interface Listener {
        /**
         * Called in case of a location update
         * @param location the new user location
         */
        void onLocationUpdate(UniversalLocation location);

        /**
         * Called when the user enters or leaves a building or changes floor
         * @param building the building, null outside
         * @param floor the floor, null while it is not known
         */
        void onTransition(Building building, Floor floor);

        /**
         * Called when there are new orientation values
         * @param attitude the new attitude
         */
        void onAttitudeUpdate(Attitude attitude);

        /**
         * Called in case of a location error
         * @param error the last error
         */
        void onLocationError(SelroLixError error);
    }

    private Context context;
    ArrayList<Listener> listeners = new ArrayList<>();
    int state = 2;  // 0 -> start pending, 1 -> active, 2 -> stopped
    int mode;
    Building building;
    Floor floor;

    /** Forwards the events to the listeners on the main thread */
    final Listener listener = new ForwardingListener();

    UniversalLocalizer(Context context) {
        this.context = context;
    }

    private synchronized ArrayList<Listener> copyListeners() {
        return (ArrayList<Listener>) listeners.clone();
    }

    final class ForwardingListener implements Listener {
        @Override
        public final void onLocationUpdate(final UniversalLocation location) {
            SelrolixSdk.runOnMainThread(new Runnable() { @Override public final void run() {
                if (isActive()) {
                    for (Listener listener : copyListeners()) {
                        listener.onLocationUpdate(location);
                    }
                }
            }});
        }

        @Override
        public final void onTransition(final Building building, final Floor floor) {
            SelrolixSdk.runOnMainThread(new Runnable() { @Override public final void run() {
                if (isActive()) {
                    for (Listener listener : copyListeners()) {
                        listener.onTransition(building, floor);
                    }
                }
            }});
        }

        @Override
        public final void onAttitudeUpdate(final Attitude attitude) {
            SelrolixSdk.runOnMainThread(new Runnable() { @Override public final void run() {
                if (isActive()) {
                    for (Listener listener : copyListeners()) {
                        listener.onAttitudeUpdate(attitude);
                    }
                }
            }});
        }

        @Override
        public final void onLocationError(final SelroLixError error) {
            if (state != 2 && !listeners.isEmpty()) {
                if (state == 0) state = 2;
                final ArrayList<Listener> copy = copyListeners();
                removeAllListeners();
                SelrolixSdk.runOnMainThread(new Runnable() { @Override public final void run() {
                    for (Listener listener : copy) {
                        listener.onLocationError(error);
                    }
                }});
            }
        }
    }

    final boolean isActive() {
        return state == 1;
    }

    void start() {}
    void stop() {}

    final void removeAllListeners() {
        for (Listener listener : copyListeners()) {
            unregisterListener(listener);
        }
    }

    final void release() {
        removeAllListeners();
    }

    /**
     * Adds a listener; the first one starts the universal localization
     * @param listener the listener to add
     */
    public synchronized void registerListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            if (listeners.size() == 1 && state == 2) {
                state = 0;
                start();
            }
        }
    }

    /**
     * Removes a listener; removing the last one stops the universal localization
     * @param listener the listener to remove
     */
    public synchronized void unregisterListener(Listener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            stop();
        }
    }
}
