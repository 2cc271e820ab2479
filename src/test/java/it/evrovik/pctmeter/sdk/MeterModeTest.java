package it.evrovik.pctmeter.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

import it.evrovik.pctmeter.sdk.enums.ApplicationStatus;
import it.evrovik.pctmeter.sdk.enums.Distance;
import it.evrovik.pctmeter.sdk.exceptions.BluetoothBLENotSupported;
import it.evrovik.pctmeter.sdk.utils.BeaconDto;
import it.evrovik.pctmeter.stubs.ShadowFirebaseInstanceId;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MeterModeTest {
    private static final String PHONE = "90c3c798-bc70-11ea-b3de-0242ac130004";
    private static final String EXTERNAL = "c52c57c2-bf57-11ea-b3de-0242ac130004";
    private final TestApp app = (TestApp) RuntimeEnvironment.getApplication();

    private static BeaconDto dto(long id, Distance distance, int rssi, long timestmp) {
        BeaconDto dto = new BeaconDto(id, rssi, distance, 1.0, 0, 0);
        dto.timestmp = timestmp;
        return dto;
    }

    private static Beacon beacon(String uuid, int id2, int id3, int rssi) {
        Beacon beacon = new Beacon.Builder().setId1(uuid).setId2("" + id2).setId3("" + id3).setRssi(rssi).setTxPower(-59).build();
        beacon.setRunningAverageRssi(rssi);
        return beacon;
    }

    private static JSONArray uploaded() throws Exception {
        return new JSONObject(TestApp.server.bodies.poll(10, TimeUnit.SECONDS)).getJSONArray("z");
    }

    @Test
    public void bootSetsUpFromTheStoredId() throws Exception {
        assertFalse(app.isSDKInitialized());
        app.updateMMId(123, false);
        PCTMeterApplicationSDK restarted = (PCTMeterApplicationSDK) Instrumentation.newApplication(TestApp.class, app.getBaseContext());
        restarted.onCreate();
        assertTrue(restarted.isSDKInitialized());
    }

    @Test
    public void meterModeStartsAfterItsChecksUploadsRangedBeaconsAndStops() throws Exception {
        app.provideBeaconService();
        assertEquals("NO_DEVICE_ID", app.initBeaconService("t").blockingGet().getMessage());
        app.updateMMId(123, false);
        app.settingEnabled = false;
        assertEquals("APP_SETTINGS_DISABLED ctx:t", app.initBeaconService("t").blockingGet().getMessage());
        app.settingEnabled = true;
        assertTrue(app.initBeaconService("t").blockingGet() instanceof BluetoothBLENotSupported);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertNull(app.initBeaconService("t").blockingGet());
        assertTrue(TestApp.until(app::isBeaconServiceRunning));
        int advertising = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeAdvertiser())
                .getAdvertisementRequestCount();
        assertEquals(1, advertising);

        TestApp.server.bodies.clear();
        // phone 70000 sends 4464/1
        app.range(beacon(PHONE, 4464, 1, -60));
        assertEquals(70000, uploaded().getJSONObject(0).getLong("identifier"));
        assertTrue(TestApp.until(() -> app.runtimeStats().getLastRegisteredOk() != null));

        assertNull(app.stopBeaconService("t").blockingGet());
        assertFalse(app.isBeaconServiceRunning());
    }

    @Test
    public void rangingKeepsDistanceClassesFiltersExclusionsAndLocation() throws Exception {
        app.updateMMId(123, false);
        Beacon.setDistanceCalculator((txPower, rssi) -> -rssi / 10);
        app.getSharedPreferences("PCTSDKPreferences", 0).edit().putFloat("DistanceFilter", 5f).apply();
        app.userSendLocationPermissionChanged(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(45.46);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);

        TestApp.server.bodies.clear();
        // 0.4 m, 2.1 m, 2 m, 5.1 m (filtered), external 3 m, external group 7805, external own id
        app.manageMeterRangedBeaconsInRegion(Arrays.asList(beacon(PHONE, 456, 0, -4), beacon(PHONE, 458, 0, -21),
                beacon(PHONE, 457, 0, -20), beacon(PHONE, 459, 0, -51), beacon(EXTERNAL, 7001, 789, -30),
                beacon(EXTERNAL, 7805, 790, -30), beacon(EXTERNAL, 7001, 123, -30)), new Region("r", null, null, null));
        JSONArray z = uploaded();
        assertEquals(4, z.length());
        long[] ids = {456, 458, 457, 789};
        Distance[] classes = {Distance.IMMEDIATE, Distance.FAR, Distance.NEAR, Distance.FAR};
        for (int i = 0; i < 4; i++) {
            assertEquals(ids[i], z.getJSONObject(i).getLong("identifier"));
            assertEquals(classes[i].toInt(), z.getJSONObject(i).getInt("distance"));
            assertEquals(45.46, z.getJSONObject(i).getDouble("x"), 0);
        }
    }

    @Test
    public void storageReadsBackInDetectionOrderSinceDate() {
        StorageManager storage = new StorageManager(app);
        storage.insertBeacon(Arrays.asList(dto(1, Distance.NEAR, -60, 100), dto(2, Distance.FAR, -70, 200)));
        storage.insertBeacon(Arrays.asList(dto(3, Distance.NEAR, -80, 150)));
        List<BeaconDto> all = new StorageManager(app).readBeacons(new Date(0));
        assertEquals(Arrays.asList(1L, 2L, 3L), Arrays.asList(all.get(0).identifier, all.get(1).identifier, all.get(2).identifier));
        assertEquals(Distance.FAR, all.get(1).distance);
        List<BeaconDto> recent = storage.readBeacons(new Date(150 * 1000L));
        assertEquals(2, recent.size());
        assertEquals(200, recent.get(0).timestmp);
    }

    @Test
    public void workerUploadsStoredBeaconsGroupedAndMerged() throws Exception {
        app.updateMMId(123, false);
        long now = System.currentTimeMillis() / 1000L;
        new StorageManager(app).insertBeacon(Arrays.asList(dto(7, Distance.NEAR, -60, now), dto(7, Distance.NEAR, -70, now + 5),
                dto(8, Distance.FAR, -80, now + 6), dto(9, Distance.FAR, -90, now + 7),
                dto(10, Distance.FAR, -70, now + 47)));

        TestApp.server.bodies.clear();
        new MeterSyncTrackheraWorkManager(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                null, 0, 0, null, null, null, null, null)).doWork();
        JSONArray z = uploaded();
        assertEquals(3, z.length());
        assertEquals(7, z.getJSONObject(0).getLong("identifier"));
        assertEquals(15, z.getJSONObject(0).getInt("interval"));
        assertEquals(-60, z.getJSONObject(0).getInt("rssi"));
        assertEquals(8, z.getJSONObject(1).getLong("identifier"));
        assertEquals(-85, z.getJSONObject(1).getInt("rssi"));
        // 41 s after phone 8 at the same distance class: not merged
        assertEquals(10, z.getJSONObject(2).getLong("identifier"));

        PCTSDKPreferenceManager pref = new PCTSDKPreferenceManager(app);
        assertTrue(TestApp.until(() -> pref.getLastInteractionPushTime() != 0));
        assertEquals(System.currentTimeMillis() / 1000L, pref.getLastInteractionPushTime(), 2);
    }

    @Test
    public void syncIsThrottledAfterPushAttemptAndWhileAnotherRuns() {
        PCTSDKPreferenceManager pref = new PCTSDKPreferenceManager(app);
        long now = System.currentTimeMillis();
        pref.setLastInteractionsPushTime(now / 1000L - 100);
        SynchTrackeraImpl sync = new SynchTrackeraImpl(app.runtimeStats());
        sync.synchData(app, true);
        assertEquals(0, pref.getLastAttemptPushTime());
        assertEquals((now / 1000L - 100) * 1000L + 120000L, sync.getNextRunInMillis());

        sync.synchData(app, false);
        long attempt = pref.getLastAttemptPushTime();
        assertTrue(attempt >= now);
        assertEquals(0, pref.getLastBeginPushTime());
        pref.setLastAttemptPushTime(now - 14000);
        sync.synchData(app, false);
        assertEquals(now - 14000, pref.getLastAttemptPushTime());

        pref.setLastAttemptPushTime(now - 16000);
        pref.setLastBeginPushTime(now - 60000);
        sync.synchData(app, false);
        assertEquals(now - 16000, pref.getLastAttemptPushTime());
        pref.setLastBeginPushTime(now - 91000);
        sync.synchData(app, false);
        assertTrue(pref.getLastAttemptPushTime() >= now);
    }

    @Test
    public void minuteCycleFollowsPermissionsAndAlarmsTheNextMinute() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // local time 23:59:30: the next minute is tomorrow's 00:00
            long now = System.currentTimeMillis();
            long offset = (86370000L - now % 86400000L + 86400000L) % 86400000L;
            TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "T"));
            new PCTMeterApplicationSDK.AlarmReceiver().onReceive(app, new Intent());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ApplicationStatus.INACTIVE, app.status);
            assertEquals(Arrays.asList(1), app.permissionStatuses);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 60000);
            assertTrue(shadowOf(alarm.operation).isImmutable());
        } finally {
            TimeZone.setDefault(zone);
        }

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        new PCTMeterApplicationSDK.AlarmReceiver().onReceive(app, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApplicationStatus.ACTIVE, app.status);
        assertEquals(Arrays.asList(1, 0), app.permissionStatuses);
    }

    @Test
    @Config(shadows = ShadowFirebaseInstanceId.class)
    public void pushTokenIsRegisteredAndNotificationPosted() throws Exception {
        app.updateMMId(123, false);
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("k").build());
        }
        app.events.clear();
        app.registerFirebaseToken().subscribe();
        assertTrue(TestApp.until(() -> app.events.toString().contains("APNTKN")));
        Robolectric.setupService(FCMService.class).onNewToken("new-token");
        assertTrue(TestApp.until(() -> app.events.stream().filter(e -> e.startsWith("APNTKN")).count() == 2));
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            app.onLowMemory();
            Robolectric.setupService(FCMService.class).onNewToken("after-low-memory");
            io.triggerActions();
            assertEquals(3, app.events.stream().filter(e -> e.startsWith("APNTKN")).count());
        } finally {
            RxJavaPlugins.reset();
        }

        FCMService.sendNotification(app, "title", "body");
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        assertTrue(shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0).contentIntent).isImmutable());
    }

    /** Firebase's backend refusing the instance id: both of the task's listeners fire. */
    @Implements(value = FirebaseInstanceId.class, isInAndroidSdk = false)
    public static class ShadowRefusingInstanceId extends ShadowFirebaseInstanceId {
        @Implementation
        protected static FirebaseInstanceId getInstance() {
            return Shadow.newInstance(FirebaseInstanceId.class, new Class<?>[]{FirebaseApp.class, Provider.class, Provider.class,
                    FirebaseInstallationsApi.class}, new Object[]{FirebaseApp.getInstance(), null, null, null});
        }

        @Implementation
        @Override
        protected Task<InstanceIdResult> getInstanceId() {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
    }

    @Test
    @Config(shadows = ShadowRefusingInstanceId.class)
    public void refusedPushTokenReachesOnlyTheCaller() throws Exception {
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("k").build());
        }
        List<Throwable> caller = new CopyOnWriteArrayList<>(), undelivered = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            app.registerFirebaseToken().subscribe(() -> { }, caller::add);
            assertTrue(TestApp.until(() -> !caller.isEmpty()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("SERVICE_NOT_AVAILABLE", caller.get(0).getMessage());
            assertEquals(Collections.emptyList(), undelivered);
        } finally {
            RxJavaPlugins.reset();
        }
    }
}
