package it.evrovik.pctmeter.example;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import it.evrovik.pctmeter.sdk.PCTMeterApplicationSDK;
import it.evrovik.pctmeter.sdk.R;
import it.evrovik.pctmeter.sdk.enums.ApplicationStatus;
import it.evrovik.pctmeter.sdk.fmcount.FMConfLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

/** The example host app: the SDK's Application, with its hooks implemented plainly. */
public class ExampleApp extends PCTMeterApplicationSDK {
    /** The app's own "contact tracing enabled" setting. */
    public boolean settingEnabled = true;

    static void print(String what, Object value) {
        System.out.println("  [app] " + what + ": " + value);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId("1:100200300400:android:0123456789abcdef")
                    .setApiKey("AIzaSyExampleKeyForTheLocalStandIn00000")
                    .setProjectId("pctmeter-example")
                    .setGcmSenderId("100200300400")
                    .build());
        }
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("pctmeter", "PCT meter", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onApplicationStatusUpdated(ApplicationStatus newApplicationStatus) {
        print("onApplicationStatusUpdated", newApplicationStatus);
    }

    @Override
    public boolean isAppSettingEnabled() {
        return settingEnabled;
    }

    @Override
    public Notification.Builder permanentNotificationBuilder() {
        return new Notification.Builder(this, "pctmeter")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("PCT meter")
                .setContentText("Scanning for contacts");
    }

    @Override
    public void onPermissionStatusChanged(int permissionStatus) {
        print("onPermissionStatusChanged", permissionStatus);
    }

    @Override
    public boolean loadCSVRowsWithCSVString(String csvString) {
        return load(new BufferedReader(new StringReader(csvString)));
    }

    @Override
    public boolean loadCSVRowsWithAssetFileName(String cssResourceFileName) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(cssResourceFileName)))) {
            return load(reader);
        } catch (IOException e) {
            print("loadCSVRowsWithAssetFileName failed", e);
            return false;
        }
    }

    private boolean load(BufferedReader reader) {
        beaconsConfig = FMConfLoader.readBeaconsFromCSVBuffer(reader);
        return !beaconsConfig.isEmpty();
    }

    @Override
    public void onMMIdChanged(long mmid, long oldId) {
        print("onMMIdChanged", oldId + " -> " + mmid);
    }
}
