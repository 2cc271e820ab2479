package it.evrovik.pctmeter.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import it.evrovik.pctmeter.sdk.enums.ApplicationStatus;
import it.evrovik.pctmeter.sdk.fmcount.FMConfLoader;
import it.evrovik.pctmeter.stubs.PCTUploadServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.ScanJob;
import org.robolectric.Robolectric;

/** The host app of the tests: records what the SDK hands it; its uploads go to the stand-in server. */
public class TestApp extends PCTMeterApplicationSDK {
    public static final PCTUploadServer server = startServer();
    public ApplicationStatus status;
    public boolean settingEnabled = true;
    public final List<Integer> permissionStatuses = new ArrayList<>();
    public final List<String> events = new CopyOnWriteArrayList<>();

    private static PCTUploadServer startServer() {
        try {
            return new PCTUploadServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // altbeacon's manifest entries (its services and their job ids) are not merged into the SDK's manifest
        BeaconManager.setManifestCheckingDisabled(true);
        ScanJob.setOverrideImmediateScanJobId(208352939);
        ScanJob.setOverridePeriodicScanJobId(208352940);
        SynchTrackeraImpl.meterServiceURL = server.url();
        updateAnalyticEventsRef((evtClass, evtCode, withTime) -> events.add(evtClass + " " + evtCode));
    }

    /** Android's part: altbeacon's BeaconService answers the SDK's bind. */
    public void provideBeaconService() {
        ComponentName name = new ComponentName(this, BeaconService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(name,
                Robolectric.setupService(BeaconService.class).onBind(new Intent().setComponent(name)));
    }

    /** The radio's part: one ranging cycle handed to the range notifiers the SDK registered. */
    public void range(Beacon... beacons) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(this);
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), manager.getRangedRegions().iterator().next());
        }
    }

    /** Runs the main looper until done holds, for at most 5 s. */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Override
    public void onApplicationStatusUpdated(ApplicationStatus newApplicationStatus) {
        status = newApplicationStatus;
    }

    @Override
    public boolean isAppSettingEnabled() {
        return settingEnabled;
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
