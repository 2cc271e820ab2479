package com.selrolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The buildings, floors, maps, features, images, resources and beacons jobs against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MapsJobsTest {
    static final String HQ = "5e1a000000000001", GROUND = "5e1a000000000101", FIRST = "5e1a000000000102", LIBRARY = "5e1a000000000002";
    static final int NOT_FOUND = 3; // the server's status for an unknown id or tag, handed on as the error code

    /** Every app callback of these jobs in one: what arrives is kept in order, and must arrive on the main thread. */
    static final class Got implements BuildingManager.BuildingListCallback, BuildingManager.BuildingCallback,
            BuildingManager.FloorCallback, BuildingManager.FeatureCallback, Building.ResourceCallback, FileCallback,
            ProgressCallback, Floor.ImageCallback, Floor.FeaturesCallBack, BeaconsManager.BeaconsListCallback,
            RoutingsManager.RouteCallback {
        final List<Object> values = new CopyOnWriteArrayList<>();
        volatile boolean offMainThread, mainThreadOnly = true;

        private void add(Object value) {
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            values.add(value);
        }

        public void onError(SelroLixError error) { add(error); }
        public void onBuildingListReceived(Collection<Building> list) { add(list); }
        public void onBuildingReceived(Building result) { add(result); }
        public void onFloorReceived(Floor result) { add(result); }
        public void onFeatureReceived(String building, String floor, Feature result) { add(Arrays.asList(building, floor, result)); }
        public void onSuccess(String text) { add(text); }
        public void onFileReceived(String fileName) { add(fileName); }
        public void onCompleted() { add("completed"); }
        public void onImageReceived(Bitmap image) { add(image); }
        public void onFeaturesReceived(Collection<Feature> features) { add(features); }
        public void onBeaconsList(Collection<Beacon> beaconList) { add(beaconList); }
        public void onRouteFound(RoutingResult result) { add(result); }
        public void onProgress(int percent) { }

        /** Runs the main looper until the first result arrives, and returns it. */
        Object await() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; values.isEmpty() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(2);
            }
            assertFalse("a callback came off the main thread", offMainThread && mainThreadOnly);
            assertFalse("no callback", values.isEmpty());
            return values.get(0);
        }

        int error() throws InterruptedException {
            return ((SelroLixError) await()).getCode();
        }
    }

    /**
     * Runs what CachingBuildingManager.<method> hands to SelroLix.ensureActivated as it runs once the licence check
     * has passed: that callback, built with the given manager and arguments, given the success code (no key is made).
     */
    static void behindCheck(CachingBuildingManager manager, String method, Object... arguments) throws Exception {
        for (int i = 1; ; i++) {
            Class<?> c = Class.forName(CachingBuildingManager.class.getName() + "$" + i);
            if (c.getEnclosingMethod() != null && c.getEnclosingMethod().getName().equals(method)) {
                Constructor<?> constructor = c.getDeclaredConstructors()[0];
                Object[] values = new Object[constructor.getParameterCount()];
                values[0] = manager;
                for (int p = 1; p < values.length; p++) {
                    for (Object argument : arguments) {
                        if (constructor.getParameterTypes()[p].isInstance(argument)) {
                            values[p] = argument;
                        }
                    }
                }
                constructor.setAccessible(true);
                ((RequestQueue.RequestCallback) constructor.newInstance(values)).onResult(85, null);
                return;
            }
        }
    }

    /** Saves the maps for offline use as requestSaveOnCache does behind the check. */
    static CachingBuildingManager saveMaps(String... ids) throws Exception {
        CachingBuildingManager manager = (CachingBuildingManager) SelroLix.getBuildingManager();
        Got got = new Got();
        behindCheck(manager, "requestSaveOnCache", Arrays.asList(ids), got);
        assertEquals("completed", got.await());
        return manager;
    }

    Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
    }

    @After
    public void tearDown() {
        SelroLix.releaseAll();
    }

    @Test
    public void gatedJobsAreRefusedWithoutActivation() throws Exception {
        BuildingManager manager = SelroLix.getBuildingManager();
        Got[] got = new Got[6];
        for (int i = 0; i < got.length; i++) {
            got[i] = new Got();
        }
        manager.requestBuildingByID(HQ, got[0]);
        manager.requestFloorByID(GROUND, got[1]);
        manager.requestNearestBuildings(got[2]);
        manager.requestUserBuildings(got[3]);
        manager.requestCachedBuildings(got[4]);
        manager.requestSaveOnCache(Collections.singletonList(HQ), got[5]);
        for (Got g : got) {
            assertEquals(SelroLixError.ACTIVATION_REQUIRED, g.error());
        }
    }

    // behind the check: 0x83, the record kept in <id>.sb and used while 0x97 confirms its version
    @Test
    public void buildingByIdIsFetchedThenServedFromTheSbCacheWhileItsVersionHolds() throws Exception {
        Got got = new Got();
        behindCheck((CachingBuildingManager) SelroLix.getBuildingManager(), "requestBuildingByID", HQ.toUpperCase(), got);
        Building building = (Building) got.await();
        assertEquals(HQ, building.getId());
        assertEquals("SelroLix Headquarters", building.getName());
        assertEquals(3, building.version);
        assertEquals(1, building.type);
        Floor first = building.getFloors()[1];
        assertEquals(FIRST, first.getId());
        assertEquals(1, first.getLevel());
        assertEquals("First floor", first.getName());
        assertEquals(1000, first.getWidth(), 0);
        assertArrayEquals(new double[] {45.4602801, 9.19, 45.461, 9.19, 45.461, 9.1912808}, first.getCoordinates(), 1e-7);
        assertTrue(new File(SelrolixSdk.dataDir + HQ + ".sb").isFile());

        writeSb(HQ, "Kept record", 3);
        got = new Got();
        behindCheck(new CachingBuildingManager(context), "requestBuildingByID", HQ, got);
        assertEquals("Kept record", ((Building) got.await()).getName());

        writeSb(HQ, "Old record", 2);
        got = new Got();
        behindCheck(new CachingBuildingManager(context), "requestBuildingByID", HQ, got);
        assertEquals("SelroLix Headquarters", ((Building) got.await()).getName());
        got = new Got();
        behindCheck(new CachingBuildingManager(context), "requestBuildingByID", HQ, got);
        assertEquals("the refreshed record is kept", "SelroLix Headquarters", ((Building) got.await()).getName());
    }

    static void writeSb(String id, String name, int version) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(SelrolixSdk.dataDir + id + ".sb"))) {
            out.writeLong(Long.parseLong(id, 16));
            out.writeByte(1);
            out.writeUTF(name);
            out.writeInt(version);
            out.writeInt(0);
        }
    }

    @Test
    public void idLookupsGiveTheServersAndTheWrongKindsErrors() throws Exception {
        CachingBuildingManager manager = (CachingBuildingManager) SelroLix.getBuildingManager();
        Got got = new Got();
        behindCheck(manager, "requestFloorByID", FIRST, got);
        assertEquals("First floor", ((Floor) got.await()).getName());
        got = new Got();
        behindCheck(manager, "requestBuildingByID", "00000000000000ff", got);
        assertEquals(NOT_FOUND, got.error());
        got = new Got();
        behindCheck(manager, "requestBuildingByID", "not-an-id", got);
        assertEquals(SelroLixError.INVALID_KEY, got.error());
        got = new Got();
        behindCheck(manager, "requestFloorByID", HQ, got);
        assertEquals("a building id asked as a floor", SelroLixError.OBJECT_TYPE_ERROR, got.error());
    }

    // behind the check: 0x97/0x8E to Map_<id>.gips, loaded through jniLoadBuilding; then the lookups use that index
    @Test
    public void savedMapsServeBuildingFloorAndCachedLookups() throws Exception {
        CachingBuildingManager manager = saveMaps(HQ.toUpperCase(), LIBRARY);
        File map = new File(SelrolixSdk.dataDir + "Map_" + HQ + ".gips");
        assertTrue(map.isFile());
        Building saved = CachingBuildingManager.buildingsById.get(HQ);
        assertEquals(map.getPath(), saved.mapData);
        assertEquals(45.46069, saved.latitude, 1e-4);
        assertEquals(9.19043, saved.longitude, 1e-4);

        Got got = new Got();
        behindCheck(manager, "requestCachedBuildings", got);
        assertEquals(2, ((Collection<?>) got.await()).size());
        got = new Got();
        behindCheck(manager, "requestBuildingByID", HQ, got);
        assertEquals(map.getPath(), ((Building) got.await()).mapData);
        assertFalse("served from the map, not by 0x83", new File(SelrolixSdk.dataDir + HQ + ".sb").exists());
        got = new Got();
        behindCheck(manager, "requestFloorByID", GROUND.toUpperCase(), got);
        assertSame(CachingBuildingManager.buildingsById.get(HQ).getFloors()[0], got.await());
    }

    @Test
    public void nearestAndUserBuildingsComeFromTheServerOrElseTheSavedMaps() throws Exception {
        CachingBuildingManager manager = saveMaps(HQ);
        Got got = new Got();
        behindCheck(manager, "requestUserBuildings", got);
        assertEquals(2, ((Collection<?>) got.await()).size());

        ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        got = new Got();
        behindCheck(manager, "requestNearestBuildings", got);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4610);
        fix.setLongitude(9.1944);
        gps.simulateLocation(fix);
        List<?> nearest = new ArrayList<>((Collection<?>) got.await());
        assertEquals(LIBRARY, ((Building) nearest.get(0)).getId());
        assertEquals(2, nearest.size());

        // a failed list request falls back to the saved maps, but not when location or host is the cause
        got = new Got();
        manager.pendingCallback = got;
        manager.userBuildingsCallback.onError(new SelroLixError(SelroLixError.CONNECTION_ERROR));
        assertEquals(HQ, ((Building) ((Collection<?>) got.await()).iterator().next()).getId());
        got = new Got();
        manager.pendingCallback = got;
        manager.userBuildingsCallback.onError(new SelroLixError(SelroLixError.LOCATION_PROVIDER_DISABLED));
        assertEquals(SelroLixError.LOCATION_PROVIDER_DISABLED, got.error());
    }

    // the base manager, with no caching subclass to hand the lists on, answers them itself
    @Test
    public void baseManagerAnswersUserAndNearestBuildings() throws Exception {
        BuildingManager manager = new BuildingManager(context);
        Got got = new Got();
        manager.requestUserBuildings(got);
        assertEquals(2, ((Collection<?>) got.await()).size());
        ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        got = new Got();
        manager.requestNearestBuildings(got);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4610);
        fix.setLongitude(9.1944);
        gps.simulateLocation(fix);
        assertEquals(LIBRARY, ((Building) ((List<?>) got.await()).get(0)).getId());
    }

    @Test
    public void boundBuildingsAreListedOnTheMainThread() throws Exception {
        Got got = new Got();
        SelroLix.getBuildingManager().requestBoundBuildings(45.4605, 9.1935, 45.4615, 9.1950, got);
        Collection<?> list = (Collection<?>) got.await();
        assertEquals(1, list.size());
        assertEquals(LIBRARY, ((Building) list.iterator().next()).getId());
    }

    @Test
    public void featureByTagAndForeignId() throws Exception {
        Got got = new Got();
        SelroLix.getBuildingManager().requestFeatureByTag("shop", got);
        List<?> found = (List<?>) got.await();
        assertEquals(Arrays.asList(HQ, GROUND), found.subList(0, 2));
        Feature shop = (Feature) found.get(2);
        assertEquals("5e1a00000000f102", shop.getId());
        assertEquals(2, shop.getCategory());
        assertEquals(Arrays.asList("room", "shop"), shop.getTags());
        assertEquals("Coffee shop", shop.getValue("name"));
        assertEquals(8, shop.getPoints().length);
        assertEquals(400, shop.getPoints()[2], 0);
        assertEquals(45.46100 - 0.00072 * 100 / 800, shop.getCoordinates()[0], 1e-6);
        got = new Got();
        SelroLix.getBuildingManager().requestFeatureByTag("nowhere", got);
        assertEquals(NOT_FOUND, got.error());

        got = new Got();
        SelroLix.getBuildingManager().requestTranslateForeignID("library-milano", got);
        assertEquals(LIBRARY, got.await());
        got = new Got();
        SelroLix.getBuildingManager().requestTranslateForeignID("unknown", got);
        assertEquals(NOT_FOUND, got.error());
    }

    static Building building(String id) throws Exception {
        Got got = new Got();
        new BuildingManager(null).requestBuildingByID(id, got);
        return (Building) got.await();
    }

    @Test
    public void floorFeaturesByCategory() throws Exception {
        Got got = new Got();
        building(HQ).getFloors()[0].requestFeatures("", Collections.singletonList(2), (short) 10, got);
        Collection<?> features = (Collection<?>) got.await();
        assertEquals(1, features.size());
        Feature shop = (Feature) features.iterator().next();
        assertEquals("Coffee shop", shop.getValue("name"));
        assertEquals(0, shop.getFloorLevel());
    }

    // 0xA1 gives the version: the cached fm_<floor>-<version>.png while it matches, else 0x84 downloads it
    @Test
    public void floorImageIsCachedByVersion() throws Exception {
        Floor floor = building(HQ).getFloors()[0];
        File cached = new File(SelrolixSdk.dataDir + "fm_" + GROUND + "-0000000002.png");
        Got got = new Got();
        floor.requestImageFile(got);
        assertEquals(cached.getPath(), got.await());
        cached.setLastModified(1000000);
        got = new Got();
        floor.requestImage(got);
        assertNotNull(got.await());
        assertEquals("versions match: the cached file", 1000000, cached.lastModified());

        File old = new File(SelrolixSdk.dataDir + "fm_" + GROUND + "-0000000001.png");
        assertTrue(cached.renameTo(old));
        got = new Got();
        floor.requestImageFile(got);
        assertEquals(cached.getPath(), got.await());
        assertTrue(cached.lastModified() > 1000000);
        assertFalse(old.exists());
    }

    @Test
    public void cancellingAnImageRequestDropsTheConnectionAndTheNextRequestReconnects() throws Exception {
        Floor floor = building(HQ).getFloors()[1];
        Got got = new Got();
        floor.requestImageFile(got);
        floor.cancelImageRequest();
        got.await();
        got = new Got();
        floor.requestImageFile(got);
        assertEquals(SelrolixSdk.dataDir + "fm_" + FIRST + "-0000000001.png", got.await());
    }

    @Test
    public void cancellingAFeatureRequestDropsIt() throws Exception {
        final Floor floor = building(HQ).getFloors()[0];
        Got got = new Got();
        floor.requestFeatures("", new ArrayList<Integer>(Collections.singletonList(2)) {
            @Override
            public Iterator<Integer> iterator() {
                floor.cancelFeatureRequest(); // the app cancels while the request is being sent
                return super.iterator();
            }
        }, (short) 10, got);
        assertTrue(got.await() instanceof SelroLixError);
    }

    @Test
    public void aNewerImageWhoseDownloadFailsIsAnErrorNotTheDeletedOldFile() throws Exception {
        Floor floor = building(HQ).getFloors()[0];
        Got got = new Got();
        floor.requestImageFile(got);
        assertTrue(new File((String) got.await()).renameTo(new File(SelrolixSdk.dataDir + "fm_" + GROUND + "-0000000001.png")));
        SelrolixSdk.displayMetrics = null; // the download request (0x84) fails before it is sent
        got = new Got();
        floor.requestImageFile(got);
        assertEquals(SelroLixError.CONNECTION_ERROR, got.error());
    }

    @Test
    public void buildingResourcesAsStringAndFile() throws Exception {
        Building hq = building(HQ);
        Got got = new Got();
        hq.requestResourceString("info/welcome.txt", got);
        assertEquals("Welcome to the SelroLix Headquarters.\nOpen 8:00-18:00.", got.await());
        got = new Got();
        hq.requestResourceFile("/info/welcome.txt", got);
        File file = new File(context.getExternalFilesDir(null), "info/welcome.txt");
        assertEquals(file.getPath(), got.await());
        assertEquals("Welcome to the SelroLix Headquarters.\nOpen 8:00-18:00.", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        got = new Got();
        hq.requestResourceString("missing.txt", got);
        assertEquals(NOT_FOUND, got.error());
    }

    @Test
    public void beaconsListOfAFloorOrABuilding() throws Exception {
        Got got = new Got();
        SelroLix.getBeaconsManager().requestBeaconsList(GROUND, got);
        List<?> beacons = new ArrayList<>((Collection<?>) got.await());
        assertEquals(3, beacons.size());
        Beacon first = (Beacon) beacons.get(0);
        assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e:1:1", first.getId());
        assertEquals(200, first.getX(), 0);
        got = new Got();
        SelroLix.getBeaconsManager().requestBeaconsList(HQ, got);
        assertEquals(5, ((Collection<?>) got.await()).size());
        try {
            SelroLix.getBeaconsManager().requestBeaconsList("12", got);
            fail();
        } catch (WrongFormatException expected) {
        }
    }

    @Test
    public void floorCoordinatesRoundTrip() throws Exception {
        Floor floor = building(LIBRARY).getFloors()[0];
        assertArrayEquals(new double[] {45.4612, 9.194}, floor.getGeodeticCoordinates(0, 0), 1e-9);
        assertArrayEquals(new double[] {45.4608401, 9.194}, floor.getGeodeticCoordinates(0, 400), 1e-9);
        double[] geo = floor.getGeodeticCoordinates(150, 250);
        assertArrayEquals(new double[] {150, 250}, floor.getFloorCoordinates(geo[0], geo[1]), 1e-6);
        assertEquals(Math.PI, floor.getHeading(), 1e-3);
    }
}
