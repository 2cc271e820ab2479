package it.evrovik.pctmeter.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import it.evrovik.pctmeter.sdk.PCTAreaDetectionEvents;
import it.evrovik.pctmeter.sdk.PCTMeterApplicationSDK;
import it.evrovik.pctmeter.sdk.SynchTrackeraImpl;
import it.evrovik.pctmeter.sdk.fmcount.FMAreaReport;
import it.evrovik.pctmeter.sdk.fmcount.FMConst;
import it.evrovik.pctmeter.stubs.PCTUploadServer;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the PCT meter SDK: a phone running the example app under Robolectric, first as a meter, then in FM
 * area-count mode. It does the host's part (Android, altbeacon's service) and the devices' part (BLE, the beacons
 * the radio ranges) and prints what the upload server and the app's area listener get. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PCTMeterExample {
    private static final String PHONE = "90c3c798-bc70-11ea-b3de-0242ac130004";
    private static final String EXTERNAL = "c52c57c2-bf57-11ea-b3de-0242ac130004";

    private final ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();

    static void step(String what, Object value) {
        System.out.println(what + " -> " + value);
    }

    /** Runs the main looper (Android's part) for a while of real time. */
    static void pump(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            pump(20);
        }
    }

    static String poll(PCTUploadServer server, long seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            String body = server.bodies.poll(20, TimeUnit.MILLISECONDS);
            if (body != null) {
                return body;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return "(nothing)";
    }

    static Beacon beacon(String uuid, int id2, int id3, int rssi, long ts) {
        Beacon beacon = new Beacon.Builder().setId1(uuid).setId2("" + id2).setId3("" + id3)
                .setRssi(rssi).setTxPower(-59).build();
        beacon.setRunningAverageRssi(rssi);
        beacon.setLastCycleDetectionTimestamp(ts);
        return beacon;
    }

    /** The radio: hands one ranging cycle to the range notifiers the SDK registered with altbeacon. */
    void range(Beacon... beacons) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), manager.getRangedRegions().iterator().next());
        }
    }

    /** The host: altbeacon's BeaconService runs and answers the SDK's bind. */
    void provideBeaconService() {
        BeaconService service = Robolectric.setupService(BeaconService.class);
        ComponentName name = new ComponentName(app, BeaconService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
    }

    static Beacon fm(int minor, int rssi, long ts) {
        return beacon(PCTMeterApplicationSDK.FMDIST_TRAKHERA_BEACON_UUID, 1, minor, rssi, ts);
    }

    static void waitUntil(long time, String why) throws InterruptedException {
        System.out.println("(waiting " + (time - System.currentTimeMillis()) / 1000 + " s: " + why + ")");
        pump(time - System.currentTimeMillis());
    }

    @Test
    public void run() throws Exception {
        PCTUploadServer server = new PCTUploadServer();
        SynchTrackeraImpl.meterServiceURL = server.url();
        step("upload stand-in server (the setting SynchTrackeraImpl.meterServiceURL)", server.url());
        AtomicInteger areaReports = new AtomicInteger();
        app.updateAreaDetectonEventsRef(new PCTAreaDetectionEvents() {
            @Override
            public void onAreaDetectionUpdateEvent(FMAreaReport report) {
                System.out.println("  [area listener] " + report.encode());
                areaReports.incrementAndGet();
            }

            @Override
            public void onAreaDetectionErrorEvent(int errorCode, String errorMessage, Map<String, Object> errorInfo) {
                System.out.println("  [area listener] error " + errorCode + " " + errorMessage);
            }
        });
        provideBeaconService();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        System.out.println("== Meter mode ==");
        step("boot with no stored id: isSDKInitialized", app.isSDKInitialized() + ", getDeviceID " + app.getDeviceID());
        app.updateMMId(123, true);
        pump(100);
        step("updateMMId(123, true): isBeaconServiceRunning", app.isBeaconServiceRunning() + ", getDeviceID " + app.getDeviceID());
        long now = System.currentTimeMillis();
        range(beacon(PHONE, 456, 0, -60, now), beacon(PHONE, 457, 0, -85, now), beacon(EXTERNAL, 7001, 789, -45, now),
                beacon(EXTERNAL, 7805, 790, -50, now), beacon(EXTERNAL, 7001, 123, -50, now));
        step("ranged phones 456 (-60 dBm), 457 (-85), external 789 (-45), excluded group 7805 and own id 123: server got",
                poll(server, 10));
        long pushed = System.currentTimeMillis();

        System.out.println("== FM area-count mode ==");
        step("loadCSVRowsWithAssetFileName(fm_beacons.csv)", app.loadCSVRowsWithAssetFileName("fm_beacons.csv")
                + ", beacons " + app.getBeaconsConfig().size());
        FMConst.updateAreaQueueMinCount(1);
        app.updateMMId(65535, true);
        pump(100);
        step("FMConst.updateAreaQueueMinCount(1), updateMMId(65535, true): isBeaconServiceRunning", app.isBeaconServiceRunning()
                + ", configured " + app.getFMBeaconManager().isConfigured());
        waitUntil(pushed + 120500, "the SDK pushes an area report no sooner than 120 s after the last upload");
        now = System.currentTimeMillis();
        range(fm(1, -62, now), fm(2, -66, now), fm(3, -80, now), fm(99, -50, now));
        until(() -> areaReports.get() == 1);
        step("ranged hall-1 (-62 dBm), hall-2 (-66), desk-1 (-80), unknown 1/99: area", app.runtimeStats().getLastAreaEvaluationStats()
                + ", area reports " + areaReports.get());
        server.stop();
    }
}
