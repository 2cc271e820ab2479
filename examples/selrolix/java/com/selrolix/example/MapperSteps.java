package com.selrolix.example;

import static com.selrolix.example.SelroLixExample.error;
import static com.selrolix.example.SelroLixExample.pump;
import static com.selrolix.example.SelroLixExample.step;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.selrolix.CalibrationManager;
import com.selrolix.Mapper;
import com.selrolix.ProgressCallback;
import com.selrolix.SelroLix;
import com.selrolix.SelroLixError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.robolectric.shadows.SensorEventBuilder;

/** Map-data acquisition and upload (Mapper) and calibration; the device's motion sensors fed through Robolectric. */
final class MapperSteps {
    static final String LINES = "00000000000a0001", POINTS = "00000000000a0002", PATHS = "00000000000a0003";
    private static SensorManager sensors;
    private static long time; // the sensors' clock, ms

    static void run(Context context) throws Exception {
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        SelroLix.setAuthentication("surveyor", "secret");
        SelroLix.setConfigurationParameter(1130550431, "384"); // acquisitions also record location fixes
        Mapper mapper = SelroLix.getMapper();

        mapper.beginAcquisition(LINES, 12.4964, 41.9028);
        wake();
        walk(1000, 0);
        mapper.startMoving();
        walk(3000, 0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.9030);
        fix.setLongitude(12.4966);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        pump(50);
        mapper.addPosition(12.4966, 41.9030, 21.0, true);
        mapper.addAttitude(0f, 0f, 1f, 1f);
        File picture = new File(context.getExternalFilesDir(null), "selrolix/door.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        mapper.addPicture(picture);
        mapper.stopLineAcquisition();
        Mapper.MapData line = mapper.endAcquisition(12.4968, 41.9032);
        for (int i = 0; i < 100 && !line.isLocal(); i++) {
            pump(10); // saved in the background
        }
        step("line acquisition", describe(line) + ", location fixes " + mapper.getAcquisitionInfo().getGpsScanSamples());

        mapper.beginAcquisition(POINTS, 12.4970, 41.9034);
        wake();
        walk(2500, 0);
        Mapper.MapData point = mapper.endAcquisition();
        step("point acquisition", describe(point));
        mapper.beginAcquisition(POINTS, 12.4970, 41.9034);
        mapper.cancelAcquisition();
        step("cancelAcquisition, getCurrentUserDataCount", mapper.getCurrentUserDataCount());
        Callbacks deleted = new Callbacks("requestDelete (local point)");
        mapper.requestDelete(point, deleted);
        deleted.await();

        mapper.beginTestPath(PATHS, 12.4964, 41.9028);
        wake();
        walk(1500, 0);
        mapper.markCheckpoint(12.4965, 41.9029, (byte) 0);
        walk(1500, 0);
        mapper.markEndpoint(12.4966, 41.9030, (byte) 1);
        step("test path", describe(mapper.endTestPath("entrance to lift")));
        mapper.beginTestPath(PATHS, 12.4964, 41.9028);
        mapper.cancelTestPath();
        step("cancelTestPath, getCurrentUserDataCount", mapper.getCurrentUserDataCount());

        CalibrationManager calibration = SelroLix.getCalibrationManager();
        Callbacks fast = new Callbacks("fast calibration");
        calibration.beginCalibration(CalibrationManager.CALIBRATION_TYPE_FAST, fast);
        wake();
        walk(20000, 3f); // the device tumbles: the covered orientations make the progress
        calibration.endCalibration();
        fast.await();
        calibration.beginCalibration(CalibrationManager.CALIBRATION_TYPE_FULL, new Callbacks("full calibration"));
        calibration.cancelCalibration();
        step("full calibration, cancelCalibration", "cancelled");

        Callbacks sync = new Callbacks("requestSynchronize");
        mapper.requestSynchronize(sync);
        sync.await();
        step("getCurrentUserDataCount", mapper.getCurrentUserDataCount());
        Callbacks received = new Callbacks("requestReceive (" + LINES + ")");
        mapper.requestReceive(LINES, received);
        received.await();
        deleted = new Callbacks("requestDelete (server line)");
        mapper.requestDelete(received.maps.get(0), deleted);
        deleted.await();
        Callbacks finalized = new Callbacks("requestFinalize (" + PATHS + ")");
        mapper.requestFinalize(PATHS, finalized);
        finalized.await();
    }

    static String describe(Mapper.MapData data) {
        return new String[] {"line", "path", "point"}[data.getDataType()] + " of " + data.getPoints().length + " points, "
                + (data.isLocal() ? "local" : "id " + data.getId());
    }

    /** The sensors start with a job; the SDK drops their first half second. */
    static void wake() throws InterruptedException {
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        Thread.sleep(520);
    }

    /** The device moves for millis: accelerometer, magnetometer and gyroscope every 20 ms, turning at spin rad/s. */
    static void walk(int millis, float spin) {
        for (long end = time + millis; time < end; ) {
            time += 20;
            send(Sensor.TYPE_ACCELEROMETER, 0.1f, 0.2f, 9.81f);
            send(Sensor.TYPE_MAGNETIC_FIELD, 20f, -5f, 40f);
            send(Sensor.TYPE_GYROSCOPE, spin / 4, spin / 6, spin);
            if (time % 1000 == 0) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    static void send(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type))
                .setValues(values).setTimestamp(time * 1_000_000L).build());
    }

    /** Prints what a job reports: progress, then completion, deletion, the received maps or an error. */
    static final class Callbacks implements ProgressCallback, Mapper.DeleteCallback, Mapper.ReceiveCallback {
        final String job;
        final List<Integer> progress = new ArrayList<>();
        List<Mapper.MapData> maps;
        boolean done;

        Callbacks(String job) {
            this.job = job;
        }

        void await() throws InterruptedException {
            for (int i = 0; i < 200 && !done; i++) {
                pump(50);
            }
        }

        void end(String outcome) {
            step(job, (progress.isEmpty() ? "" : "progress " + progress + ", ") + outcome);
            done = true;
        }

        public void onProgress(int value) {
            progress.add(value);
        }

        public void onCompleted() {
            end("completed");
        }

        public void onDeleted() {
            end("deleted");
        }

        public void onReceive(Collection<Mapper.MapData> received) {
            maps = new ArrayList<>(received);
            end(maps.size() + " maps, the first a " + describe(maps.get(0)));
        }

        public void onError(SelroLixError e) {
            end("error " + error(e));
        }
    }
}
