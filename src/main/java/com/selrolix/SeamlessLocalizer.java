package com.selrolix;

import android.content.Context;

import java.util.ArrayList;

/**
 * Class that runs indoor and outdoor localization together.
 */
public class SeamlessLocalizer {

    /**
     * Listen for the updates of both the indoor and the outdoor localization
     */
    public interface Listener extends IndoorLocalizer.Listener, OutdoorLocalizer.Listener {
    }

    private Context context;
    ArrayList<Listener> listeners = new ArrayList<>();
    byte state = 2;  // 0 -> start pending, 1 -> running, 2 -> stopped
    IndoorLocalizer indoorTask;
    OutdoorLocalizer outdoorTask;

    /** Receives the events of both tasks and forwards them to the listeners */
    final Listener locationListener = new ForwardingListener();
    final IndoorLocalizer.Listener indoorListener = locationListener;
    final OutdoorLocalizer.Listener outdoorListener = locationListener;

    SeamlessLocalizer(Context context) {
        this.context = context;
    }

    private synchronized ArrayList<Listener> copyListeners() {
        return (ArrayList<Listener>) listeners.clone();
    }

    final class ForwardingListener implements Listener {
        @Override
        public final void onLocationUpdate(IndoorLocation location) {
            for (Listener listener : copyListeners()) {
                listener.onLocationUpdate(location);
            }
        }

        @Override
        public final void onLocationUpdate(OutdoorLocation location) {
            for (Listener listener : copyListeners()) {
                listener.onLocationUpdate(location);
            }
        }

        @Override
        public final boolean onFloorChanged(Floor floor) {
            boolean result = true;
            for (Listener listener : copyListeners()) {
                result &= listener.onFloorChanged(floor);
            }
            return result;
        }

        @Override
        public final void onMessage(int type, int code, String message) {
            for (Listener listener : copyListeners()) {
                listener.onMessage(type, code, message);
            }
        }

        @Override
        public final void onRegistrationUpdate(int percentageDone) {
            for (Listener listener : copyListeners()) {
                listener.onRegistrationUpdate(percentageDone);
            }
        }

        @Override
        public final void onRegistrationComplete() {
            for (Listener listener : copyListeners()) {
                listener.onRegistrationComplete();
            }
        }

        @Override
        public final void onAttitudeUpdate(Attitude attitude) {
            for (Listener listener : copyListeners()) {
                listener.onAttitudeUpdate(attitude);
            }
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

    final boolean isLocalizing() {
        return state == 1;
    }

    void start() {}
    void stop() {}

    final void startTasks() {
        indoorTask.registerListener(indoorListener);
        outdoorTask.registerListener(outdoorListener);
    }

    final void stopTasks() {
        indoorTask.unregisterListener(indoorListener);
        outdoorTask.unregisterListener(outdoorListener);
    }

    final void releaseTasks() {
        indoorTask.removeAllListeners();
        outdoorTask.unregisterAll();
    }

    final void removeAllListeners() {
        for (Listener listener : copyListeners()) {
            unregisterListener(listener);
        }
    }

    final void release() {
        removeAllListeners();
    }

    /**
     * Adds a listener; the first one starts indoor and outdoor localization
     * @param listener the listener to add
     */
    public synchronized void registerListener(Listener listener) {
        if (IndoorLocalizer.mode == 0x00 && indoorTask.building == null) throw new BuildingNotSelectedException();
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            if (listeners.size() == 1 && state == 2) {
                state = 0;
                start();
            }
        }
    }

    /**
     * Initializes the indoor localization in a specific building
     * @param id the building to localize in
     * @param progressListener the listener of the building's map download
     */
    public void selectBuilding(String id, ProgressCallback progressListener) {
        indoorTask.selectBuilding(id, progressListener);
    }

    /**
     * Removes a listener; removing the last one stops the localization
     * @param listener the listener to remove
     */
    public synchronized void unregisterListener(Listener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            stop();
        }
    }
}
