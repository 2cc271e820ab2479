package it.evrovik.pctmeter.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import it.evrovik.pctmeter.sdk.enums.ApplicationStatus;
import it.evrovik.pctmeter.sdk.enums.Distance;
import it.evrovik.pctmeter.sdk.pctmeter.THWorkheraService;
import it.evrovik.pctmeter.sdk.utils.BeaconDto;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MeterModeTest {
    private final TestApp app = (TestApp) RuntimeEnvironment.getApplication();

    private static BeaconDto dto(long id, Distance distance, int rssi, long timestmp) {
        BeaconDto dto = new BeaconDto(id, rssi, distance, 1.0, 0, 0);
        dto.timestmp = timestmp;
        return dto;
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
    public void uploadPostsStoredBeaconsGrouped() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            app.updateMMId(123, false);
            long now = System.currentTimeMillis() / 1000L;
            new StorageManager(app).insertBeacon(Arrays.asList(
                    dto(7, Distance.NEAR, -60, now), dto(7, Distance.NEAR, -70, now + 5), dto(8, Distance.FAR, -80, now + 6)));

            SynchTrackeraImpl sync = new SynchTrackeraImpl(app.runtimeStats());
            sync.whSrvc = new THWorkheraService("http://127.0.0.1:" + server.getAddress().getPort() + "/savePCTInfo");
            sync.synchData(app, false);

            JSONObject body = new JSONObject(bodies.poll(10, TimeUnit.SECONDS));
            assertEquals(123, body.getLong("i"));
            assertEquals(new PCTSDKPreferenceManager(app).getDeviceUUID(), body.getJSONObject("d").getString("id"));
            JSONArray z = body.getJSONArray("z");
            assertEquals(2, z.length());
            assertEquals(7, z.getJSONObject(0).getLong("identifier"));
            assertEquals(15, z.getJSONObject(0).getInt("interval"));
            assertEquals(8, z.getJSONObject(1).getLong("identifier"));

            PCTSDKPreferenceManager pref = new PCTSDKPreferenceManager(app);
            for (int i = 0; i < 100 && pref.getLastInteractionPushTime() == 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(System.currentTimeMillis() / 1000L, pref.getLastInteractionPushTime(), 2);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void minuteCycleFollowsPermissions() {
        new PCTMeterApplicationSDK.AlarmReceiver().onReceive(app, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApplicationStatus.INACTIVE, app.status);
        assertEquals(Arrays.asList(1), app.permissionStatuses);
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        new PCTMeterApplicationSDK.AlarmReceiver().onReceive(app, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApplicationStatus.ACTIVE, app.status);
        assertEquals(Arrays.asList(1, 0), app.permissionStatuses);
    }
}
