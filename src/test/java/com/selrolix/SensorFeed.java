package com.selrolix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The device's part in the Mapper and calibration tests: motion sensor events through Robolectric's SensorManager. */
final class SensorFeed {
    static final float[] STILL = {0, 0, 0};
    private final SensorManager manager;
    long time;

    /** Gives the device an accelerometer, a magnetometer and a gyroscope; SelroLix.init looks them up. */
    SensorFeed(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE}) {
            shadowOf(manager).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /** The first event starts the sensors; SensorManager2 drops what arrives in the next 500 ms (real time). */
    void start() throws InterruptedException {
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        Thread.sleep(520);
    }

    void send(int type, float... values) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(manager.getDefaultSensor(type))
                .setValues(values).setTimestamp(time * 1_000_000L).build());
    }

    /** Moves the sensors' clock on by millis: the three sensors every 20 ms, the gyroscope turning at rates (rad/s). */
    void run(int millis, float[] rates) {
        for (int end = (int) time + millis; time < end; ) {
            time += 20;
            send(Sensor.TYPE_ACCELEROMETER, 0.1f, 0.2f, 9.81f);
            send(Sensor.TYPE_MAGNETIC_FIELD, 20, -5, 40);
            send(Sensor.TYPE_GYROSCOPE, rates);
            if (time % 1000 == 0) {
                shadowOf(Looper.getMainLooper()).idle(); // the app's thread takes the progress as it comes
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the SDK's callbacks, running the main looper meanwhile. */
    static void await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 1000 && !latch.await(10, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
