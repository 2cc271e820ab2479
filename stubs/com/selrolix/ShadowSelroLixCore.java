package com.selrolix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Stand-in for the SelroLix native core (libSelroLixCore, declared in SelroLixCore.java), the maker's binary that
 * cannot be had: a Robolectric shadow of the jni* methods the Java side calls, computing from its input.
 * It reads the map files (Map_*.gips) and tiles written by the server stand-in (format in
 * stubs/com/selrolix/server/LocalizationServer.java), builds routes through the maps' floors and their stairs point,
 * reports positions from the known positions, locations and GPS fixes written to it, moved by the steps found in the
 * accelerometer samples along the heading of the written attitude or of the accelerometer and magnetometer, and changes
 * floor from the pressure samples. It never reports the licence as activated.
 * Registered with "shadows=com.selrolix.ShadowSelroLixCore" in robolectric.properties. Robolectric calls the @Resetter
 * of such a shadow only through a ShadowProvider, so the class is one too (listed in
 * META-INF/services/org.robolectric.internal.ShadowProvider) and resets its state after each test; jniInit and
 * jniDispose reset it as well.
 */
@Implements(className = "com.selrolix.SelroLixCore", isInAndroidSdk = false)
public class ShadowSelroLixCore implements ShadowProvider {
    static final int TILE_LEVEL = 17;
    static final double STEP_METRES = 0.7, FLOOR_METRES = 4, HPA_A_FLOOR = 0.42, ARRIVED_METRES = 2;

    static final class Level {
        String id;
        int level;
        float width, height;
        final double[] corners = new double[6];

        double[] toLatLon(double x, double y) {
            double u = x / width, v = y / height;
            return new double[] {corners[2] + u * (corners[4] - corners[2]) + v * (corners[0] - corners[2]), corners[3] + u * (corners[5] - corners[3]) + v * (corners[1] - corners[3])};
        }

        double[] toPixel(double lat, double lon) {
            double a = corners[4] - corners[2], b = corners[0] - corners[2], e = corners[5] - corners[3], d = corners[1] - corners[3], det = a * d - b * e;
            double dLat = lat - corners[2], dLon = lon - corners[3];
            return new double[] {(dLat * d - b * dLon) / det * width, (a * dLon - e * dLat) / det * height};
        }

        boolean contains(double x, double y) {
            return x >= 0 && y >= 0 && x <= width && y <= height;
        }
    }

    static final class MapFile {
        String id, name, country;
        int minZoom, maxZoom;
        float linkX, linkY;
        final List<Level> floors = new ArrayList<>();

        int find(int level) {
            for (int i = 0; i < floors.size(); i++) {
                if (floors.get(i).level == level) {
                    return i;
                }
            }
            return -1;
        }

        int indexOf(int level) {
            return find(level) >= 0 ? find(level) : 0;
        }

        boolean contains(double lat, double lon) {
            double[] p = floors.get(indexOf(0)).toPixel(lat, lon);
            return floors.get(indexOf(0)).contains(p[0], p[1]);
        }
    }

    private static String dataDir;
    private static SelroLixCore.CoreListener coreListener;
    private static SelroLixCore.IndoorListener indoor;
    private static SelroLixCore.OutdoorListener outdoor;
    private static SelroLixCore.UniversalListener universal;
    private static SelroLixCore.CrwsrcListener crowdListener;
    private static StringBuilder crowd;
    private static String crowdPath;
    private static final Map<Integer, Integer> parameters = new HashMap<>();
    private static final Map<Integer, String> configParameters = new HashMap<>();
    private static final Properties configuration = new Properties();
    private static MapFile map, building;
    private static int floorIndex;
    private static final Map<String, MapFile> maps = new HashMap<>(), routingMaps = new HashMap<>();
    private static final Map<String, String> tiles = new HashMap<>(), routingTiles = new HashMap<>();
    private static final Set<String> requested = new HashSet<>();
    private static final List<String[]> tileBuildings = new ArrayList<>();
    private static double lat = Double.NaN, lon = Double.NaN, accuracy, hdop;
    private static int satellites, steps;
    private static float[] gravity, magnetic, knownAttitude, pose, destination;
    private static final float[] magneticOffset = new float[3];
    private static boolean stepArmed;
    private static float referencePressure = Float.NaN;
    private static String message;

    @Resetter
    public static synchronized void reset() {
        dataDir = null;
        coreListener = null;
        indoor = null;
        outdoor = null;
        universal = null;
        crowdListener = null;
        crowd = null;
        parameters.clear();
        configParameters.clear();
        configuration.clear();
        map = building = null;
        floorIndex = 0;
        maps.clear();
        routingMaps.clear();
        tiles.clear();
        routingTiles.clear();
        requested.clear();
        tileBuildings.clear();
        lat = lon = Double.NaN;
        accuracy = hdop = 0;
        satellites = steps = 0;
        gravity = magnetic = knownAttitude = pose = destination = null;
        magneticOffset[0] = magneticOffset[1] = magneticOffset[2] = 0;
        stepArmed = false;
        referencePressure = Float.NaN;
        message = null;
    }

    @Override
    public void reset(ClassTracker classTracker) {
        reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }

    // ======================= Setup, configuration, activation ================================

    @Implementation
    protected static synchronized void jniInit(Object context, String dataDirectory) {
        reset();
        dataDir = dataDirectory;
        jniReloadConfiguration();
    }

    @Implementation
    protected static synchronized void jniDispose() {
        reset();
    }

    @Implementation
    protected static synchronized void jniSetCoreListener(SelroLixCore.CoreListener listener) {
        coreListener = listener;
    }

    // gc_cfg.dat, as the server stand-in sends it: "version=<n>" and "key=value" lines
    @Implementation
    protected static synchronized void jniReloadConfiguration() {
        configuration.clear();
        File file = new File(dataDir + "gc_cfg.dat");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                configuration.load(in);
            } catch (IOException e) {
                throw new SelroLixCoreException("Configuration: " + e.getMessage());
            }
        }
    }

    @Implementation
    protected static synchronized int jniGetConfigurationVersion() {
        return Integer.parseInt(configuration.getProperty("version", "0"));
    }

    @Implementation
    protected static synchronized void jniSetConfigParameter(int key, String value) {
        if (value == null) {
            configParameters.remove(key);
        } else {
            configParameters.put(key, value);
        }
    }

    // the request key identifies this installation (application and data folder); the stand-in cannot check a licence
    @Implementation
    protected static synchronized byte[] jniGetRequestKey() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("SelroLix request " + dataDir).getBytes(StandardCharsets.UTF_8));
            byte[] key = new byte[16];
            System.arraycopy(digest, 0, key, 0, key.length);
            return key;
        } catch (Exception e) {
            throw new SelroLixCoreException(e.getMessage());
        }
    }

    @Implementation
    protected static synchronized int jniSetActivationKey(byte[] key) {
        return 0;
    }

    @Implementation
    protected static int jniCheckActivation() {
        return 0;
    }

    // 1/2: the sensors the indoor/other localizers ask for, from the selection (0 = the default set, nothing required;
    // the pressure tells the floors);
    // 3: the map search radius (metres, 0 = unlimited) of the configuration
    @Implementation
    protected static synchronized int jniGetParameter(short parameter) {
        switch (parameter) {
            case 1:
            case 2: {
                Integer selection = parameters.get((int) parameter);
                if (selection != null && selection != 0) {
                    return selection;
                }
                return parameter == 1 ? 0x1 | 0x2 | 0x4 | 0x10 | 0x40 | 0x80 : 0x1 | 0x2 | 0x4 | 0x10 | 0x100 | 0x200;
            }
            case SelroLixCore.PARAM_GET_MAP_SEARCH_RAY:
                return Integer.parseInt(configuration.getProperty("radius", "0"));
            default:
                return parameters.containsKey((int) parameter) ? parameters.get((int) parameter) : 0;
        }
    }

    @Implementation
    protected static synchronized boolean jniSetParameter(short parameter, int value) {
        parameters.put((int) parameter, value);
        return true;
    }

    // ======================= Maps and tiles ================================

    static MapFile readMap(String path) {
        try {
            List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals("SLXMAP 1")) {
                throw new SelroLixCoreException("Not a map file: " + path);
            }
            MapFile m = new MapFile();
            for (String line : lines) {
                String[] f = line.split(" ");
                if (f[0].equals("building")) {
                    m.id = f[1];
                    m.minZoom = Integer.parseInt(f[3]);
                    m.maxZoom = Integer.parseInt(f[4]);
                    m.country = f[5];
                    m.linkX = Float.parseFloat(f[6]);
                    m.linkY = Float.parseFloat(f[7]);
                    m.name = line.split(" ", 9)[8];
                } else if (f[0].equals("floor")) {
                    Level fl = new Level();
                    fl.id = f[1];
                    fl.level = Integer.parseInt(f[2]);
                    fl.width = Float.parseFloat(f[3]);
                    fl.height = Float.parseFloat(f[4]);
                    for (int i = 0; i < 6; i++) {
                        fl.corners[i] = Double.parseDouble(f[5 + i]);
                    }
                    m.floors.add(fl);
                }
            }
            if (m.id == null || m.floors.isEmpty()) {
                throw new SelroLixCoreException("Incomplete map file: " + path);
            }
            return m;
        } catch (IOException | RuntimeException e) {
            throw e instanceof SelroLixCoreException ? (SelroLixCoreException) e : new SelroLixCoreException("Map file " + path + ": " + e);
        }
    }

    @Implementation
    protected static synchronized void jniLoadBuilding(SelroLixCore.BuildingLoader loader, String fileName) {
        MapFile m = readMap(fileName);
        loader.loadBuilding(m.id, m.name, m.country, m.minZoom, m.maxZoom);
        for (Level fl : m.floors) {
            loader.loadFloor(m.id, fl.id, fl.level, fl.width, fl.height, fl.corners.clone());
        }
    }

    @Implementation
    protected static synchronized void jniSetMap(String fileName) {
        map = fileName == null ? null : readMap(fileName);
        floorIndex = map == null ? 0 : Math.min(floorIndex, map.floors.size() - 1);
    }

    @Implementation
    protected static synchronized void jniSwitchFloor(int level) {
        if (map != null) {
            floorIndex = map.indexOf(level);
            referencePressure = Float.NaN;
        }
    }

    @Implementation
    protected static synchronized void jniAddMapFile(String fileName, String buildingId) {
        MapFile m = readMap(fileName);
        maps.put(m.id, m);
    }

    @Implementation
    protected static synchronized void jniAddMapForUniversalRouting(String fileName, String buildingId) {
        MapFile m = readMap(fileName);
        routingMaps.put(m.id, m);
    }

    @Implementation
    protected static synchronized int jniGetTileVersion(String fileName) {
        try {
            String[] f = Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8).get(0).split(" ");
            return f[0].equals("SLXTILE") ? Integer.parseInt(f[1]) : 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    // a tile lists the buildings it overlaps: universal localization asks for their maps
    @Implementation
    protected static synchronized void jniAddTileFile(String fileName, int x, int y, int z) {
        String key = x + "/" + y + "/" + z;
        tiles.put(key, fileName);
        if (fileName == null || jniGetTileVersion(fileName) == 0) {
            if (outdoor != null && message == null) {
                message = "Tile " + key + " is not available";
                outdoor.onMessage(1, 404, message);
            }
            return;
        }
        try {
            for (String line : Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("building ")) {
                    tileBuildings.add(line.split(" "));
                }
            }
        } catch (IOException e) {
            throw new SelroLixCoreException("Tile " + fileName + ": " + e.getMessage());
        }
    }

    @Implementation
    protected static synchronized void jniAddTileForUniversalRouting(String fileName, int x, int y, int z) {
        routingTiles.put(x + "/" + y + "/" + z, fileName);
    }

    @Implementation
    protected static synchronized void jniResetMessage(int type) {
        message = null;
    }

    static int[] tileOf(double lat, double lon) {
        double n = 1 << TILE_LEVEL, r = Math.toRadians(lat);
        return new int[] {TILE_LEVEL, (int) Math.floor((lon + 180) / 360 * n), (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n)};
    }

    // ======================= Routing ================================

    static double metres(double lat0, double lon0, double lat1, double lon1) {
        return Math.hypot((lat1 - lat0) * 111132, (lon1 - lon0) * 111320 * Math.cos(Math.toRadians(lat0)));
    }

    static double[] node(MapFile m, int index, double x, double y) {
        Level fl = m.floors.get(index);
        double[] ll = fl.toLatLon(x, y);
        return new double[] {fl.level, x, y, ll[0], ll[1]};
    }

    // on one floor straight to the end; else to the stairs point, through each floor in between, and on to the end
    static List<double[]> path(MapFile m, int from, double x0, double y0, int to, double x1, double y1) {
        List<double[]> nodes = new ArrayList<>();
        add(nodes, node(m, from, x0, y0));
        for (int f = from; from != to; f += to > from ? 1 : -1) {
            add(nodes, node(m, f, m.linkX, m.linkY));
            if (f == to) {
                break;
            }
        }
        add(nodes, node(m, to, x1, y1));
        return nodes;
    }

    static void add(List<double[]> nodes, double[] node) {
        if (nodes.isEmpty() || !Arrays.equals(nodes.get(nodes.size() - 1), node)) {
            nodes.add(node);
        }
    }

    static double length(List<double[]> nodes) {
        double length = 0;
        for (int i = 1; i < nodes.size(); i++) {
            double[] a = nodes.get(i - 1), b = nodes.get(i);
            length += metres(a[3], a[4], b[3], b[4]) + Math.abs(b[0] - a[0]) * FLOOR_METRES;
        }
        return length;
    }

    static void emit(SelroLixCore.RouteResult output, List<double[]> nodes) {
        output.addRoute(0, (float) length(nodes));
        for (int i = 0; i < nodes.size(); i++) {
            double[] n = nodes.get(i);
            output.addRouteNode(i, (float) n[0], (float) n[1], (float) n[2], n[3], n[4]);
        }
    }

    static boolean onFloor(MapFile m, int index, double x, double y) {
        return m != null && index >= 0 && index < m.floors.size() && m.floors.get(index).contains(x, y);
    }

    @Implementation
    protected static synchronized void jniFindRoute(SelroLixCore.RouteResult output, String fileName, int floorA, float x0, float y0, int floorB, float x1, float y1, byte[] referenceKey) {
        MapFile m = readMap(fileName);
        boolean valid = onFloor(m, floorA, x0, y0);
        if (!valid) {
            output.addInvalidPoint(0);
        }
        if (!onFloor(m, floorB, x1, y1)) {
            output.addInvalidPoint(1);
        } else if (valid) {
            emit(output, path(m, floorA, x0, y0, floorB, x1, y1));
        }
    }

    // the tiles the two points lie in
    @Implementation
    protected static synchronized void jniRequestTilesForUniversalRouting(SelroLixCore.RouteResult output, double latitudeA, double longitudeA, double latitudeB, double longitudeB) {
        int[] a = tileOf(latitudeA, longitudeA), b = tileOf(latitudeB, longitudeB);
        output.onTileRequest(a[0], a[1], a[2]);
        if (a[1] != b[1] || a[2] != b[2]) {
            output.onTileRequest(b[0], b[1], b[2]);
        }
    }

    // an end in a building: its pixel on the floor of the building's map; an end outdoors: needs its tile
    static double[] end(String buildingId, int floor, double latitude, double longitude) {
        if (buildingId == null) {
            int[] t = tileOf(latitude, longitude);
            return routingTiles.get(t[0] + "/" + t[1] + "/" + t[2]) == null ? null : new double[] {0, 0, 0, latitude, longitude};
        }
        MapFile m = routingMaps.get(buildingId.toLowerCase());
        if (m == null || floor < 0 || floor >= m.floors.size()) {
            return null;
        }
        double[] p = m.floors.get(floor).toPixel(latitude, longitude);
        return m.floors.get(floor).contains(p[0], p[1]) ? node(m, floor, p[0], p[1]) : null;
    }

    @Implementation
    protected static synchronized void jniFindUniversalRoute(SelroLixCore.RouteResult output, String buildingA, int floorA, double latitudeA, double longitudeA, String buildingB, int floorB, double latitudeB, double longitudeB, byte[] referenceKey) {
        double[] a = end(buildingA, floorA, latitudeA, longitudeA), b = end(buildingB, floorB, latitudeB, longitudeB);
        if (a == null) {
            output.addInvalidPoint(0);
        }
        if (b == null) {
            output.addInvalidPoint(1);
        }
        if (a == null || b == null) {
            return;
        }
        List<double[]> nodes = new ArrayList<>();
        if (buildingA != null && buildingA.equalsIgnoreCase(buildingB)) {
            nodes = path(routingMaps.get(buildingA.toLowerCase()), floorA, a[1], a[2], floorB, b[1], b[2]);
        } else {
            // out of the first building by its stairs point on the ground floor, into the second by its own
            if (buildingA != null) {
                MapFile m = routingMaps.get(buildingA.toLowerCase());
                nodes.addAll(path(m, floorA, a[1], a[2], m.indexOf(0), m.linkX, m.linkY));
            } else {
                nodes.add(a);
            }
            if (buildingB != null) {
                MapFile m = routingMaps.get(buildingB.toLowerCase());
                for (double[] n : path(m, m.indexOf(0), m.linkX, m.linkY, floorB, b[1], b[2])) {
                    add(nodes, n);
                }
            } else {
                nodes.add(b);
            }
        }
        emit(output, nodes);
    }

    // ======================= Localization ================================

    @Implementation
    protected static synchronized void jniStartIndoorLocalization(SelroLixCore.IndoorListener listener, int level) {
        indoor = listener;
        if (map != null && level != SelroLixCore.ANY_FLOOR) {
            floorIndex = map.indexOf(level);
        }
        referencePressure = Float.NaN;
        listener.onReady();
    }

    @Implementation
    protected static synchronized void jniStopIndoorLocalization() {
        indoor = null;
        destination = null;
    }

    @Implementation
    protected static synchronized void jniStartOutdoorLocalization(SelroLixCore.OutdoorListener listener) {
        outdoor = listener;
        message = null;
        listener.onReady();
    }

    @Implementation
    protected static synchronized void jniStopOutdoorLocalization() {
        outdoor = null;
    }

    @Implementation
    protected static synchronized void jniStartUniversalLocalization(SelroLixCore.UniversalListener listener) {
        universal = listener;
        building = null;
        listener.onReady();
    }

    @Implementation
    protected static synchronized void jniStopUniversalLocalization() {
        universal = null;
    }

    @Implementation
    protected static synchronized void jniStartCrowdsourcing(SelroLixCore.CrwsrcListener listener, String folder) {
        crowdListener = listener;
        crowdPath = folder;
        crowd = new StringBuilder("time,kind,v1,v2,v3\n");
    }

    // the samples collected since the start, as a CSV file in the given folder
    @Implementation
    protected static synchronized void jniStopCrowdsourcing() {
        if (crowd == null) {
            return;
        }
        File file = new File(crowdPath, "crowdsourcing_" + System.currentTimeMillis() + ".csv");
        try {
            Files.write(file.toPath(), crowd.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SelroLixCoreException("Crowdsourcing: " + e.getMessage());
        } finally {
            crowd = null;
        }
        crowdListener.onFileReady(file.getPath());
    }

    static void collect(int time, int kind, double v1, double v2, double v3) {
        if (crowd != null) {
            crowd.append(time).append(',').append(kind).append(',').append(v1).append(',').append(v2).append(',').append(v3).append('\n');
        }
    }

    // kind 12: GPS fix; kind 16: known location
    @Implementation
    protected static synchronized void jniWriteLocation(int timestamp, int kind, double latitude, double longitude, float altitude, float bearing, float speed, float horizontalAccuracy) {
        collect(timestamp, kind, latitude, longitude, horizontalAccuracy);
        lat = latitude;
        lon = longitude;
        accuracy = kind == 12 ? horizontalAccuracy : 1;
        if (kind == 12 && hdop == 0) {
            hdop = horizontalAccuracy / 5;
        }
        report(timestamp);
    }

    // kind 14: known position on the current floor
    @Implementation
    protected static synchronized void jniWritePosition(int timestamp, int kind, float east, float north, float antiliveornummeter) {
        collect(timestamp, kind, east, north, antiliveornummeter);
        if (map != null) {
            double[] ll = map.floors.get(floorIndex).toLatLon(east, north);
            lat = ll[0];
            lon = ll[1];
            accuracy = 1;
            report(timestamp);
        }
    }

    // quaternion (x, y, z, w), as jniReadAttitude gives it back
    @Implementation
    protected static synchronized void jniWriteAttitude(int timestamp, int kind, float x, float y, float z, float w) {
        collect(timestamp, kind, x, y, z);
        knownAttitude = new float[] {x, y, z, w};
    }

    // an AR pose (rotation quaternion at 0..3, translation at 4..6; all NaN while tracking is paused): its horizontal move moves the position
    @Implementation
    protected static synchronized void jniWritePose(int timestamp, int kind, float[] data) {
        if (data == null || data.length < 7 || Float.isNaN(data[4])) {
            pose = null;
            return;
        }
        collect(timestamp, kind, data[4], data[5], data[6]);
        if (pose != null) {
            move(timestamp, Math.hypot(data[4] - pose[4], data[6] - pose[6]));
        }
        pose = data.clone();
    }

    // the callers pass the time first, then the sensor (0 accelerometer, 1 magnetometer, 2 gyroscope); the
    // accelerometer in g (SensorManager2 divides by 9.81): a step is a dip below 0.95 g, then a peak above 1.1 g
    @Implementation
    protected static synchronized void jniWriteInertialSensorData(int time, int sensor, float dat1, float dat2, float dat3) {
        collect(time, sensor, dat1, dat2, dat3);
        float[] v = new float[] {dat1, dat2, dat3};
        if (sensor == 1) {
            magnetic = v;
        } else if (sensor == 0) {
            gravity = v;
            double g = Math.sqrt(dat1 * dat1 + dat2 * dat2 + dat3 * dat3);
            if (g < 0.95) {
                stepArmed = true;
            } else if (g > 1.1 && stepArmed) {
                stepArmed = false;
                steps++;
                move(time, STEP_METRES);
            }
        }
    }

    // sensor 4: pressure (hPa), about 0.42 hPa a floor
    @Implementation
    protected static synchronized void jniWriteEnvironmentalSensorData(int time, int sensor, float data) {
        collect(time, sensor, data, 0, 0);
        if (sensor != 4 || map == null) {
            return;
        }
        if (Float.isNaN(referencePressure)) {
            referencePressure = data;
            return;
        }
        int target = map.indexOf(map.floors.get(floorIndex).level + (int) Math.round((referencePressure - data) / HPA_A_FLOOR));
        if (target != floorIndex && Math.abs(referencePressure - data) >= HPA_A_FLOOR / 2) {
            floorIndex = target;
            referencePressure = data;
            if (indoor != null) {
                indoor.onFloorChange(floorIndex);
            }
            if (universal != null && building == map) {
                universal.onFloorChange(floorIndex);
            }
        }
    }

    // $..GGA: satellites in use and HDOP
    @Implementation
    protected static synchronized void jniWriteNMEA(int timestamp, String data) {
        String[] f = data.split(",");
        if (f[0].endsWith("GGA") && f.length > 8 && !f[7].isEmpty() && !f[8].isEmpty()) {
            satellites = Integer.parseInt(f[7]);
            hdop = Double.parseDouble(f[8]);
        }
    }

    @Implementation
    protected static synchronized void jniWriteRadioSensorData(int time, int type, byte[] data) {
        collect(time, type, data.length, 0, 0);
    }

    static void move(int time, double distance) {
        if (Double.isNaN(lat)) {
            return;
        }
        double heading = Math.toRadians(azimuth());
        lat += Math.cos(heading) * distance / 111132;
        lon += Math.sin(heading) * distance / (111320 * Math.cos(Math.toRadians(lat)));
        accuracy += distance / 10;
        report(time);
    }

    static void report(int time) {
        if (indoor != null && map != null) {
            Level fl = map.floors.get(floorIndex);
            double[] p = fl.toPixel(lat, lon);
            indoor.onPosition(time, (float) p[0], (float) p[1], lat, lon, (byte) fl.level, (float) accuracy, steps);
            guide();
        }
        int[] t = tileOf(lat, lon);
        String key = t[0] + "/" + t[1] + "/" + t[2];
        if ((outdoor != null || universal != null) && requested.add(key)) {
            if (outdoor != null) {
                outdoor.onTileRequest(t[0], t[1], t[2]);
            } else {
                universal.onTileRequest(t[0], t[1], t[2]);
            }
        }
        if (outdoor != null) {
            outdoor.onPosition(time, lat, lon, (byte) Math.max(0, Math.min(100, 100 - 2 * accuracy)), (float) (hdop > 0 ? hdop : accuracy / 5), satellites);
        }
        if (universal != null) {
            locateBuilding();
            int level = building != null ? building.floors.get(floorIndex).level : -1;
            universal.onPosition(level, lat, lon, (float) accuracy, satellites, (float) azimuth(), time);
        }
    }

    // universal: inside a building whose map was added, or ask for the map of a building of the tiles
    static void locateBuilding() {
        MapFile inside = null;
        for (MapFile m : maps.values()) {
            if (m.contains(lat, lon)) {
                inside = m;
            }
        }
        if (inside != building) {
            building = inside;
            map = inside != null ? inside : map;
            floorIndex = inside != null ? inside.indexOf(0) : floorIndex;
            universal.onBuildingChange(inside != null ? inside.id : null);
            if (inside != null) {
                universal.onFloorChange(floorIndex);
            }
        }
        if (inside == null) {
            for (String[] b : tileBuildings) {
                if (lat >= Double.parseDouble(b[2]) && lon >= Double.parseDouble(b[3]) && lat <= Double.parseDouble(b[4]) && lon <= Double.parseDouble(b[5])
                        && requested.add(b[1])) {
                    universal.onMapRequest(b[1]);
                }
            }
        }
    }

    static float[] matrix() {
        if (knownAttitude != null) {
            float x = knownAttitude[0], y = knownAttitude[1], z = knownAttitude[2], w = knownAttitude[3];
            return new float[] {1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y),
                    2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x),
                    2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)};
        }
        if (gravity == null || magnetic == null) {
            return null;
        }
        // rows: east, north, up in device coordinates (as SensorManager.getRotationMatrix)
        float[] m = new float[] {magnetic[0] - magneticOffset[0], magnetic[1] - magneticOffset[1], magnetic[2] - magneticOffset[2]};
        float[] e = cross(m, gravity), up = normalize(gravity.clone());
        if (e == null || up == null || normalize(e) == null) {
            return null;
        }
        float[] n = cross(up, e);
        return new float[] {e[0], e[1], e[2], n[0], n[1], n[2], up[0], up[1], up[2]};
    }

    static float[] cross(float[] a, float[] b) {
        return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    static float[] normalize(float[] v) {
        double n = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (n < 1e-6) {
            return null;
        }
        for (int i = 0; i < 3; i++) {
            v[i] /= n;
        }
        return v;
    }

    // clockwise from north, of the device's y axis
    static double azimuth() {
        float[] r = matrix();
        return r == null ? 0 : (Math.toDegrees(Math.atan2(r[1], r[4])) + 360) % 360;
    }

    static double fieldStrength() {
        double s = 0;
        for (int i = 0; magnetic != null && i < 3; i++) {
            s += (magnetic[i] - magneticOffset[i]) * (magnetic[i] - magneticOffset[i]);
        }
        return Math.sqrt(s);
    }

    // fills the quaternion (x, y, z, w) and -heading in degrees; returns the heading's accuracy in degrees
    @Implementation
    protected static synchronized float jniReadAttitude(float[] data, float[] magnDeclinationAndDeviation) {
        float[] r = matrix();
        if (r == null) {
            data[0] = data[1] = data[2] = 0;
            data[3] = 1;
            magnDeclinationAndDeviation[0] = 0;
            return Float.NaN;
        }
        float w = (float) Math.sqrt(Math.max(0, 1 + r[0] + r[4] + r[8])) / 2;
        data[0] = Math.copySign((float) Math.sqrt(Math.max(0, 1 + r[0] - r[4] - r[8])) / 2, r[7] - r[5]);
        data[1] = Math.copySign((float) Math.sqrt(Math.max(0, 1 - r[0] + r[4] - r[8])) / 2, r[2] - r[6]);
        data[2] = Math.copySign((float) Math.sqrt(Math.max(0, 1 - r[0] - r[4] + r[8])) / 2, r[3] - r[1]);
        data[3] = w;
        magnDeclinationAndDeviation[0] = (float) -azimuth();
        return knownAttitude != null ? 0 : (float) Math.min(180, 5 + Math.abs(fieldStrength() - 50));
    }

    // ======================= Guidance ================================

    @Implementation
    protected static synchronized boolean jniSetDestination(int level, float x, float y, byte[] referenceKey) {
        int index = map == null ? -1 : map.find(level);
        destination = onFloor(map, index, x, y) ? new float[] {index, x, y} : null;
        return destination != null;
    }

    @Implementation
    protected static synchronized void jniCancelDestination() {
        if (destination != null && indoor != null) {
            destination = null;
            indoor.onDirection(3, 0, 0, 0, 0, 0, 0, 0);
        }
        destination = null;
    }

    @Implementation
    protected static synchronized void jniUpdateGuidance() {
        guide();
    }

    static List<double[]> guidanceRoute() {
        double[] p = map.floors.get(floorIndex).toPixel(lat, lon);
        return path(map, floorIndex, p[0], p[1], (int) destination[0], destination[1], destination[2]);
    }

    // type 2: a route to the destination (next point, its x and y, metres left, destination x and y, turn in degrees);
    // type 3: arrived, the route is cleared
    static void guide() {
        if (destination == null || indoor == null || map == null || Double.isNaN(lat)) {
            return;
        }
        List<double[]> route = guidanceRoute();
        double left = length(route);
        if (left < ARRIVED_METRES) {
            destination = null;
            indoor.onDirection(3, route.size() - 1, (float) route.get(0)[1], (float) route.get(0)[2], 0, 0, 0, 0);
            return;
        }
        double[] next = route.get(1);
        double bearing = Math.toDegrees(Math.atan2((next[4] - lon) * Math.cos(Math.toRadians(lat)), next[3] - lat));
        float turn = (float) (((bearing - azimuth()) % 360 + 540) % 360 - 180);
        indoor.onDirection(2, 1, (float) next[1], (float) next[2], (float) left, destination[1], destination[2], turn);
    }

    @Implementation
    protected static synchronized void jniGetGuidanceRoute(SelroLixCore.RouteResult output) {
        if (destination != null && map != null && !Double.isNaN(lat)) {
            emit(output, guidanceRoute());
        }
    }

    // ======================= Calibration ================================

    // counts the records of MapDataWriter (gzip or not: u8 type, i32 time, the type's values) by type; offset gets
    // the magnetometer's hard-iron offset, the centre of its samples
    static int[] countSamples(byte[] input, float[] offset) throws IOException {
        int[] counts = new int[256];
        InputStream raw = new ByteArrayInputStream(input);
        DataInputStream in = new DataInputStream(input.length > 1 && input[0] == (byte) 0x1f && input[1] == (byte) 0x8b ? new GZIPInputStream(raw) : raw);
        float[] min = new float[] {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE}, max = new float[] {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int type = in.read(); type >= 0; type = in.read()) {
            if (type == 0xFF) {
                continue;
            }
            in.readInt();
            int size;
            switch (type) {
                case 0: case 1: case 2: case 14: case 20: size = 12; break;
                case 3: case 4: case 5: size = 4; break;
                case 12: size = 24; break;
                case 15: size = 32; break;
                case 17: size = 16; break;
                case 10: case 11: case 13: case 21: size = in.readUnsignedShort(); break;
                default: return counts;
            }
            byte[] values = new byte[size];
            in.readFully(values);
            counts[type]++;
            for (int i = 0; type == 1 && i < 3; i++) {
                float v = ByteBuffer.wrap(values).getFloat(4 * i);
                min[i] = Math.min(min[i], v);
                max[i] = Math.max(max[i], v);
                offset[i] = (min[i] + max[i]) / 2;
            }
        }
        return counts;
    }

    // succeeds with enough samples: full/fast (1/2) accelerometer and magnetometer, leveled/static (3/4) accelerometer
    @Implementation
    protected static synchronized boolean jniComputeCalibration(int sensorType, double lat, double lon, byte[] samples) {
        float[] offset = new float[3];
        int[] counts;
        try {
            counts = countSamples(samples, offset);
        } catch (IOException e) {
            return false;
        }
        int needed = sensorType == 1 ? 50 : 25;
        boolean magnetometer = sensorType == 1 || sensorType == 2;
        if (counts[0] < needed || magnetometer && counts[1] < needed) {
            return false;
        }
        if (magnetometer) {
            System.arraycopy(offset, 0, magneticOffset, 0, 3);
        }
        return true;
    }

    // 0: the last magnetometer sample (less the offset) looks like the Earth's field; 4: fast calibration required;
    // 2: full calibration required (saturated)
    @Implementation
    protected static synchronized int jniCheckCalibration() {
        double strength = fieldStrength();
        return magnetic == null || strength >= 20 && strength <= 70 ? 0 : strength < 200 ? 4 : 2;
    }
}
