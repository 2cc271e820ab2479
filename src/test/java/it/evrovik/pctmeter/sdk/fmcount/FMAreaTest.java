package it.evrovik.pctmeter.sdk.fmcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.evrovik.pctmeter.sdk.PCTAreaDetectionEvents;
import it.evrovik.pctmeter.sdk.PCTMeterApplicationSDK;
import it.evrovik.pctmeter.sdk.TestApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    @Test
    public void areaIsEvaluatedAndReportedFromCsvConfiguration() {
        TestApp app = (TestApp) RuntimeEnvironment.getApplication();
        List<FMAreaReport> reports = new ArrayList<>();
        app.updateAreaDetectonEventsRef(new PCTAreaDetectionEvents() {
            public void onAreaDetectionUpdateEvent(FMAreaReport report) { reports.add(report); }
            public void onAreaDetectionErrorEvent(int code, String message, Map<String, Object> info) { }
        });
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
