package it.evrovik.pctmeter.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;

import io.reactivex.Completable;

import it.evrovik.pctmeter.sdk.FCMService;
import it.evrovik.pctmeter.sdk.PCTAreaDetectionEvents;
import it.evrovik.pctmeter.sdk.PCTMeterApplicationSDK;
import it.evrovik.pctmeter.sdk.PCTRuntimeStats;
import it.evrovik.pctmeter.sdk.SynchTrackeraImpl;
import it.evrovik.pctmeter.sdk.fmcount.FMAreaReport;
import it.evrovik.pctmeter.sdk.fmcount.FMConst;
import it.evrovik.pctmeter.stubs.PCTUploadServer;
import it.evrovik.pctmeter.stubs.ShadowFirebaseInstanceId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The start of the PCT meter SDK: a phone running the example app under Robolectric, first in FM area-count
 * mode, then as a meter. It does the host's part (Android, altbeacon's service, WorkManager's jobs, alarms)
 * and the devices' part (BLE, permissions, Wi-Fi, the beacons the radio ranges) and prints what each step of
 * the SDK returns. It asserts nothing. The SDK's sync throttles (15 s, 45 s) are waited out in real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class)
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

    static String await(Completable completable) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        completable.subscribe(() -> result.set("completed"), e -> result.set("error " + e));
        until(() -> result.get() != null);
        return result.get();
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

    /** The device joins (or leaves) a validated Wi-Fi network; WorkManager's constraint tracker hears of it. */
    void joinWifi(boolean validated) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
    }

    static Beacon fm(int minor, int rssi, long ts) {
        return beacon(PCTMeterApplicationSDK.FMDIST_TRAKHERA_BEACON_UUID, 1, minor, rssi, ts);
    }

    static void waitUntil(long time, String why) throws InterruptedException {
        System.out.println("(waiting " + (time - System.currentTimeMillis()) / 1000 + " s: " + why + ")");
        pump(time - System.currentTimeMillis());
    }

    int advertisements() {
        return shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeAdvertiser())
                .getAdvertisementRequestCount();
    }

    String work(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0).getState() + " (waits for a validated network)";
    }

    String stats() {
        PCTRuntimeStats stats = app.runtimeStats();
        return "lastDetected=" + stats.getLastDetected() + " lastRegisteredOk=" + stats.getLastRegisteredOk()
                + " lastRegisteredError=" + stats.getLastRegisteredError() + " isLastRegisteredOk=" + stats.isLastRegisteredOk();
    }

    /** The process starts again: Android creates the Application, whose onCreate sets the SDK up from the stored id. */
    void restart() throws Exception {
        ExampleApp restarted = (ExampleApp) Instrumentation.newApplication(ExampleApp.class, app.getBaseContext());
        restarted.onCreate();
        step("process restart: boot from the stored id: isSDKInitialized", restarted.isSDKInitialized()
                + ", getDeviceID " + restarted.getDeviceID() + ", FM mode " + restarted.isFMTest(restarted.getDeviceID())
                + ", isBeaconServiceRunning " + restarted.isBeaconServiceRunning());
    }

    @Test
    public void run() throws Exception {
        PCTUploadServer server = new PCTUploadServer();
        SynchTrackeraImpl.meterServiceURL = server.url();
        step("upload stand-in server (the setting SynchTrackeraImpl.meterServiceURL)", server.url());
        app.updateAnalyticEventsRef((evtClass, evtCode, withTime) ->
                System.out.println(("  [analytics] " + evtClass + " " + evtCode).replace('\n', ' ').replaceAll("(.{200}).+", "$1...")));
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
        AtomicInteger statusUpdates = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statusUpdates.incrementAndGet();
            }
        }, new IntentFilter(PCTMeterApplicationSDK.STATUS_UPDATE_RECEIVER_ACTION));
        provideBeaconService();

        System.out.println("== Boot, the id, the start's checks ==");
        step("boot with no stored id: isSDKInitialized", app.isSDKInitialized() + ", getDeviceID " + app.getDeviceID());
        step("initBeaconService with no id", await(app.initBeaconService("example")));
        app.updateMMId(123, true);
        step("updateMMId(123, true): isSDKInitialized", app.isSDKInitialized() + ", isBeaconServiceRunning " + app.isBeaconServiceRunning());
        step("initBeaconService on a phone without BLE", await(app.initBeaconService("example")));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.settingEnabled = false;
        step("initBeaconService with the app setting off", await(app.initBeaconService("example")));
        app.settingEnabled = true;

        System.out.println("== FM area-count mode ==");
        app.updateMMId(65535, true);
        pump(100);
        step("updateMMId(65535, true) with no CSV configuration: isBeaconServiceRunning", app.isBeaconServiceRunning());
        step("loadCSVRowsWithAssetFileName(fm_beacons.csv)", app.loadCSVRowsWithAssetFileName("fm_beacons.csv")
                + ", beacons " + app.getBeaconsConfig().size());
        FMConst.updateAreaQueueMinCount(1);
        step("FMConst.updateAreaQueueMinCount(1), initBeaconService (FM mode)", await(app.initBeaconService("example")));
        pump(100);
        step("  isBeaconServiceRunning", app.isBeaconServiceRunning() + ", configured " + app.getFMBeaconManager().isConfigured()
                + ", advertisements " + advertisements() + ", ranged regions " + BeaconManager.getInstanceForApplication(app).getRangedRegions());
        step("  FMSyncTrackheraWorkManager", work("FMSyncTrackheraWorkManager"));
        app.setupFMWorkManager(20 * 60 * 1000L, true);
        step("setupFMWorkManager(20 min, replace)", work("FMSyncTrackheraWorkManager"));

        long now = System.currentTimeMillis();
        range(fm(1, -62, now), fm(2, -66, now), fm(3, -80, now), fm(99, -50, now));
        until(() -> areaReports.get() == 1);
        long fmPushed = System.currentTimeMillis();
        step("ranged hall-1 (-62 dBm), hall-2 (-66), desk-1 (-80), unknown 1/99: area", app.runtimeStats().getLastAreaEvaluationStats()
                + ", detected " + app.getFMBeaconManager().detectedCount() + ", area reports " + areaReports.get());
        for (int i = 0; i < 2; i++) {
            long ts = System.currentTimeMillis();
            range(fm(3, -58, ts), fm(4, -60, ts), fm(1, -85, ts), fm(2, -90, ts));
        }
        pump(300);
        step("two cycles at the desk (desk-1 -58, desk-2 -60, hall -85/-90): area", app.runtimeStats().getLastAreaEvaluationStats()
                + ", no report: the FM sync waits 45 s after an attempt");
        waitUntil(fmPushed + 45500, "the FM sync's 45 s");
        joinWifi(true);
        until(() -> areaReports.get() == 2);
        long fmWorker = System.currentTimeMillis();
        step("phone on Wi-Fi: FMSyncTrackheraWorkManager ran: area reports", areaReports.get());
        joinWifi(false);

        System.out.println("== Meter mode ==");
        app.updateMMId(123, true);
        pump(100);
        step("updateMMId(123, true): isBeaconServiceRunning", app.isBeaconServiceRunning() + ", advertisements " + advertisements()
                + ", getDeviceID " + app.getDeviceID());
        step("  MeterSyncTrackheraWorkManager", work("MeterSyncTrackheraWorkManager"));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        step("  minute cycle without permissions: next alarm", new Date(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        step("  10 s later: advertisements", advertisements());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        // the alarm fires: Android creates the manifest receiver of its PendingIntent and hands it the intent
        new PCTMeterApplicationSDK.AlarmReceiver().onReceive(app, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
        pump(100);
        step("permissions granted, alarm fired: advertisements", advertisements()
                + ", next alarm " + new Date(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime));

        waitUntil(fmWorker + 15500, "15 s after the last sync attempt");
        now = System.currentTimeMillis();
        range(beacon(PHONE, 456, 0, -60, now), beacon(PHONE, 457, 0, -85, now), beacon(EXTERNAL, 7001, 789, -45, now),
                beacon(EXTERNAL, 7805, 790, -50, now), beacon(EXTERNAL, 7001, 123, -50, now));
        step("ranged phones 456 (-60 dBm), 457 (-85), external 789 (-45), excluded group 7805 and own id 123: server got",
                poll(server, 10));
        long pushed = System.currentTimeMillis();
        until(() -> app.runtimeStats().getLastRegisteredOk() != null);
        step("runtimeStats", stats() + ", STATUS_UPDATE broadcasts " + statusUpdates.get());

        step("registerFirebaseToken()", await(app.registerFirebaseToken()));
        AtomicReference<String> token = new AtomicReference<>();
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(r -> token.set(r.getToken()));
        until(() -> token.get() != null);
        step("  the app's token", token.get());
        Robolectric.setupService(FCMService.class).onNewToken("refreshed-" + token.get());
        pump(300);
        step("FCMService.onNewToken", "handed to the SDK (APNTKN above)");
        FCMService.sendNotification(app, "PCT meter", "Contact registered");
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE) + "/" + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        step("FCMService.sendNotification: notifications", titles);
        app.userSendLocationPermissionChanged(true);
        app.updatePermanentNotification(app.permanentNotificationBuilder().setContentText("Contacts today: 3"));
        Notification permanent = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2019042023);
        step("userSendLocationPermissionChanged(true), updatePermanentNotification", permanent.extras.getString(Notification.EXTRA_TEXT));
        app.setupMeterWorkManager(20 * 60 * 1000L, true);
        step("setupMeterWorkManager(20 min, replace)", work("MeterSyncTrackheraWorkManager"));

        waitUntil(pushed + 15500, "15 s after the last sync attempt");
        range(beacon(PHONE, 456, 0, -58, System.currentTimeMillis()));
        joinWifi(true);
        step("phone on Wi-Fi: MeterSyncTrackheraWorkManager ran, server got", poll(server, 10));
        pump(500);
        step("  runtimeStats", stats());

        app.updateMMId(124, true);
        pump(100);
        step("updateMMId(124, true): isBeaconServiceRunning", app.isBeaconServiceRunning() + ", getDeviceID " + app.getDeviceID());
        step("stopBeaconService", await(app.stopBeaconService("example")));
        step("  isBeaconServiceRunning", app.isBeaconServiceRunning() + ", advertisements " + advertisements()
                + ", minute alarm " + shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.operation != null
                        && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("AlarmReceiver")));
        restart();
        app.updateMMId(65535, false);
        restart();
        server.stop();
    }
}
