package com.selrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.selrolix.server.LocalizationServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/** The facade's own jobs, as an app uses them, against the two stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    /** ChunkTracker's defaults as a server option. */
    static final String TRACKING = "tracking-on:0:1:a:10240:20:5::60:250:10";
    private final List<Object> seen = new ArrayList<>();

    @After
    public void release() {
        SelroLix.setConnectionListener(null);
        if (SelroLix.isInitialized()) {
            SelroLix.releaseAll();
        }
    }

    private void listen() {
        SelroLix.setConnectionListener(new ConnectionListener() {
            @Override
            public void onConnectionEvent(ConnectionEvent event) {
                synchronized (seen) {
                    seen.add(event);
                }
            }
        });
    }

    private List<Object> events() {
        synchronized (seen) {
            List<Object> copy = new ArrayList<>(seen);
            seen.clear();
            return copy;
        }
    }

    /** requestAuthentication, waiting for its callback: null on success, else the error's code. */
    private static Integer authenticate(String username) throws Exception {
        final Integer[] result = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        SelroLix.requestAuthentication(username, "secret", new AuthenticationCallback() {
            @Override
            public void onSuccess() {
                result[0] = null;
                done.countDown();
            }

            @Override
            public void onError(SelroLixError error) {
                result[0] = error.getCode();
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    private static String deviceId() {
        final String[] id = {null};
        SelroLix.getDeviceID(new DeviceIDCallback() {
            @Override
            public void onDeviceInfoReady(String deviceId) {
                id[0] = deviceId;
            }

            @Override
            public void onError(SelroLixError error) {
                id[0] = "error " + error.getCode();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return id[0];
    }

    @Test
    public void initChecksItsArgumentsAndStartsAgainAfterReleaseAll() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            SelroLix.init(null, TestSdk.KEY);
            fail();
        } catch (NullContextException expected) {
        }
        try {
            SelroLix.init(context, "00112233");
            fail();
        } catch (WrongFormatException expected) {
        }
        assertFalse(SelroLix.isInitialized());
        TestSdk.init();
        assertTrue(SelroLix.isInitialized());
        assertEquals("1.0.5508", SelroLix.getVersion());
        try {
            SelroLix.init(context, TestSdk.KEY);
            fail();
        } catch (SdkAlreadyInitializedException expected) {
        }
        // Robolectric's device has no uncalibrated magnetometer; SensorManager2 looks for it at each init
        assertFalse(SelroLix.hasUncalibratedMagnetometer());
        Tracker tracker = SelroLix.getTracker();
        assertSame(tracker, SelroLix.getTracker());
        UniversalLocalizer universal = SelroLix.getUniversalLocalizer();
        assertSame(SelroLix.getCrowdsourcing(), SelroLix.getCrowdsourcing());
        SelroLix.releaseAll();
        assertFalse(SelroLix.isInitialized());
        try {
            SelroLix.getTracker();
            fail();
        } catch (SdkNotInitializedException expected) {
        }
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED));
        TestSdk.init();
        assertTrue(SelroLix.hasUncalibratedMagnetometer());
        assertNotSame(tracker, SelroLix.getTracker());
        assertNotSame(universal, SelroLix.getUniversalLocalizer()); // releaseAll released the old one
    }

    @Test
    public void deviceIdComesFromTheServerOnceAndIsKept() throws Exception {
        TestSdk.init();
        listen();
        String id = deviceId();
        assertTrue(id, id.matches("[0-9a-f]{16}"));
        assertEquals(id, SelrolixSdk.getSetting("device_id"));
        assertEquals(2, events().size()); // ESTABLISHED, CLOSED
        assertEquals(id, deviceId());
        SelroLix.releaseAll();
        TestSdk.init();
        assertEquals(id, deviceId());
        assertTrue(events().isEmpty());
    }

    @Test
    public void authenticationOnlineAndOffline() throws Exception {
        TestSdk.init();
        listen();
        assertEquals(null, authenticate("demo"));
        assertEquals(ConnectionEvent.ESTABLISHED, events().get(0));
        SelrolixSdk.checkAuthenticated();
        SelroLix.setAuthentication("", "");
        try {
            SelrolixSdk.checkAuthenticated();
            fail();
        } catch (RuntimeException expected) {
        }
        assertEquals(ConnectionEvent.CLOSED, events().get(0)); // changed credentials drop the connection
        SelroLix.setAuthentication("demo", "secret");
        SelrolixSdk.checkAuthenticated();
        SelrolixSdk.port = 1; // nothing listens there
        try {
            assertEquals(Integer.valueOf(SelroLixError.CONNECTION_ERROR), authenticate("demo"));
        } finally {
            SelroLix.releaseAll();
            TestSdk.init();
        }
    }

    @Test
    public void localConfigurationReachesItsTargetsOtherKeysNeedActivation() throws Exception {
        TestSdk.init();
        listen();
        SelroLix.setConfigurationParameter(930455694, "TRUE");
        assertFalse(SelroLix.getCalibrationManager().disabled);
        SelroLix.setConfigurationParameter(1130550431, "192");
        assertEquals(192, Mapper.featureFlags);
        SelroLix.setConfigurationParameter(1130550431, "128");
        SensorManager2 sensors = SelrolixSdk.sensorLogger;
        SelroLix.setConfigurationParameter(1370998345, "virtual");
        assertTrue(SelrolixSdk.sensorLogger instanceof CustomSensorsManager);
        assertTrue(SelrolixSdk.sensorsOverridden);
        SelroLix.setConfigurationParameter(1370998345, "");
        assertSame(sensors, SelrolixSdk.sensorLogger);
        assertFalse(SelrolixSdk.sensorsOverridden);
        SelroLix.setConfigurationParameter(1699214011, "2");
        assertEquals(2, OutdoorLocalizer.mode);
        SelroLix.setConfigurationParameter(1699214011, null);
        assertEquals(0, OutdoorLocalizer.mode);
        SelroLix.setConfigurationParameter(1921115515, "3");
        assertEquals(3, IndoorLocalizer.mode);
        SelroLix.setConfigurationParameter(1921115515, null);
        assertEquals(0, IndoorLocalizer.mode);
        assertTrue(events().isEmpty());
        // any other key goes to the native core only through activation, which the server refuses
        SelroLix.setConfigurationParameter(12345, "1");
        assertEquals(ConnectionEvent.ESTABLISHED, events().get(0));
        assertFalse(SelroLix.activated);
    }

    @Test
    public void activationIsRefusedWithActivationRequired() throws Exception {
        TestSdk.init();
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        SelroLix.ensureActivated(new RequestQueue.RequestCallback() {
            @Override
            public void onResult(int code, Object data) {
                result[0] = code;
                result[1] = data;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, result[0]);
        assertEquals(SelroLixError.ACTIVATION_REQUIRED, ((SelroLixError) result[1]).getCode());
        assertFalse(SelroLix.activated);
    }

    @Test
    public void languageIsSentWithFeatureRequests() throws Exception {
        TestSdk.init();
        SelroLix.setLanguageId("it");
        final Feature[] feature = {null};
        final CountDownLatch done = new CountDownLatch(1);
        SelroLix.getBuildingManager().requestFeatureByTag("entrance", new BuildingManager.FeatureCallback() {
            @Override
            public void onFeatureReceived(String building, String floor, Feature result) {
                feature[0] = result;
                done.countDown();
            }

            @Override
            public void onError(SelroLixError error) {
                done.countDown();
            }
        });
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Ingresso principale", feature[0].getValue("name"));
    }

    @Test
    public void connectionListenerHearsDownloads() throws Exception {
        TestSdk.init();
        listen();
        final CountDownLatch done = new CountDownLatch(1);
        new TileDownloader(new ProgressCallback() {
            @Override
            public void onCompleted() {
                done.countDown();
            }

            @Override
            public void onError(SelroLixError error) {
            }

            @Override
            public void onProgress(int percent) {
            }
        }).requestTile(17, 69565, 47173);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ESTABLISHED, DOWNLOAD_BEGIN, DOWNLOAD_END]", events().toString());
        SelroLix.releaseAll();
        assertEquals("[CLOSED]", events().toString());
    }

    @Test
    public void wifiScanRateSpacesTheScans() throws Exception {
        Context context = TestSdk.init();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(new ScanResult()));
        final int[] scans = {0};
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans[0]++;
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        SelroLix.setWiFiScanRate(-5000);
        SelrolixSdk.sensorLogger.startScanner();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scans[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(1, scans[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, scans[0]);
        SelrolixSdk.sensorLogger.stopScanner();
    }

    /** Lets the tracker's connection, opened with "idle:1", close when idle. */
    private void assertIdleClose() throws InterruptedException {
        events();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 500 && seen.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("[CLOSED]", events().toString());
    }

    private static int readyChunks() {
        return new File(SelrolixSdk.dataDir).list((dir, name) -> name.endsWith(".ready")).length;
    }

    /** Runs the tracker's uploads, once a second, until this many chunks wait for upload. */
    private static void uploadUntil(int ready) throws InterruptedException {
        for (int i = 0; i < 50 && readyChunks() != ready; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertEquals(ready, readyChunks());
    }

    @Test
    public void trackChunksStayUntilUploadedAndRecordingGoesOnWhenRoomReturns() throws Exception {
        TestSdk.init();
        deviceId();
        listen();
        ChunkTracker tracker = ChunkTracker.getInstance();
        byte[] key = SelrolixSdk.key;
        LocalizationServer.setOptions("idle:1");
        try {
            // a chunk fills a 20-byte limit; its upload, refused by the server, is tried again
            SelrolixSdk.key = new byte[16];
            tracker.parseConfig("tracking-on:0:0:a:20:0:0::60:250:10");
            assertTrue(tracker.track(45.4606, 9.1906, null, null, null));
            tracker.closeSession();
            uploadUntil(1);
            Thread.sleep(500); // the refused connection
            assertFalse(tracker.track(45.4606, 9.1906, null, null, null));
            SelrolixSdk.key = key;
            uploadUntil(0);
            // uploaded, it leaves room for a new chunk, which a failed HTTP upload keeps
            assertTrue(tracker.track(45.4606, 9.1906, null, null, null));
            tracker.parseConfig(TRACKING + ";tracking-svr:k:" + TestSdk.KEY + TestSdk.KEY + ":http%3A%2F%2F127.0.0.1%3A1");
            SelroLix.releaseAll();
            assertEquals(1, readyChunks());
            assertIdleClose();
        } finally {
            SelrolixSdk.key = key;
            LocalizationServer.setOptions(null);
            tracker.parseConfig(TRACKING);
            tracker.parseConfig("");
        }
    }

    @Test
    public void serverOptionsSwitchUsageEventsAndTrackChunks() throws Exception {
        LocalizationServer.setOptions("usage:ff;" + TRACKING + ";idle:1");
        try {
            TestSdk.init();
            listen();
            int inits = LocalizationServer.usageEvents(0);
            int chunks = LocalizationServer.trackChunks();
            assertEquals(null, authenticate("demo"));
            // a localizer reports a position; releaseAll closes the chunk and uploads it on the tracker's connection
            ChunkTracker.getInstance().track(45.4606, 9.1906, null, null, null);
            SelroLix.releaseAll();
            assertEquals(chunks + 1, LocalizationServer.trackChunks());
            assertIdleClose();
            // the next start is logged, and uploaded when the next session connection brings the options
            TestSdk.init();
            assertEquals(null, authenticate("demo"));
            for (int i = 0; i < 500 && LocalizationServer.usageEvents(0) == inits; i++) {
                Thread.sleep(10);
            }
            assertTrue(LocalizationServer.usageEvents(0) > inits);
        } finally {
            // a plain handshake switches both off again
            LocalizationServer.setOptions(null);
            assertEquals(null, authenticate("demo"));
        }
    }
}
