package com.selrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The localization jobs, each from its start, with the devices played by Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationJobsTest {
    static final String HQ = "5e1a000000000001", GROUND = "5e1a000000000101", FIRST = "5e1a000000000102";
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    Context context;
    SensorManager sensors;
    float hpa = 1013.25f;

    @Before
    public void setUp() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        context = TestSdk.init();
    }

    @After
    public void tearDown() {
        SelroLix.releaseAll();
    }

    // the device lying still, pointing north, at pressure hpa; the main looper runs
    void play(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 50) {
            send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
            send(Sensor.TYPE_MAGNETIC_FIELD, 0, 22, -40);
            send(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
            send(Sensor.TYPE_PRESSURE, hpa);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    void send(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type))
                .setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    // a GPS fix, a second after the last (the providers hand on one a second)
    void fix(double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    void await(String event) throws InterruptedException {
        for (int i = 0; i < 40 && !has(event); i++) {
            play(100);
        }
        assertTrue(event + " in " + events, has(event));
    }

    boolean has(String event) {
        synchronized (events) {
            for (String e : events) {
                if (e.startsWith(event)) {
                    return true;
                }
            }
        }
        return false;
    }

    // the headquarters' map as the server stand-in sends it, in the cache as a download leaves it
    static void cacheMap() throws Exception {
        String corners = " 1000 800 45.4602801 9.19 45.461 9.19 45.461 9.1912808 ";
        Files.write(new File(SelrolixSdk.dataDir + "Map_" + HQ + ".gips").toPath(), ("SLXMAP 1\nbuilding " + HQ + " 3 17 21 IT 500 400 HQ\n"
                + "floor " + GROUND + " 0" + corners + "Ground\nfloor " + FIRST + " 1" + corners + "First\n").getBytes());
        SelroLix.getBuildingManager();
        CachingBuildingManager.loadNearbyBuildings(null);
    }

    // selrolix.xml with the connection TestSdk wrote and this sensors log
    static void restart(Context context, String sensorsLog) throws Exception {
        SelroLix.releaseAll();
        File xml = new File(SelrolixSdk.dataDir + "selrolix.xml");
        Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath())).replaceAll("<SensorsLog.*/>|</SelroLix>", "")
                .concat(sensorsLog + "</SelroLix>").getBytes());
        SelroLix.init(context, TestSdk.KEY);
    }

    // what an app's listeners hear, one line an event
    static class Recorder implements SeamlessLocalizer.Listener, UniversalLocalizer.Listener, BeaconsManager.BeaconsListener, ProgressCallback {
        final List<String> events;

        Recorder(List<String> events) {
            this.events = events;
        }

        public void onLocationUpdate(IndoorLocation l) {
            events.add("position " + Math.round(l.getX()) + " " + Math.round(l.getY()) + " " + l.getFloor().getLevel()
                    + (l.getDirections() == null ? "" : " guidance " + l.getDirections().getType() + " " + l.getDirections().getRoute().getNodeCount()));
        }
        public void onLocationUpdate(OutdoorLocation l) {
            events.add("position " + l.getLatitude() + " " + l.getLongitude() + " " + l.getSteps() + " satellites");
        }
        public void onLocationUpdate(UniversalLocation l) {
            events.add("position " + (l.getBuilding() == null ? "outdoors" : l.getBuilding().getId() + " " + l.getFloorId()));
        }
        public boolean onFloorChanged(Floor floor) {
            events.add("floor " + floor.getLevel());
            return true;
        }
        public void onTransition(Building b, Floor f) {
            events.add("transition " + (b == null ? null : b.getId()) + " " + (f == null ? null : f.getId()));
        }
        public void onAttitudeUpdate(Attitude a) {
            events.remove("attitude " + Math.round(a.getHeading()));
            events.add("attitude " + Math.round(a.getHeading()));
        }
        public void onBeaconLevelUpdate(String id, float level) {
            events.add("level " + id + " " + level);
        }
        public void onLocationError(SelroLixError e) {
            events.add("error " + e.getCode());
        }
        public void onError(SelroLixError e) {
            events.add("error " + e.getCode());
        }
        public void onMessage(int type, int code, String text) {
            events.add("message " + code);
        }
        public void onRegistrationComplete() {
            events.add("ready");
        }
        public void onRegistrationUpdate(int percent) {
        }
        public void onCompleted() {
            events.add("map");
        }
        public void onProgress(int percent) {
        }
    }

    @Test
    public void localizationStartsStopAtTheLicenceCheck() throws Exception {
        Recorder app = new Recorder(events);
        SelroLix.getIndoorLocalizer().selectBuilding(HQ, app);
        await("error 18");
        try {
            SelroLix.getIndoorLocalizer().registerListener(app);
            throw new AssertionError("started without a building");
        } catch (BuildingNotSelectedException expected) {
        }
        try {
            SelroLix.getSeamlessLocalizer().registerListener(app);
            throw new AssertionError("started without a building");
        } catch (BuildingNotSelectedException expected) {
        }
        SelroLix.setConfigurationParameter(1921115515, "1");
        SelroLix.getIndoorLocalizer().registerListener(app);
        SelroLix.getOutdoorLocalizer().registerListener(app);
        SelroLix.getSeamlessLocalizer().registerListener(app);
        SelroLix.getUniversalLocalizer().registerListener(app);
        for (int i = 0; i < 40 && events.size() < 5; i++) {
            play(100);
        }
        assertEquals(Collections.nCopies(5, "error 18"), events);
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
        assertTrue(SelroLix.getSeamlessLocalizer().listeners.isEmpty() && SelroLix.getUniversalLocalizer().listeners.isEmpty());
    }

    @Test
    public void indoorTaskLocalizesOnTheFloorsOfItsBuildingWithGuidanceAndAttitude() throws Exception {
        cacheMap();
        SensorDataWriter writer = SensorDataWriter.getInstance();
        IndoorLocalizationTask indoor = new IndoorLocalizationTask(context, writer);
        // as selectBuilding leaves it once the building's map is in the cache
        indoor.building = CachingBuildingManager.buildingsById.get(HQ);
        indoor.selectedId = HQ;
        indoor.currentFloorLevel = SelroLixCore.ANY_FLOOR;
        SelroLixCore.jniSetMap(CachingBuildingManager.getCacheFilePath(HQ));
        Recorder app = new Recorder(events);
        indoor.registerListener(app);
        // the sensors reach the core as the seamless localizer joins them
        writer.setCallback(indoor.errorHandler);
        SelrolixSdk.sensorLogger.addListener(writer, 0x17);
        await("ready");
        indoor.setKnownPosition(100, 100);
        await("position 100 100 0");
        indoor.setDestination((byte) 1, 800, 300);
        indoor.setKnownPosition(120, 100);
        indoor.setKnownPosition(130, 100);
        await("position 130 100 0 guidance 2");
        indoor.setAttitudeUpdateRate(200);
        await("attitude 0");
        indoor.setKnownAttitude(new float[] {0, 0, 0.7071f, 0.7071f});
        await("attitude 270"); // turned a quarter to the left: west
        hpa -= 0.45f;
        await("floor 1");
        assertEquals(FIRST, indoor.selectedId);
        indoor.setKnownPosition(500, 400);
        await("position 500 400 1");
        // the sensors stop: the fault check reports it and the localization ends
        for (int i = 0; i < 60 && !has("error"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(events.toString(), has("error 14"));
        assertEquals(2, indoor.localizationState);
        assertTrue(indoor.listeners.isEmpty());
        indoor.setAttitudeUpdateRate(0);
    }

    @Test
    public void outdoorTaskHandsFixesAndNmeaToTheCoreFetchesTilesAndFeedsCrowdsourcing() throws Exception {
        SensorDataWriter writer = SensorDataWriter.getInstance();
        OutdoorLocalizationTask outdoor = new OutdoorLocalizationTask(context, writer);
        Recorder app = new Recorder(events);
        SelroLix.getCrowdsourcing().start();
        outdoor.registerListener(app);
        writer.setCallback(outdoor.errorHandler);
        await("ready");
        fix(45.459, 9.1905);
        await("position 45.459 9.1905 0 satellites");
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .simulateNmeaMessage("$GPGGA,120000.00,4527.54,N,00911.43,E,1,08,0.9,120.0,M,47.0,M,,*47", 0);
        fix(45.4591, 9.1905);
        await("position 45.4591 9.1905 8 satellites");
        assertTrue(new File(SelrolixSdk.dataDir, "17-68882x46912.tile").exists());
        outdoor.nativeAdapter.onMessage(1, 404, "no tile");
        await("message 404");
        outdoor.unregisterListener(app);
        assertEquals(2, outdoor.status);
        SelroLix.getCrowdsourcing().stop();
        File[] crowd = new File(SelrolixSdk.dataDir).listFiles((dir, name) -> name.startsWith("crowdsourcing_"));
        assertTrue(new String(Files.readAllBytes(crowd[0].toPath())).contains(",12,45.4591,9.1905,"));
    }

    @Test
    public void seamlessLocalizationRunsItsIndoorAndOutdoorTasks() throws Exception {
        SensorLocalizer seamless = (SensorLocalizer) SelroLix.getSeamlessLocalizer();
        Recorder app = new Recorder(events);
        seamless.selectBuilding(HQ, app);
        await("error 18"); // its map download stops at the licence check
        // the download from behind the check: what selectBuilding hands to requestSaveOnCache, the check given success
        java.lang.reflect.Constructor<?> loaded = Class.forName("com.selrolix.IndoorLocalizerImpl$2").getDeclaredConstructors()[0];
        loaded.setAccessible(true);
        MapsJobsTest.behindCheck((CachingBuildingManager) SelroLix.getBuildingManager(), "requestSaveOnCache", Collections.singletonList(HQ),
                loaded.newInstance(seamless.indoorTask, HQ, seamless.indoorTask, app));
        await("map");
        seamless.listeners.add(app);
        // registerListener's start, from behind the licence check: its callback given success
        java.lang.reflect.Constructor<?> start = Class.forName("com.selrolix.SensorLocalizer$2").getDeclaredConstructors()[0];
        start.setAccessible(true);
        ((RequestQueue.RequestCallback) start.newInstance(seamless)).onResult(85, null);
        assertTrue(seamless.isLocalizing());
        await("ready");
        play(600);
        fix(45.459, 9.1905);
        await("position 45.459 9.1905");
        fix(45.4605, 9.1905); // inside the building: an indoor position on its ground floor
        await("position 390 556 0");
        seamless.unregisterListener(app);
        assertEquals(2, seamless.state);
        assertEquals(2, ((OutdoorLocalizationTask) seamless.outdoorTask).status);
        assertEquals(2, seamless.indoorTask.localizationState);
    }

    @Test
    public void beaconsScanReportsEachBeaconsLevelUntilBluetoothGoesOff() throws Exception {
        BeaconsManager beacons = SelroLix.getBeaconsManager();
        Recorder app = new Recorder(events);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        beacons.beginScan(app);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        beacons.beginScan(app);
        assertEquals(java.util.Arrays.asList("error 10", "error 19"), events);
        events.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        beacons.beginScan(app);
        for (android.bluetooth.le.ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(0, beacon(1, 2, -60));
        }
        await("level f7826da64fa24e988024bc5b71e0893e00010002 -60.0");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        await("error 19");
        assertEquals(2, events.size());
    }

    // an iBeacon advertisement of uuid f7826da6-4fa2-4e98-8024-bc5b71e0893e
    static android.bluetooth.le.ScanResult beacon(int major, int minor, int rssi) {
        byte[] ad = new byte[] {0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15, (byte) 0xf7, (byte) 0x82, 0x6d, (byte) 0xa6, 0x4f, (byte) 0xa2, 0x4e, (byte) 0x98,
                (byte) 0x80, 0x24, (byte) 0xbc, 0x5b, 0x71, (byte) 0xe0, (byte) 0x89, 0x3e, 0, (byte) major, 0, (byte) minor, (byte) 0xc5};
        return new android.bluetooth.le.ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                android.bluetooth.le.ScanRecord.parseFromBytes(ad), rssi, 0);
    }

    @Test
    public void sensorLogWrittenAsSelrolixXmlSaysIsReplayedIntoTheSameListeners() throws Exception {
        restart(context, "<SensorsLog action=\"write\" calibration=\"cal\" localization=\"loc\" delay=\"5\"/>");
        List<String> live = outdoorsWithBeacons(true);
        File log = new File(SelrolixSdk.dataDir).listFiles((dir, name) -> name.endsWith(".log"))[0];
        String records = "\n" + new String(Files.readAllBytes(log.toPath()));
        for (String record : new String[] {"A", "M", "G", "P", "B", "S", "N"}) {
            assertTrue(record + " in " + records, records.contains("\n" + record + ";"));
        }
        restart(context, "<SensorsLog action=\"read\" calibration=\"" + log.getName() + "\" localization=\"" + log.getName() + "\" delay=\"5\"/>");
        assertEquals(live, outdoorsWithBeacons(false));
    }

    // a beacons scan and the outdoor localization, the seamless way, on the live devices or on the replayed log
    List<String> outdoorsWithBeacons(boolean live) throws Exception {
        events.clear();
        Recorder app = new Recorder(events);
        SelroLix.getBeaconsManager().beginScan(app);
        SensorDataWriter writer = SensorDataWriter.getInstance();
        OutdoorLocalizationTask outdoor = new OutdoorLocalizationTask(context, writer);
        outdoor.registerListener(app);
        writer.setCallback(outdoor.errorHandler);
        SelrolixSdk.sensorLogger.addListener(writer, outdoor.locationFlags);
        if (live) {
            play(600);
            for (android.bluetooth.le.ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(0, beacon(1, 2, -60));
            }
            fix(45.459, 9.1905);
            play(200);
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                    .simulateNmeaMessage("$GPGGA,120000.00,4527.54,N,00911.43,E,1,08,0.9,120.0,M,47.0,M,,*47", 0);
            fix(45.4591, 9.1905);
        }
        await("position 45.4591 9.1905 8 satellites");
        outdoor.unregisterListener(app);
        SelrolixSdk.sensorLogger.removeListener(writer);
        SelroLix.getBeaconsManager().endScan();
        List<String> heard = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith("level") || e.startsWith("position")) {
                heard.add(e);
            }
        }
        return heard;
    }

    @Test
    public void universalLocalizationFollowsBuildingsAndFloors() throws Exception {
        rttScanner();
        cacheMap();
        LocalizationSession universal = (LocalizationSession) SelroLix.getUniversalLocalizer();
        universal.listeners.add(new Recorder(events));
        universal.state = 0;
        // registerListener's start, from behind the licence check: its callback given success
        java.lang.reflect.Field start = LocalizationSession.class.getDeclaredField("requestCallback");
        start.setAccessible(true);
        ((RequestQueue.RequestCallback) start.get(universal)).onResult(85, null);
        assertEquals(8, universal.provider.primaryFlags & 8); // the ranged Wi-Fi samples carry their values
        play(600);
        fix(45.4590, 9.1905);
        await("position outdoors");
        universal.new MapFileCallback(HQ).onCompleted();
        fix(45.4605, 9.1905);
        await("position " + HQ + " 0");
        hpa -= 0.45f;
        await("transition " + HQ + " " + FIRST);
        fix(45.4606, 9.1906);
        await("position " + HQ + " 1");
        fix(45.4590, 9.1905);
        await("transition null null");
        assertTrue(has("attitude 0"));
        universal.universalListener.onMapRequest(HQ);
        await("error 18");
        assertEquals(2, universal.state);
    }

    // the SDK started again on a device whose Wi-Fi scanner ranges with RTT
    void rttScanner() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true);
        SelroLix.releaseAll();
        TestSdk.init();
    }

    @Test
    public void indoorLocalizerStartedBehindTheCheckKeepsScannerFlagAndStopsOnlyForItsLastListener() throws Exception {
        rttScanner();
        cacheMap();
        IndoorLocalizerImpl indoor = (IndoorLocalizerImpl) SelroLix.getIndoorLocalizer();
        indoor.building = CachingBuildingManager.buildingsById.get(HQ);
        indoor.selectedId = HQ;
        indoor.currentFloorLevel = SelroLixCore.ANY_FLOOR;
        SelroLixCore.jniSetMap(CachingBuildingManager.getCacheFilePath(HQ));
        Recorder app = new Recorder(events);
        indoor.listeners.add(app);
        indoor.localizationState = 0;
        // registerListener's start, from behind the licence check: its callback given success
        java.lang.reflect.Constructor<?> start = Class.forName("com.selrolix.IndoorLocalizerImpl$3").getDeclaredConstructors()[0];
        start.setAccessible(true);
        ((RequestQueue.RequestCallback) start.newInstance(indoor, indoor)).onResult(85, null);
        assertEquals(8, indoor.locationSource.primaryFlags & 8);
        indoor.unregisterListener(new Recorder(events)); // never registered
        assertTrue(indoor.isRunning());
        indoor.unregisterListener(app);
        assertEquals(2, indoor.localizationState);
        // stopped before the session queue got to the start's tracking: none begins
        java.util.concurrent.CountDownLatch queued = new java.util.concurrent.CountDownLatch(1);
        SelrolixSdk.session.enqueue(false, (code, data) -> queued.countDown());
        assertTrue(queued.await(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, SelrolixSdk.getRemoteService().flags & 2);
    }

    @Test
    public void universalLocalizationLeftBeforeItsStartIsRefusedStartsAgain() throws Exception {
        UniversalLocalizer universal = SelroLix.getUniversalLocalizer();
        Recorder app = new Recorder(events);
        universal.registerListener(app);
        universal.unregisterListener(app); // waits for the start, refused at the licence check
        assertEquals(2, universal.state);
        universal.registerListener(app);
        await("error 18");
    }
}
