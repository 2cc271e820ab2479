package com.selrolix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.selrolix.AuthenticationCallback;
import com.selrolix.BuildingManager;
import com.selrolix.ConnectionEvent;
import com.selrolix.ConnectionListener;
import com.selrolix.Crowdsourcing;
import com.selrolix.DeviceIDCallback;
import com.selrolix.Feature;
import com.selrolix.SelroLix;
import com.selrolix.SelroLixError;
import com.selrolix.server.LocalizationServer;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start of the SelroLix SDK: an app under Robolectric, pointed by selrolix.xml at the server stand-in. It does
 * the host's part and the devices' part, uses each job of the SDK (the facade's own here, then the steps of
 * MapsSteps, MapperSteps and LocalizationSteps) and prints what each returns. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SelroLixExample {
    static final String API_KEY = "00112233445566778899AABBCCDDEEFF";

    static void step(String what, Object value) {
        System.out.println(what + " -> " + value);
    }

    /** Runs the main looper (Android's part) for a while of real time, so the SDK's callbacks arrive. */
    static void pump(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String error(SelroLixError error) {
        return error.getCode() + " " + error.getMessage();
    }

    @Test
    public void run() throws Exception {
        int port = LocalizationServer.start();
        // the server's options turn on the background telemetry: usage events and location tracks
        LocalizationServer.setOptions("usage:ff;tracking-on:0:1:a:10240:20:5::60:250:10");
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getExternalFilesDir(null), "selrolix");
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "selrolix.xml"))) {
            out.write("<SelroLix><Connection address=\"127.0.0.1\" port=\"" + port + "\"/></SelroLix>");
        }
        // the device's motion sensors, which the SDK looks up at init
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        final Map<ConnectionEvent, Integer> events = new TreeMap<>();
        SelroLix.setConnectionListener(new ConnectionListener() {
            @Override
            public void onConnectionEvent(ConnectionEvent event) {
                synchronized (events) {
                    events.merge(event, 1, Integer::sum);
                }
            }
        });
        for (Object[] bad : new Object[][] {{null, API_KEY}, {context, "0011223344"}}) {
            try {
                SelroLix.init((Context) bad[0], (String) bad[1]);
            } catch (RuntimeException e) {
                step("init(" + (bad[0] == null ? "null" : "context") + ", \"" + bad[1] + "\")", e.getClass().getSimpleName());
            }
        }
        SelroLix.init(context, API_KEY);
        step("init, getVersion, isInitialized", SelroLix.getVersion() + ", " + SelroLix.isInitialized());
        facadeJobs(context);
        synchronized (events) {
            step("connection events", events);
        }

        MapsSteps.run(context);
        MapperSteps.run(context);
        LocalizationSteps.run(context);

        SelroLix.releaseAll();
        step("releaseAll, isInitialized", SelroLix.isInitialized());
        step("server got track chunks", LocalizationServer.trackChunks());
        SelroLix.init(context, API_KEY);
        step("init again, isInitialized", SelroLix.isInitialized());
        // the next session connection brings the options again, and the usage logged so far is uploaded
        authenticate();
        pump(500);
        StringBuilder usage = new StringBuilder();
        for (int type = 0; type < 8; type++) {
            usage.append(type).append('=').append(LocalizationServer.usageEvents(type)).append(' ');
        }
        step("server got usage events (type=count)", usage);
        SelroLix.releaseAll();
        synchronized (events) {
            step("connection events", events);
        }
        LocalizationServer.stop();
    }

    private static void authenticate() throws InterruptedException {
        final CountDownLatch authenticated = new CountDownLatch(1);
        SelroLix.requestAuthentication("demo", "secret", new AuthenticationCallback() {
            @Override
            public void onSuccess() {
                step("requestAuthentication", "success");
                authenticated.countDown();
            }

            @Override
            public void onError(SelroLixError e) {
                step("requestAuthentication error", error(e));
                authenticated.countDown();
            }
        });
        authenticated.await(10, TimeUnit.SECONDS);
    }

    private static void facadeJobs(Context context) throws Exception {
        try {
            SelroLix.init(context, API_KEY);
        } catch (RuntimeException e) {
            step("init again", e.getClass().getSimpleName());
        }
        step("hasUncalibratedMagnetometer", SelroLix.hasUncalibratedMagnetometer());
        for (int i = 0; i < 2; i++) {
            SelroLix.getDeviceID(new DeviceIDCallback() {
                @Override
                public void onDeviceInfoReady(String deviceId) {
                    step("getDeviceID", deviceId);
                }

                @Override
                public void onError(SelroLixError e) {
                    step("getDeviceID error", error(e));
                }
            });
            pump(100);
        }
        authenticate();
        SelroLix.setAuthentication("surveyor", "secret");
        step("setAuthentication", "surveyor");

        SelroLix.setConfigurationParameter(930455694, "true");
        SelroLix.setConfigurationParameter(1921115515, "0");
        step("setConfigurationParameter: calibration saving, indoor selection", "set");
        SelroLix.setConfigurationParameter(-1257030654, "5000");
        step("setConfigurationParameter(-1257030654, 5000)", "returned (a native key: tried through activation)");

        SelroLix.setLanguageId("it");
        final CountDownLatch found = new CountDownLatch(1);
        SelroLix.getBuildingManager().requestFeatureByTag("entrance", new BuildingManager.FeatureCallback() {
            @Override
            public void onFeatureReceived(String building, String floor, Feature feature) {
                step("setLanguageId(it), feature \"entrance\"", feature.getValue("name"));
                found.countDown();
            }

            @Override
            public void onError(SelroLixError e) {
                step("requestFeatureByTag error", error(e));
                found.countDown();
            }
        });
        for (int i = 0; i < 100 && found.getCount() > 0; i++) {
            pump(50);
        }
        SelroLix.setLanguageId("en");

        SelroLix.setWiFiScanRate(5000);
        step("setWiFiScanRate", 5000);
        SelroLix.setBackgroundMode(true);
        step("setBackgroundMode(true), isBackgroundModeEnabled", SelroLix.isBackgroundModeEnabled());
        step("getTracker", SelroLix.getTracker().getClass().getSimpleName());
        Crowdsourcing crowdsourcing = SelroLix.getCrowdsourcing();
        crowdsourcing.start();
        crowdsourcing.stop();
        step("getCrowdsourcing, start, stop", crowdsourcing.getClass().getSuperclass().getSimpleName());
    }
}
