/*
 * A seamless localizer that feeds both its outdoor and indoor tasks from the shared
 * SensorDataWriter. start defers setup until activation reports back. It then marks the localizer
 * running, starts the tasks, and registers the writer with the sensor logger using the outdoor
 * task's location flags. On both success and failure, it wakes any thread waiting on this object.
 * stop waits while state is still 0, then tears down the tasks, the writer registration and the
 * tracking session.
 */
package com.selrolix;

import android.content.Context;

final class SensorLocalizer extends SeamlessLocalizer {

    SensorDataWriter provider = SensorDataWriter.getInstance();
    private LocalizationState.StateCallback listener;

    SensorLocalizer(Context context) {
        super(context);
        // The writer forwards errors here only while isLocalizing is true, and they go on to the
        // location listener.
        listener = new LocalizationState.StateCallback() {
            @Override
            public final void onError(SelroLixError error) {
                locationListener.onLocationError(error);
            }

            @Override
            public final boolean isActive() {
                return isLocalizing();
            }
        };

        outdoorTask = new OutdoorLocalizationTask(context, provider);
        indoorTask = new IndoorLocalizationTask(context, provider);
    }

    @Override
    /*default*/ final void start() {
        SelroLix.ensureActivated(new RequestQueue.RequestCallback() {
            @Override
            public final void onResult(int requestType, Object errorObject) {
                if (errorObject != null) {
                    // On failure, state stays at its prior value, but waiting threads are still
                    // woken below.
                    locationListener.onLocationError((SelroLixError)errorObject);
                    synchronized (SensorLocalizer.this) {
                        SensorLocalizer.this.notifyAll();
                    }
                } else {
                    SelroLix.setConfigurationParameter(-1257030654, "5000");
                    synchronized (SensorLocalizer.this) {
                        // State moves to 1 under this object's lock, the same monitor that stop
                        // waits on.
                        state = 1;
                    }

                    // The tasks start first. The writer's mode and callback are then set before
                    // addListener, so the writer is configured before it receives sensor data.
                    startTasks();
                    int locationFlags = ((OutdoorLocalizationTask)outdoorTask).locationFlags;
                    provider.setState(LocalizationState.Mode.SEAMLESS);
                    provider.setCallback(listener);
                    SelrolixSdk.sensorLogger.addListener(provider, locationFlags);
                    synchronized (SensorLocalizer.this) {
                        // notifyAll runs on both branches, so a stop waiting for start's result is
                        // released even when activation fails.
                        SensorLocalizer.this.notifyAll();
                    }
                }

            }
        });
    }

    @Override
    /*default*/ final void stop() {
        indoorTask.setAttitudeUpdateRate(0);

        try {
            // A stop issued while state is still 0 waits for start's callback to notify. State 2
            // then marks the localizer as stopped.
            if (state == 0) {
                wait();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        state = 2;
        stopTasks();
        releaseTasks();
        // The writer is unregistered after its tasks stop. It remains the shared instance for any
        // later start.
        SelrolixSdk.sensorLogger.removeListener(provider);
        ChunkTracker.getInstance().closeSession();
    }

}
