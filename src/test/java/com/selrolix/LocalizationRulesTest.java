package com.selrolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selrolix.server.LocalizationServer;

/** The rules the localization jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationRulesTest {
    Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
    }

    @After
    public void tearDown() {
        SelroLix.releaseAll();
    }

    @Test
    public void sensorCheckGrantsWhatIsThereAndFailsWhatIsRequired() {
        SensorPositioner check = SelrolixSdk.getRemoteService();
        // no ARCore under Robolectric and Bluetooth off: asked for with the accelerometer, only the accelerometer runs
        assertEquals(-1, ArCoreTracker.availability);
        assertEquals(0x1, check.measure(0x881).code);
        SelrolixSdk.sensorLogger.addListener(SensorDataWriter.getInstance(), 0x801);
        assertEquals(0x1, SelrolixSdk.sensorLogger.activeMask);
        // a required source (its bit << 16) that is missing fails with its error; the code keeps the requirements
        assertEquals(34, check.measure(0x8000800).error.getCode());
        assertEquals(19, check.measure(0x800080).error.getCode());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, false);
        assertEquals(33, check.measure(0x4000400).error.getCode());
        assertEquals(0x400040, check.measure(0x400040).code);
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertEquals(20, check.measure(0x400040).error.getCode());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(10, check.measureWithMode(0x1000100).error.getCode());
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).setForceListenersToFail(true);
        assertEquals(14, check.measureWithMode(0x10001).error.getCode());
        // what the other localizers may use goes to the core's parameter 4
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(0x800080, check.measureWithMode(0x800081).code);
        assertEquals(0x80, SelroLixCore.jniGetParameter((short) 4));
    }

    @Test
    public void flushOfALostStreamReturns() throws Exception {
        final SensorPositioner stream = SelrolixSdk.getRemoteService();
        stream.flags = 0x2; // the server took the building's stream
        SelrolixSdk.session.disconnect();
        Thread stop = new Thread(stream::flushAndWait);
        stop.setDaemon(true);
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void onSession(boolean connect, final Runnable job) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        SelrolixSdk.session.enqueue(connect, (code, data) -> {
            job.run();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void theStreamCarriesTheFixAccuracyAndAFailedQueryStartsNoTracking() throws Exception {
        final SensorPositioner stream = SelrolixSdk.getRemoteService();
        final boolean[] started = {false, true};
        onSession(true, () -> started[0] = stream.startSession());
        assertTrue(started[0]);
        stream.sendLocation(45.5, 9.25, 3.5f, 1.5f, 1);
        // the server's replies are lost since an earlier tracking run: its capability query fails
        stream.flags = 0x2;
        ((Socket) field(ServerConnection.class, SelrolixSdk.session.connection, "socket")).shutdownInput();
        onSession(false, () -> started[1] = stream.startTracking());
        assertFalse(started[1]);
        Object server = field(LocalizationServer.class, null, "running");
        String streamed = "";
        for (int i = 0; i < 100 && !streamed.contains("location 45.5 9.25 3.5 1.5 1"); i++, Thread.sleep(20)) {
            synchronized (server) {
                streamed = field(LocalizationServer.class, server, "streams").toString();
            }
        }
        assertTrue(streamed, streamed.contains("location 45.5 9.25 3.5 1.5 1"));
    }

    @Test
    public void aPendingListenerKeepsWhatOthersUseAndPosesKeepTheirSource() {
        SensorManager2 sensors = SelrolixSdk.sensorLogger;
        final int[] source = {-1};
        SensorManager2.SensorListener hub = new SensorManager2.SensorListener() {
            public void onSensorData(int type, int time, float[] values) {
            }
            public void onError(SelroLixError error) {
            }
            public void onWifiScan(int time, TileInfo[] scan) {
            }
            public void onHubSensorData(int time, int pose, float[] values) {
                source[0] = pose;
            }
            public void onHubBeacons(int time, TileInfo[] beacons) {
            }
            public void onTimedEvent(int time, int type) {
            }
        };
        sensors.addListener(hub, 0x801);
        sensors.onPoseChanged(1, new float[7]);
        shadowOf(sensors.sensorThread.getLooper()).idle();
        assertEquals(1, source[0]);
        // a pending listener that asks for less gives back the accelerometer once, at release
        sensors.requestListener(SensorDataWriter.getInstance());
        sensors.addListener(SensorDataWriter.getInstance(), 0x2);
        sensors.releasePending();
        assertEquals(0x1, sensors.activeMask & 0x1);
    }

    @Test
    public void radioSamplesAreEncodedByTheCoresIndexesOrRaw() {
        LocalizationState state = new LocalizationState();
        TileInfo[] scan = {new TileInfo("aa:bb:cc:dd:ee:01", (byte) -60), new TileInfo("aa:bb:cc:dd:ee:02", (byte) -70, 1500, 20)};
        HashMap<String, Integer> indexes = new HashMap<>(Collections.singletonMap("aa:bb:cc:dd:ee:02", 0x010203));
        // indexed: the header, then the 3-byte index and the level of each emitter the core registered
        state.setState(LocalizationState.Mode.RUNNING);
        assertEquals(4, state.primaryFlags);
        assertArrayEquals(new byte[] {4, 1, 2, 3, -70}, state.encodeSamples(scan, indexes, state.primaryFlags));
        // with RTT (flag 8) the 24-bit distance and deviation follow
        state.setFlag(true);
        assertArrayEquals(new byte[] {12, 1, 2, 3, -70, 0, 5, (byte) 0xdc, 0, 0, 20}, state.encodeSamples(scan, indexes, state.primaryFlags));
        assertNull(state.encodeSamples(scan, new HashMap<String, Integer>(), 4));
        // raw (a started acquisition): the labels themselves, unmeasured values all ones
        state.startWithCallback(null);
        assertEquals(5, state.primaryFlags);
        byte[] raw = state.encodeSamples(scan, null, 13);
        assertEquals("aa:bb:cc:dd:ee:01", new String(raw, 1, 17));
        assertArrayEquals(new byte[] {-60, -1, -1, -1, -1, -1, -1}, Arrays.copyOfRange(raw, 18, 25));
        assertEquals(1 + 2 * 24, raw.length);
    }

    @Test
    public void aFloorChangeIsTakenOnlyWhenEveryListenerAgrees() throws Exception {
        LocalizationJobsTest.cacheMap();
        IndoorLocalizationTask indoor = new IndoorLocalizationTask(context, SensorDataWriter.getInstance());
        indoor.building = CachingBuildingManager.buildingsById.get(LocalizationJobsTest.HQ);
        indoor.selectedId = LocalizationJobsTest.HQ;
        final boolean[] votes = {true, false};
        for (final int i : new int[] {0, 1}) {
            indoor.registerListener(new LocalizationJobsTest.Recorder(new ArrayList<String>()) {
                @Override
                public boolean onFloorChanged(Floor floor) {
                    return votes[i];
                }
            });
        }
        indoor.jniListener.onFloorChange(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocalizationJobsTest.HQ, indoor.selectedId);
        votes[1] = true;
        indoor.jniListener.onFloorChange(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocalizationJobsTest.FIRST, indoor.selectedId);
    }

    static String samples(int type, String label, float level) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.write(label.getBytes());
        out.writeFloat(level);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void replayedRecordsReachTheirSourcesInOrder() throws Exception {
        String beacon = "f7826da64fa24e988024bc5b71e0893e00010002";
        Files.write(new File(SelrolixSdk.dataDir + "walk.log").toPath(), ("A;100;;;0.1;0.2;1.0;\nP;120;;;1013.25;0;0;\n"
                + "W;130;;;" + samples(1, "aa:bb:cc:dd:ee:ff", -55) + ";;;\nX;135;;;unknown\nB;140;;;" + samples(2, beacon, -70) + ";;;\n"
                + "S;150;;;45.4605000;9.1905000;120.000;90.000;1.500;4.000;\nN;160;;;$GPGGA,120000.00,4527.63,N\n").getBytes());
        LocalizationJobsTest.restart(context, "<SensorsLog action=\"read\" calibration=\"walk.log\" localization=\"walk.log\" delay=\"1\"/>");
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        class Sources implements SensorManager2.SensorListener, LocationListener, BaseLocationService.BuildingListener {
            public void onSensorData(int type, int time, float[] values) {
                heard.add("sensor " + type + " " + time + " " + values[0]);
            }
            public void onWifiScan(int time, TileInfo[] scan) {
                heard.add("wifi " + scan[0].getLabel() + " " + scan[0].getType());
            }
            public void onHubBeacons(int time, TileInfo[] beacons) {
                heard.add("beacon " + beacons[0].getLabel() + " " + beacons[0].getType());
            }
            public void onLocationChanged(Location fix) {
                heard.add("fix " + fix.getLatitude() + " " + fix.getLongitude() + " " + fix.getAccuracy() + " " + fix.getTime());
            }
            public void onNmeaSentence(String sentence) {
                heard.add("nmea " + sentence);
            }
            public void onError(SelroLixError error) {
            }
            public void onHubSensorData(int time, int pose, float[] values) {
            }
            public void onTimedEvent(int time, int type) {
            }
        }
        Sources sources = new Sources();
        synchronized (SelrolixSdk.sensorLogger) {
            SelrolixSdk.sensorLogger.addListener(sources, 0x1 | 0x10 | 0x40 | 0x80);
            SelrolixSdk.storage.addLocationListener(sources);
            SelrolixSdk.storage.addBuildingListener(sources);
        }
        for (int i = 0; i < 50 && heard.size() < 6; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertEquals(Arrays.asList("sensor 0 0 0.1", "sensor 4 20 1013.25", "wifi aa:bb:cc:dd:ee:ff -55", "beacon " + beacon + " -70",
                "fix 45.4605 9.1905 4.0 150", "nmea $GPGGA,120000.00,4527.63,N"), heard);
    }
}
