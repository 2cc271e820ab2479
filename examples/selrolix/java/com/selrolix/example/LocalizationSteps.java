package com.selrolix.example;

import static com.selrolix.example.SelroLixExample.error;
import static com.selrolix.example.SelroLixExample.step;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.selrolix.Attitude;
import com.selrolix.BeaconsManager;
import com.selrolix.Building;
import com.selrolix.Floor;
import com.selrolix.IndoorLocation;
import com.selrolix.Mapper;
import com.selrolix.OutdoorLocation;
import com.selrolix.ProgressCallback;
import com.selrolix.SeamlessLocalizer;
import com.selrolix.SelroLix;
import com.selrolix.SelroLixError;
import com.selrolix.UniversalLocalizer;
import com.selrolix.UniversalLocation;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.robolectric.shadows.SensorEventBuilder;

/**
 * Indoor, outdoor, seamless and universal localization (each start stops at the licence check), the beacons live scan,
 * crowdsourcing, and a sensor log written and then replayed as selrolix.xml says.
 */
final class LocalizationSteps {
    static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    static Context context;

    static void run(Context app) throws Exception {
        context = app;
        Listener listener = new Listener();
        SelroLix.getIndoorLocalizer().selectBuilding("5e1a000000000001", listener);
        report("indoor selectBuilding");
        try {
            SelroLix.getIndoorLocalizer().registerListener(listener);
        } catch (RuntimeException e) {
            step("indoor registerListener, no building", e.getClass().getSimpleName());
        }
        SelroLix.setConfigurationParameter(1921115515, "1"); // the indoor selection: start without a building
        SelroLix.getIndoorLocalizer().registerListener(listener);
        report("indoor registerListener, selection 1");
        SelroLix.setConfigurationParameter(1921115515, null);
        SelroLix.getOutdoorLocalizer().registerListener(listener);
        report("outdoor registerListener");
        SelroLix.getSeamlessLocalizer().registerListener(listener);
        report("seamless registerListener");
        SelroLix.getUniversalLocalizer().registerListener(listener);
        report("universal registerListener");

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SelroLix.getBeaconsManager().beginScan(listener);
        report("beacons beginScan, Bluetooth off");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SelroLix.getBeaconsManager().beginScan(listener);
        advertise(1, -60);
        advertise(2, -75);
        report("beacons beginScan, levels");
        SelroLix.getBeaconsManager().endScan();

        SelroLix.getCrowdsourcing().start();
        SelroLix.getCrowdsourcing().stop();
        File[] files = new File(context.getExternalFilesDir(null), "selrolix").listFiles((dir, name) -> name.startsWith("crowdsourcing_"));
        Arrays.sort(files); // the core writes what localization hands it: only its header here
        step("crowdsourcing start, stop: the core's file", files[files.length - 1].getName() + ", " + Files.readAllLines(files[files.length - 1].toPath()));

        // the sensors log: an acquisition records the sensors, a beacon, a fix and NMEA; then it is replayed into one
        restart("<SensorsLog action=\"write\" calibration=\"calibration\" localization=\"walk\" delay=\"5\"/>");
        String live = acquire(true);
        File log = new File(context.getExternalFilesDir(null), "selrolix").listFiles((dir, name) -> name.startsWith("walk-"))[0];
        TreeMap<String, Integer> records = new TreeMap<>();
        for (String line : Files.readAllLines(log.toPath())) {
            records.merge(line.substring(0, 1), 1, Integer::sum);
        }
        step("SensorsLog action=write: an acquisition got", live + "; " + log.getName() + " records " + records);
        restart("<SensorsLog action=\"read\" calibration=\"" + log.getName() + "\" localization=\"" + log.getName() + "\" delay=\"5\"/>");
        step("SensorsLog action=read: an acquisition got", acquire(false));
        restart("");
    }

    // prints what the listener heard, once it heard something
    static void report(String what) throws InterruptedException {
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            play(50);
        }
        play(100);
        step(what, heard);
        heard.clear();
    }

    // the main looper and the SDK's clock run; the device lies still
    static void play(int millis) throws InterruptedException {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int t = 0; t < millis; t += 20) {
            for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE}) {
                float[] values = type == Sensor.TYPE_ACCELEROMETER ? new float[] {0, 0, 9.81f} : new float[] {0, 22, -40};
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type))
                        .setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    // an iBeacon of uuid f7826da6-4fa2-4e98-8024-bc5b71e0893e, major 1, heard by the scans running
    static void advertise(int minor, int rssi) {
        byte[] ad = {0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15, (byte) 0xf7, (byte) 0x82, 0x6d, (byte) 0xa6, 0x4f, (byte) 0xa2, 0x4e, (byte) 0x98,
                (byte) 0x80, 0x24, (byte) 0xbc, 0x5b, 0x71, (byte) 0xe0, (byte) 0x89, 0x3e, 0, 1, 0, (byte) minor, (byte) 0xc5};
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback scan : shadowOf(bt.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(1, new ScanResult(bt.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(ad), rssi, 0));
        }
    }

    // a map-data acquisition (it records the BLE beacons, GPS and NMEA too): on the live devices, or on the replayed log
    static String acquire(boolean live) throws Exception {
        SelroLix.setAuthentication("surveyor", "secret");
        SelroLix.setConfigurationParameter(1130550431, "896");
        Mapper mapper = SelroLix.getMapper();
        mapper.beginAcquisition("00000000000a0002", 9.1905, 45.459);
        play(live ? 600 : 3000);
        if (live) {
            advertise(1, -60);
            LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).simulateNmeaMessage("$GPGGA,120000.00,4527.54,N,00911.43,E,1,08,0.9,120.0,M,47.0,M,,*47", 0);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45.4591);
            fix.setLongitude(9.1906);
            shadowOf(locations).simulateLocation(fix);
            play(400);
        }
        Mapper.AcquisitionInfo info = mapper.getAcquisitionInfo();
        mapper.cancelAcquisition();
        return "BLE " + info.getBtleScanSamples() + ", GPS " + info.getGpsScanSamples() + ", NMEA " + info.getNmeaScanSamples() + " samples";
    }

    // the app starts the SDK again with this sensors log in selrolix.xml
    static void restart(String sensorsLog) throws Exception {
        SelroLix.releaseAll();
        File xml = new File(context.getExternalFilesDir(null), "selrolix/selrolix.xml");
        Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath())).replaceAll("<SensorsLog.*/>|</SelroLix>", "")
                .concat(sensorsLog + "</SelroLix>").getBytes());
        SelroLix.init(context, SelroLixExample.API_KEY);
    }

    // the app's listener of each job: it notes the errors and beacon levels (no localization gets past the licence check)
    static final class Listener implements SeamlessLocalizer.Listener, UniversalLocalizer.Listener, BeaconsManager.BeaconsListener,
            ProgressCallback {
        public void onLocationError(SelroLixError e) {
            heard.add("error " + error(e));
        }
        public void onError(SelroLixError e) {
            heard.add("error " + error(e));
        }
        public void onBeaconLevelUpdate(String id, float level) {
            heard.add(id + " " + level);
        }
        public void onLocationUpdate(IndoorLocation l) { }
        public void onLocationUpdate(OutdoorLocation l) { }
        public void onLocationUpdate(UniversalLocation l) { }
        public boolean onFloorChanged(Floor floor) { return true; }
        public void onTransition(Building building, Floor floor) { }
        public void onAttitudeUpdate(Attitude attitude) { }
        public void onMessage(int type, int code, String message) { }
        public void onRegistrationComplete() { }
        public void onRegistrationUpdate(int percent) { }
        public void onCompleted() { }
        public void onProgress(int percent) { }
    }
}
