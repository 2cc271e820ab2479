package com.selrolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calibration as an app runs it, up to the activation check; its completion from behind the check; its rules. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationJobsTest {
    static final float[] TUMBLING = {0.7f, 0.5f, 3.0f};
    SensorFeed feed;
    CalibrationManager calibration;
    MapperJobsTest.Progress progress = new MapperJobsTest.Progress();

    @Before
    public void setUp() throws Exception {
        feed = new SensorFeed(RuntimeEnvironment.getApplication());
        TestSdk.init();
        calibration = SelroLix.getCalibrationManager();
    }

    @After
    public void tearDown() {
        SelroLix.releaseAll();
    }

    File[] calibrationFiles() {
        return new File(SelrolixSdk.dataDir).listFiles(new CalibrationFileFilter(calibration));
    }

    /** The callback LocationCalibrator.onLocation hands to the activation check, given the check's success. */
    void completeBehindActivation(Location location) throws Exception {
        Constructor<?> callback = Class.forName("com.selrolix.LocationCalibrator$1").getDeclaredConstructors()[0];
        callback.setAccessible(true);
        ((RequestQueue.RequestCallback) callback.newInstance(calibration, location)).onResult(85, null);
        SensorFeed.await(progress.done);
    }

    @Test
    public void beginCalibrationNeedsAMagnetometer() throws Exception {
        SelroLix.releaseAll();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        TestSdk.init();
        try {
            SelroLix.getCalibrationManager().beginCalibration(CalibrationManager.CALIBRATION_TYPE_FULL, progress);
            fail("no magnetometer");
        } catch (NotAllowedException expected) {
        }
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
    }

    @Test
    public void fastCalibrationFollowsCoverageUpToActivation() throws Exception {
        calibration.beginCalibration(CalibrationManager.CALIBRATION_TYPE_FAST, progress);
        feed.start();
        feed.run(20000, TUMBLING);
        int last = progress.progress.get(progress.progress.size() - 1);
        assertEquals((int) (calibration.coverage.count / 576.0 * 100), last); // a fast calibration needs 25 %
        assertTrue(last >= 25);
        calibration.endCalibration();
        SensorFeed.await(progress.done);
        assertEquals(SelroLixError.ACTIVATION_REQUIRED, progress.error.getCode());
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
    }

    @Test
    public void cancelCalibrationStopsIt() throws Exception {
        calibration.beginCalibration(CalibrationManager.CALIBRATION_TYPE_FULL, progress);
        feed.start();
        feed.run(5000, TUMBLING);
        int reported = progress.progress.size();
        calibration.cancelCalibration();
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
        feed.run(5000, TUMBLING);
        assertEquals(reported, progress.progress.size());
        try {
            calibration.endCalibration();
            fail("cancelled");
        } catch (CalibrationNotStartedException expected) {
        }
    }

    @Test
    public void completionStoresTheCalibrationAndSynchronizeUploadsIt() throws Exception {
        SelroLix.setConfigurationParameter(930455694, "true"); // keep calibrations and upload them
        calibration.beginCalibration(CalibrationManager.CALIBRATION_TYPE_FAST, progress);
        feed.start();
        feed.run(2000, SensorFeed.STILL);
        Location here = new Location("network");
        here.setLatitude(41.9);
        here.setLongitude(12.5);
        completeBehindActivation(here);
        assertEquals(1, progress.completed);
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
        File[] stored = calibrationFiles();
        assertEquals(1, stored.length);
        try (DataInputStream in = new DataInputStream(new FileInputStream(stored[0]))) {
            assertEquals(CalibrationManager.CALIBRATION_TYPE_FAST, in.readByte());
            assertTrue(stored[0].getName().equals("calib-" + in.readLong() + ".bin"));
            assertArrayEquals(new double[] {41.9, 12.5}, new double[] {in.readDouble(), in.readDouble()}, 0);
            assertEquals(in.readInt(), in.available());
        }

        MapperJobsTest.Progress sync = MapperJobsTest.synchronize(SelroLix.getMapper());
        assertEquals(1, sync.completed);
        assertEquals(0, calibrationFiles().length);
    }

    // the rules

    @Test
    public void completionWithTooFewSamplesFails() throws Exception {
        SelroLix.setConfigurationParameter(930455694, "true");
        calibration.beginCalibration(CalibrationManager.CALIBRATION_TYPE_FULL, progress);
        feed.start();
        feed.run(200, SensorFeed.STILL);
        completeBehindActivation(null);
        assertEquals(SelroLixError.CALIBRATION_FAILURE, progress.error.getCode());
        assertEquals(0, calibrationFiles().length);
    }

    @Test
    public void aYawTurnCoversOneRingOfCells() throws Exception {
        calibration.beginCalibration(CalibrationManager.CALIBRATION_TYPE_FULL, progress);
        feed.start();
        feed.run(4100, new float[] {0, 0, (float) (Math.PI / 2)});
        assertEquals(24, calibration.coverage.count);
        for (int sector = 0; sector < 24; sector++) {
            assertTrue(calibration.coverage.cells[sector * 24 + 7]); // (1,1,1) lies 54.7 degrees off the vertical
        }
        assertEquals(List.of(1, 2, 3, 4), progress.progress);

        calibration.endCalibration(); // a full calibration needs 60 % of the cells
        SensorFeed.await(progress.done);
        assertEquals(SelroLixError.INSUFFICIENT_CALIBRATION, progress.error.getCode());
        assertEquals(SelrolixSdk.State.CALIBRATING, SelrolixSdk.state);
    }

    @Test
    public void staticCalibrationCountsDownThirtySecondsThenEnds() throws Exception {
        calibration.beginCalibration(CalibrationManager.CALIBRATION_TYPE_STATIC, progress);
        feed.start();
        feed.run(29100, SensorFeed.STILL);
        List<Integer> countdown = new ArrayList<>();
        for (int i = 29; i > 0; i--) {
            countdown.add(i);
        }
        assertEquals(countdown, progress.progress);
        feed.run(1000, SensorFeed.STILL);
        SensorFeed.await(progress.done);
        assertEquals(SelroLixError.ACTIVATION_REQUIRED, progress.error.getCode());
    }

    @Test
    public void uploadWithoutASyncStateSendsEveryStoredCalibration() throws Exception {
        SelroLix.setConfigurationParameter(930455694, "true");
        calibration.type = CalibrationManager.CALIBRATION_TYPE_FAST;
        calibration.saveCalibration(null, new byte[] {1, 2, 3});
        Thread.sleep(2); // the files are named by the millisecond
        calibration.saveCalibration(null, new byte[] {4, 5, 6});
        assertEquals(2, calibrationFiles().length);
        CountDownLatch done = new CountDownLatch(1);
        SelrolixSdk.session.enqueue(true, (code, data) -> {
            calibration.uploadStoredCalibrations(null);
            done.countDown();
        });
        SensorFeed.await(done);
        assertEquals(0, calibrationFiles().length);
    }
}
