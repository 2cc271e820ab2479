package it.evrovik.pctmeter.sdk;

import android.app.Notification;

import it.evrovik.pctmeter.sdk.enums.ApplicationStatus;
import it.evrovik.pctmeter.sdk.fmcount.FMConfLoader;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** The host app of the tests: records what the SDK hands it. */
public class TestApp extends PCTMeterApplicationSDK {
    public ApplicationStatus status;
    public final List<Integer> permissionStatuses = new ArrayList<>();

    @Override
    public void onApplicationStatusUpdated(ApplicationStatus newApplicationStatus) {
        status = newApplicationStatus;
    }

    @Override
    public boolean isAppSettingEnabled() {
        return true;
    }

    @Override
    public Notification.Builder permanentNotificationBuilder() {
        return new Notification.Builder(this);
    }

    @Override
    public void onPermissionStatusChanged(int permissionStatus) {
        permissionStatuses.add(permissionStatus);
    }

    @Override
    public boolean loadCSVRowsWithCSVString(String csvString) {
        beaconsConfig = FMConfLoader.readBeaconsFromCSVBuffer(new BufferedReader(new StringReader(csvString)));
        return true;
    }

    @Override
    public boolean loadCSVRowsWithAssetFileName(String cssResourceFileName) {
        return false;
    }
}
