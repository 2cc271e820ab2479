package com.selrolix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.selrolix.Building;
import com.selrolix.BuildingManager;
import com.selrolix.DeviceIDCallback;
import com.selrolix.Feature;
import com.selrolix.Floor;
import com.selrolix.SelroLix;
import com.selrolix.SelroLixError;
import com.selrolix.server.LocalizationServer;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start of the SelroLix SDK: an app under Robolectric, pointed by selrolix.xml at the server stand-in. It does
 * the host's part and the devices' part, and prints the device id, the bound buildings, a feature by tag, a floor
 * image's size and one call behind the licence check. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SelroLixExample {
    static final String API_KEY = "00112233445566778899AABBCCDDEEFF";
    static final String HQ = "5e1a000000000001";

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

    /** Prints what a job hands to its callback and keeps it. */
    static final class Job implements BuildingManager.BuildingListCallback, BuildingManager.BuildingCallback,
            BuildingManager.FeatureCallback, Floor.ImageCallback, DeviceIDCallback {
        final String name;
        volatile Object value;

        Job(String name) {
            this.name = name;
        }

        void done(Object result) {
            step(name, result);
            value = result;
        }

        public void onError(SelroLixError error) { done("error " + error(error)); }
        public void onBuildingListReceived(Collection<Building> list) {
            List<String> names = new ArrayList<>();
            for (Building b : list) {
                names.add(b.getName() + " (" + b.getId() + ", " + b.getFloors().length + " floors)");
            }
            done(names);
            value = list;
        }
        public void onBuildingReceived(Building result) { done(result.getName()); }
        public void onFeatureReceived(String building, String floor, Feature f) { done(building + " / " + floor + ": " + f.getValue("name") + " " + f.getTags()); }
        public void onImageReceived(Bitmap image) { done("Bitmap " + image.getWidth() + "x" + image.getHeight()); }
        public void onDeviceInfoReady(String deviceId) { done(deviceId); }
        public void onProgress(int percent) { }
    }

    interface Call {
        void start(Job job) throws Exception;
    }

    static Job ask(String name, Call call) throws Exception {
        Job job = new Job(name);
        call.start(job);
        for (int i = 0; i < 500 && job.value == null; i++) {
            pump(20);
        }
        return job;
    }

    @Test
    public void run() throws Exception {
        int port = LocalizationServer.start();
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
        SelroLix.init(context, API_KEY);
        step("init, getVersion, isInitialized", SelroLix.getVersion() + ", " + SelroLix.isInitialized());
        final BuildingManager buildings = SelroLix.getBuildingManager();
        ask("getDeviceID", job -> SelroLix.getDeviceID(job));
        Object boundBuildings = ask("requestBoundBuildings", job -> buildings.requestBoundBuildings(45.45, 9.18, 45.47, 9.20, job)).value;
        final Floor ground = ((Collection<Building>) boundBuildings).iterator().next().getFloors()[0];
        ask("requestFeatureByTag shop", job -> buildings.requestFeatureByTag("shop", job));
        ask("Floor.requestImage", job -> ground.requestImage(job));
        // behind the activation check: the licence server refuses it, so the app's callback gets the refusal
        ask("requestBuildingByID", job -> buildings.requestBuildingByID(HQ, job));
        SelroLix.releaseAll();
        LocalizationServer.stop();
    }
}
