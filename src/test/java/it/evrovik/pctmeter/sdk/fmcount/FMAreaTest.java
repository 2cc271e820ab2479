package it.evrovik.pctmeter.sdk.fmcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import it.evrovik.pctmeter.sdk.PCTAreaDetectionEvents;
import it.evrovik.pctmeter.sdk.PCTMeterApplicationSDK;
import it.evrovik.pctmeter.sdk.PCTSDKPreferenceManager;
import it.evrovik.pctmeter.sdk.TestApp;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FMAreaTest {
    private static final String CSV = "b1, 9.19, 45.46, x, 1, 1, 1, 1\n"
            + "b2, 9.19, 45.46, x, 1, 2, 1, 2\n"
            + "b3, 9.19, 45.46, x, 1, 3, 1, 2, 0.5\n";

    private static Beacon beacon(int minor, int rssi, long ts) {
        Beacon beacon = new Beacon.Builder().setId1(PCTMeterApplicationSDK.FMDIST_TRAKHERA_BEACON_UUID)
                .setId2("1").setId3("" + minor).setRssi(rssi).build();
        beacon.setLastCycleDetectionTimestamp(ts);
        return beacon;
    }

    private final TestApp app = (TestApp) RuntimeEnvironment.getApplication();
    private final List<FMAreaReport> reports = new CopyOnWriteArrayList<>();

    {
        app.updateAreaDetectonEventsRef(new PCTAreaDetectionEvents() {
            public void onAreaDetectionUpdateEvent(FMAreaReport report) { reports.add(report); }
            public void onAreaDetectionErrorEvent(int code, String message, Map<String, Object> info) { }
        });
    }

    @Test
    public void fmModeStartsFromCsvAfterIdChangeAndReportsRangedAreas() throws Exception {
        app.provideBeaconService();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.updateMMId(123, false);
        app.updateMMId(65535, true);
        assertTrue(app.events.toString().contains("IGNORED_NO_BEACONS_CONFIGURATION"));
        app.loadCSVRowsWithCSVString(CSV);
        FMConst.updateAreaQueueMinCount(1);
        try {
            assertNull(app.initBeaconService("t").blockingGet());
            assertTrue(TestApp.until(app::isBeaconServiceRunning));
            long now = System.currentTimeMillis();
            app.range(beacon(1, -60, now), beacon(2, -80, now));
            assertTrue(TestApp.until(() -> reports.size() == 1));
            assertEquals("P1A1", reports.get(0).getA());

            PCTSDKPreferenceManager pref = new PCTSDKPreferenceManager(app);
            assertTrue(TestApp.until(() -> pref.getLastBeginPushTime() == 0));
            pref.setLastAttemptPushTime(0); // the worker runs 45 s later
            new FMSyncTrackheraWorkManager(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                    null, 0, 0, null, null, null, null, null)).doWork();
            assertEquals(2, reports.size());
            assertNull(app.stopBeaconService("t").blockingGet());
        } finally {
            FMConst.updateAreaQueueMinCount(3);
        }
    }

    @Test
    public void unknownBeaconsReportTheFallbackArea() {
        app.loadCSVRowsWithCSVString(CSV);
        FMCoreManager core = new FMCoreManager(app);
        core.loadConfiguration(app.getBeaconsConfig(), true);
        long now = System.currentTimeMillis();
        assertTrue(core.upsert(beacon(9, -40, now), now));
        for (int i = 0; i < 3; i++) {
            core.evalUserArea(now, now - 16000);
        }
        assertEquals("UNK", core.evalAreaReport(now).getA());
    }

    @Test
    public void areaIsEvaluatedAndReportedFromCsvConfiguration() {
        app.loadCSVRowsWithCSVString(CSV);
        FMCoreManager core = new FMCoreManager(app);
        core.loadConfiguration(app.getBeaconsConfig(), FMConst.useFallBack());

        long now = System.currentTimeMillis();
        // P1A1: -60 -> 68; P1A2: -80 -> 48 plus -70 -> 58 * 0.5
        assertTrue(core.upsert(beacon(1, -60, now), now));
        assertTrue(core.upsert(beacon(2, -80, now), now));
        assertTrue(core.upsert(beacon(3, -70, now), now));
        assertFalse(core.upsert(beacon(9, -40, now), now));
        core.evalUserArea(now, now - 16000);
        core.evalUserArea(now, now - 16000);
        assertNull(core.evalAreaReport(now));
        core.evalUserArea(now, now - 16000);

        FMSyncTrackheraWorkManager.synchPush(app, app.runtimeStats(), core);
        assertEquals(1, reports.size());
        assertEquals("P1A2", reports.get(0).getA());
        assertEquals("1", reports.get(0).getP());
        assertEquals(3, reports.get(0).getC());
        assertEquals(45.46, reports.get(0).getLat(), 0);

        core.evalUserArea(now + 20000, now + 4000);
        assertEquals(0, core.detectedCount());
    }
}
