/*
 * Stand-in for the SelroLix localization server (the maker's server cannot be had).
 * A small TCP server on 127.0.0.1 speaking the plain-TCP protocol that the SDK (com.selrolix) uses with the
 * default API key 00112233445566778899AABBCCDDEEFF. It serves the buildings,
 * floors, features, beacons, resources, tiles and configuration of one plain data file
 * (stubs/selrolix/server-data.txt, its format is in its head), draws floor images from them, and keeps in memory
 * what is uploaded (device ids, map data, entries, calibrations, usage, track chunks, stream messages).
 * Activation (0xA3) is always refused: this is a licence server and no key ever leaves it.
 * setOptions(text) makes each accepted handshake carry options (0x5A, e.g. "usage:ff;tracking-on:...").
 *
 * Map file (reply to 0x8E, gzip on the wire, Map_<id>.gips on the device; read by ShadowSelroLixCore.jniLoadBuilding),
 * UTF-8 text, one record a line, fields split on blanks, the last field running to the end of the line:
 *   SLXMAP 1
 *   building <id> <version> <minZoom> <maxZoom> <country> <linkX> <linkY> <name>
 *   floor <id> <level> <width> <height> <lat0> <lon0> <lat1> <lon1> <lat2> <lon2> <name>   (one a floor, in order)
 *   beacon <floorLevel> <x> <y> <beaconId>
 * Tile file (reply to 0xAB): "SLXTILE <version> <level> <x> <y>", then "building <id> <minLat> <minLon> <maxLat> <maxLon>"
 * for each building that overlaps the tile. Configuration (0xA4, gc_cfg.dat): "version=<n>" and "key=value" lines.
 *
 * Run alone: java com.selrolix.server.LocalizationServer [port [dataFile]]; in-process: start() returns the port, stop().
 */
package com.selrolix.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

public final class LocalizationServer {
    public static final String DEFAULT_DATA = "stubs/selrolix/server-data.txt";
    static final byte[] DEFAULT_KEY = new byte[] {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
            (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF};
    static final int OK = 0x55, REJECTED = 1, DENIED = 2, NOT_FOUND = 3, NOT_READY = 4, NOT_ACTIVATED = 5;
    static final double NEAREST_METRES = 5000;
    private static LocalizationServer running;
    private static String options;

    static final class Building {
        long id;
        int type, version, minZoom, maxZoom;
        String country, name;
        float linkX, linkY;
        final List<Floor> floors = new ArrayList<>();
        final Map<String, String> resources = new HashMap<>();
    }

    static final class Floor {
        long id;
        Building building;
        int type, level, imageVersion;
        float width, height;
        final double[] corners = new double[6];
        String name;
        final List<Feature> features = new ArrayList<>();
        final List<String[]> beacons = new ArrayList<>();

        double[] toLatLon(double x, double y) {
            double u = x / width, v = y / height;
            return new double[] {corners[2] + u * (corners[4] - corners[2]) + v * (corners[0] - corners[2]), corners[3] + u * (corners[5] - corners[3]) + v * (corners[1] - corners[3])};
        }
    }

    static final class Feature {
        long id;
        int category;
        List<String> tags;
        float[] xy;
        final List<String[]> entries = new ArrayList<>();
    }

    static final class Upload {
        long id, key;
        String description;
        int[] points;
        byte[] floorOffsets, records;
    }

    final Map<Long, Building> buildings = new LinkedHashMap<>();
    final Map<Long, Floor> floors = new LinkedHashMap<>();
    final Map<String, Long> foreignIds = new HashMap<>();
    final Map<Integer, Integer> tileVersions = new HashMap<>();
    final List<String> config = new ArrayList<>();
    int configVersion;
    // what was uploaded
    final Map<String, Long> deviceIds = new HashMap<>();
    final Map<String, String> deviceInfo = new HashMap<>();
    final List<Upload> uploads = new ArrayList<>();
    final Map<String, Integer> countedEntries = new HashMap<>();
    final Map<String, String> stringEntries = new HashMap<>();
    final List<Long> finalized = new ArrayList<>();
    final List<byte[]> calibrations = new ArrayList<>();
    final Map<String, int[]> usage = new HashMap<>();
    final Map<String, byte[]> trackChunks = new HashMap<>();
    final Map<String, List<String>> streams = new HashMap<>();
    private long nextId = 0x5e1c000000000001L;
    private final ServerSocket socket;

    LocalizationServer(String dataFile, int port) throws IOException {
        load(dataFile);
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "selrolix-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on a free port with the data of stubs/selrolix/server-data.txt and returns the port. */
    public static int start() throws IOException {
        return start(DEFAULT_DATA, 0);
    }

    public static synchronized int start(String dataFile, int port) throws IOException {
        stop();
        running = new LocalizationServer(dataFile, port);
        return running.socket.getLocalPort();
    }

    public static synchronized void stop() {
        if (running != null) {
            try {
                running.socket.close();
            } catch (IOException ignored) {
            }
            running = null;
        }
    }

    /** The options of an accepted handshake (reply 0x5A and this text), null or "" for a plain 0x55. */
    public static synchronized void setOptions(String text) {
        options = text;
    }

    /** How many usage records of this event type (0xB4) the devices uploaded to the running server. */
    public static synchronized int usageEvents(int type) {
        int count = 0;
        if (running != null) {
            synchronized (running) {
                for (int[] counts : running.usage.values()) {
                    count += counts[type];
                }
            }
        }
        return count;
    }

    /** How many track chunks (0xB1) the running server keeps. */
    public static synchronized int trackChunks() {
        if (running == null) {
            return 0;
        }
        synchronized (running) {
            return running.trackChunks.size();
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = start(args.length > 1 ? args[1] : DEFAULT_DATA, args.length > 0 ? Integer.parseInt(args[0]) : 3765);
        System.out.println("SelroLix localization server stand-in listening on 127.0.0.1:" + port);
        Thread.sleep(Long.MAX_VALUE); // the acceptor is a daemon thread
    }

    private void load(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 15);
            switch (f[0]) {
                case "building": {
                    Building b = new Building();
                    b.id = hex(f[1]);
                    b.type = Integer.parseInt(f[2]);
                    b.version = Integer.parseInt(f[3]);
                    b.minZoom = Integer.parseInt(f[4]);
                    b.maxZoom = Integer.parseInt(f[5]);
                    b.country = f[6];
                    b.linkX = Float.parseFloat(f[7]);
                    b.linkY = Float.parseFloat(f[8]);
                    b.name = line.trim().split("\\s+", 10)[9];
                    buildings.put(b.id, b);
                    break;
                }
                case "floor": {
                    Floor fl = new Floor();
                    fl.building = buildings.get(hex(f[1]));
                    fl.id = hex(f[2]);
                    fl.type = Integer.parseInt(f[3]);
                    fl.level = Integer.parseInt(f[4]);
                    fl.width = Float.parseFloat(f[5]);
                    fl.height = Float.parseFloat(f[6]);
                    fl.imageVersion = Integer.parseInt(f[7]);
                    for (int i = 0; i < 6; i++) {
                        fl.corners[i] = Double.parseDouble(f[8 + i]);
                    }
                    fl.name = f[14];
                    fl.building.floors.add(fl);
                    floors.put(fl.id, fl);
                    break;
                }
                case "feature": {
                    String[] parts = line.split("\\s*\\|\\s*");
                    String[] head = parts[0].trim().split("\\s+");
                    Feature ft = new Feature();
                    ft.id = hex(head[2]);
                    ft.category = Integer.parseInt(head[3]);
                    ft.tags = Arrays.asList(head[4].split(","));
                    String[] pts = head[5].split(";");
                    ft.xy = new float[pts.length * 2];
                    for (int i = 0; i < pts.length; i++) {
                        String[] p = pts[i].split(",");
                        ft.xy[2 * i] = Float.parseFloat(p[0]);
                        ft.xy[2 * i + 1] = Float.parseFloat(p[1]);
                    }
                    for (int i = 1; i < parts.length; i++) {
                        ft.entries.add(parts[i].split("=", 2));
                    }
                    floors.get(hex(head[1])).features.add(ft);
                    break;
                }
                case "beacon":
                    floors.get(hex(f[1])).beacons.add(new String[] {f[2], f[3], f[4]});
                    break;
                case "resource":
                    buildings.get(hex(f[1])).resources.put(f[2], line.trim().split("\\s+", 4)[3].replace("\\n", "\n"));
                    break;
                case "foreign":
                    foreignIds.put(f[1], hex(f[2]));
                    break;
                case "tiles":
                    tileVersions.put(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
                    break;
                case "config":
                    configVersion = Integer.parseInt(f[1]);
                    config.addAll(Arrays.asList(f).subList(2, f.length));
                    break;
                default:
                    break;
            }
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "selrolix-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            String device = handshake(in, out);
            while (device != null) {
                s.setSoTimeout(0);
                int cmd = in.read();
                s.setSoTimeout(5000);
                if (cmd < 0 || cmd == 0x40) {
                    return;
                }
                if (cmd >= 0x61 && cmd <= 0x67) {
                    stream(cmd, in, device);
                    continue;
                }
                int id = in.readInt();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                int status = answer(cmd, in, new DataOutputStream(reply), device);
                out.writeByte(cmd);
                out.writeInt(id);
                out.writeByte(status);
                if (status == OK) {
                    reply.writeTo(out);
                }
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    // plain TCP only (flag 0x1, TLS, is not offered); accepts the default key
    private String handshake(DataInputStream in, DataOutputStream out) throws IOException {
        if (!in.readUTF().equals("GiPS") || in.readUnsignedShort() != 0x8003) {
            return null;
        }
        int flags = in.readUnsignedShort();
        if ((flags & 0x1) != 0) {
            return null;
        }
        in.readUnsignedShort();
        in.readUnsignedShort();
        byte[] key = new byte[16];
        in.readFully(key);
        String device = in.readUTF();
        String info = (flags & 0x4) != 0 ? in.readUTF() : null;
        String fix = (flags & 0x8) != 0 ? "fix " + in.readInt() / 1e7 + " " + in.readInt() / 1e7 : null;
        boolean accepted = Arrays.equals(key, DEFAULT_KEY);
        synchronized (this) {
            if (info != null) {
                deviceInfo.put(device, info);
            }
            if (fix != null) {
                streams.computeIfAbsent(device, d -> new ArrayList<>()).add(fix);
            }
        }
        String text;
        synchronized (LocalizationServer.class) {
            text = options;
        }
        boolean withOptions = accepted && text != null && !text.isEmpty();
        out.writeByte(withOptions ? 0x5A : accepted ? OK : REJECTED);
        if (!accepted || withOptions) {
            out.writeUTF(accepted ? text : "Unknown API key");
        }
        out.flush();
        return accepted ? device : null;
    }

    // stream messages, no id and no reply
    private synchronized void stream(int cmd, DataInputStream in, String device) throws IOException {
        List<String> track = streams.computeIfAbsent(device, d -> new ArrayList<>());
        switch (cmd) {
            case 0x63:
                track.add("position " + in.readFloat() + " " + in.readFloat() + " " + in.readShort() / 10f + " " + in.readUnsignedByte());
                break;
            case 0x64:
                track.add(String.format("key %016x", in.readLong()));
                break;
            case 0x67:
                track.add("location " + in.readInt() / 1e7 + " " + in.readInt() / 1e7 + " " + in.readFloat() + " " + in.readShort() / 10f + " " + in.readUnsignedByte());
                break;
            default:
                track.add(new String[] {"start-tracking", "end-tracking", null, null, "start-session", "end-session"}[cmd - 0x61]);
                break;
        }
    }

    // reads the request after [cmd][id], writes the payload of a 0x55 reply to out, returns the status
    private synchronized int answer(int cmd, DataInputStream in, DataOutputStream out, String device) throws IOException {
        switch (cmd) {
            case 0x8F:
                out.writeLong(deviceIds.computeIfAbsent(device, d -> nextId++));
                return OK;
            case 0xA3:
                in.readFully(new byte[in.readUnsignedShort()]);
                return NOT_ACTIVATED;
            case 0xA5:
                out.writeInt(configVersion);
                return OK;
            case 0xA4:
                payload(out, gzip("version=" + configVersion + "\n" + String.join("\n", config) + "\n"));
                return OK;
            case 0x83: {
                long id = in.readLong();
                if (buildings.containsKey(id)) {
                    out.writeByte(1);
                    writeBuilding(out, buildings.get(id));
                } else if (floors.containsKey(id)) {
                    out.writeByte(2);
                    writeFloor(out, floors.get(id));
                } else {
                    return NOT_FOUND;
                }
                return OK;
            }
            case 0x86: {
                final double lat = in.readInt() / 1e7, lon = in.readInt() / 1e7;
                List<Building> near = new ArrayList<>();
                for (Building b : buildings.values()) {
                    if (metres(lat, lon, centre(b)) <= NEAREST_METRES) {
                        near.add(b);
                    }
                }
                near.sort((a, b) -> Double.compare(metres(lat, lon, centre(a)), metres(lat, lon, centre(b))));
                writeBuildings(out, near);
                return OK;
            }
            case 0x87:
                in.readInt();
                in.readInt();
                writeBuildings(out, new ArrayList<>(buildings.values()));
                return OK;
            case 0x88: {
                in.readShort();
                in.readShort();
                double lat1 = in.readInt() / 1e7, lon1 = in.readInt() / 1e7, lat2 = in.readInt() / 1e7, lon2 = in.readInt() / 1e7;
                List<Building> inside = new ArrayList<>();
                for (Building b : buildings.values()) {
                    double[] c = centre(b);
                    if (c[0] >= Math.min(lat1, lat2) && c[0] <= Math.max(lat1, lat2) && c[1] >= Math.min(lon1, lon2) && c[1] <= Math.max(lon1, lon2)) {
                        inside.add(b);
                    }
                }
                writeBuildings(out, inside);
                return OK;
            }
            case 0x97:
            case 0x8E: {
                Building b = mapOf(in.readLong());
                if (b == null) {
                    return NOT_FOUND;
                }
                if (cmd == 0x97) {
                    out.writeInt(b.version);
                    out.writeByte(b.floors.size());
                } else {
                    out.writeLong(b.id);
                    payload(out, gzip(mapFile(b)));
                }
                return OK;
            }
            case 0x8D: {
                Floor fl = floors.get(in.readLong());
                String language = in.readUTF();
                List<Integer> categories = new ArrayList<>();
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    categories.add(in.readInt());
                }
                int max = in.readShort();
                String type = in.readUTF();
                if (fl == null) {
                    return NOT_FOUND;
                }
                List<Feature> found = new ArrayList<>();
                for (Feature ft : fl.features) {
                    if ((categories.isEmpty() || categories.contains(ft.category)) && (type.isEmpty() || ft.tags.contains(type) || hasEntry(ft, "type", type))
                            && (max <= 0 || found.size() < max)) {
                        found.add(ft);
                    }
                }
                out.writeInt(found.size());
                for (Feature ft : found) {
                    writeFeature(out, fl, ft, language);
                }
                return OK;
            }
            case 0xA6: {
                String language = in.readUTF(), tag = in.readUTF();
                for (Floor fl : floors.values()) {
                    for (Feature ft : fl.features) {
                        if (ft.tags.contains(tag)) {
                            out.writeLong(fl.building.id);
                            out.writeLong(fl.id);
                            writeFeature(out, fl, ft, language);
                            return OK;
                        }
                    }
                }
                return NOT_FOUND;
            }
            case 0xA1: {
                Floor fl = floors.get(in.readLong());
                if (fl == null) {
                    return NOT_FOUND;
                }
                out.writeInt(fl.imageVersion);
                return OK;
            }
            case 0x84: {
                Floor fl = floors.get(in.readLong());
                int w = in.readInt(), h = in.readInt();
                if (fl == null || fl.imageVersion == 0) {
                    return NOT_FOUND;
                }
                byte[] png = image(fl, w, h);
                out.writeInt(png.length);
                payload(out, png);
                return OK;
            }
            case 0xA7:
            case 0xA9: {
                Building b = buildings.get(in.readLong());
                String text = b == null ? null : b.resources.get(in.readUTF().replace('\\', '/').replaceFirst("^/+", ""));
                if (text == null) {
                    return NOT_FOUND;
                }
                if (cmd == 0xA7) {
                    out.writeUTF(text);
                } else {
                    payload(out, gzip(text));
                }
                return OK;
            }
            case 0xAE: {
                Long id = foreignIds.get(in.readUTF());
                if (id == null) {
                    return NOT_FOUND;
                }
                out.writeLong(id);
                return OK;
            }
            case 0x99: {
                long key = in.readLong();
                List<String[]> found = new ArrayList<>();
                for (Floor fl : floors.values()) {
                    if (fl.id == key || fl.building.id == key) {
                        found.addAll(fl.beacons);
                    }
                }
                if (found.isEmpty() && mapOf(key) == null) {
                    return NOT_FOUND;
                }
                out.writeInt(found.size());
                for (String[] beacon : found) {
                    out.writeUTF(beacon[0]);
                    out.writeFloat(Float.parseFloat(beacon[1]));
                    out.writeFloat(Float.parseFloat(beacon[2]));
                }
                return OK;
            }
            case 0xAC:
            case 0xAB: {
                int level = in.readUnsignedByte(), x = in.readInt(), y = in.readInt();
                Integer version = tileVersions.get(level);
                if (cmd == 0xAC) {
                    out.writeInt(version == null ? 0 : version);
                } else if (version == null) {
                    return NOT_FOUND;
                } else {
                    payload(out, gzip(tile(version, level, x, y)));
                }
                return OK;
            }
            case 0x89: {
                int type = in.readUnsignedByte();
                long key = type == 0 ? in.readLong() : 0;
                out.writeInt(type == 1 ? 0x4 : type == 0 && mapOf(key) != null ? 0x3 : 0);
                return OK;
            }
            case 0x8B: {
                int type = in.readUnsignedByte();
                in.readInt();
                in.readInt();
                in.readInt();
                byte[] block = new byte[in.readInt()];
                in.readFully(block);
                if (type < 1 || type > 4 || block.length <= 2) {
                    return REJECTED;
                }
                calibrations.add(block);
                return OK;
            }
            case 0x91:
            case 0x93: {
                Upload u = new Upload();
                u.key = in.readLong();
                in.readInt();
                u.description = cmd == 0x93 ? in.readUTF() : null;
                int n = cmd == 0x91 ? in.readUnsignedShort() : 0;
                u.points = new int[2 * n];
                for (int i = 0; i < 2 * n; i++) {
                    u.points[i] = in.readInt();
                }
                byte[] block = new byte[in.readInt()];
                in.readFully(block);
                DataInputStream blockIn = new DataInputStream(new ByteArrayInputStream(block));
                blockIn.readShort();
                blockIn.readInt();
                blockIn.readInt();
                if (cmd == 0x93) {
                    n = blockIn.readInt();
                    u.points = new int[2 * n];
                    u.floorOffsets = new byte[n];
                    for (int i = 0; i < n; i++) {
                        blockIn.readInt();
                        u.points[2 * i] = blockIn.readInt();
                        u.points[2 * i + 1] = blockIn.readInt();
                        u.floorOffsets[i] = blockIn.readByte();
                    }
                }
                u.records = new byte[blockIn.readInt()];
                blockIn.readFully(u.records);
                if (n == 0) {
                    return DENIED;
                }
                u.id = nextId++;
                uploads.add(u);
                out.writeLong(u.id);
                return OK;
            }
            case 0x90:
            case 0x98: {
                long key = in.readLong();
                List<Upload> found = new ArrayList<>();
                for (Upload u : uploads) {
                    if (u.key == key && (u.description != null) == (cmd == 0x98)) {
                        found.add(u);
                    }
                }
                out.writeInt(found.size());
                for (Upload u : found) {
                    out.writeLong(u.id);
                    if (cmd == 0x98) {
                        out.writeUTF(u.description);
                    }
                    out.writeShort(u.points.length / 2);
                    for (int i = 0; i < u.points.length / 2; i++) {
                        out.writeInt(u.points[2 * i]);
                        out.writeInt(u.points[2 * i + 1]);
                        if (cmd == 0x98) {
                            out.writeByte(u.floorOffsets[i]);
                        }
                    }
                }
                return OK;
            }
            case 0x92: {
                long id = in.readLong();
                return uploads.removeIf(u -> u.id == id) ? OK : NOT_FOUND;
            }
            case 0x94:
            case 0x95:
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    String first = in.readUTF(), second = in.readUTF();
                    if (cmd == 0x94) {
                        countedEntries.merge(first + "=" + second, in.readInt(), Integer::sum);
                    } else {
                        stringEntries.put(second, first);
                    }
                }
                return OK;
            case 0x96: {
                long key = in.readLong();
                if (uploads.stream().noneMatch(u -> u.key == key)) {
                    return NOT_READY;
                }
                finalized.add(key);
                return OK;
            }
            case 0xB4: {
                int[] counts = usage.computeIfAbsent(device, d -> new int[256]);
                for (int n = in.readInt(); n > 0; n--) {
                    counts[in.readUnsignedByte()]++;
                    in.readInt();
                }
                return OK;
            }
            case 0xB1: {
                String chunk = device + "/" + in.readInt() + "/" + in.readUnsignedShort();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                trackChunks.put(chunk, data);
                return OK;
            }
            default:
                throw new IOException("Unknown command " + cmd);
        }
    }

    private Building mapOf(long id) {
        Floor fl = floors.get(id);
        return fl != null ? fl.building : buildings.get(id);
    }

    static long hex(String s) {
        return Long.parseUnsignedLong(s, 16);
    }

    static double[] centre(Building b) {
        double lat = 0, lon = 0;
        for (Floor fl : b.floors) {
            lat += (fl.corners[0] + fl.corners[2] + fl.corners[4]) / 3 / b.floors.size();
            lon += (fl.corners[1] + fl.corners[3] + fl.corners[5]) / 3 / b.floors.size();
        }
        return new double[] {lat, lon};
    }

    static double metres(double lat, double lon, double[] to) {
        double dy = (to[0] - lat) * 111132, dx = (to[1] - lon) * 111320 * Math.cos(Math.toRadians(lat));
        return Math.hypot(dx, dy);
    }

    static void payload(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static void writeBuildings(DataOutputStream out, List<Building> list) throws IOException {
        out.writeInt(list.size());
        for (Building b : list) {
            writeBuilding(out, b);
        }
    }

    static void writeBuilding(DataOutputStream out, Building b) throws IOException {
        out.writeLong(b.id);
        out.writeByte(b.type);
        out.writeUTF(b.name);
        out.writeInt(b.version);
        out.writeInt(b.floors.size());
        for (Floor fl : b.floors) {
            writeFloor(out, fl);
        }
    }

    static void writeFloor(DataOutputStream out, Floor fl) throws IOException {
        out.writeLong(fl.id);
        out.writeByte(fl.type);
        out.writeByte(fl.level);
        out.writeUTF(fl.name);
        out.writeFloat(fl.width);
        out.writeFloat(fl.height);
        for (double c : fl.corners) {
            out.writeInt((int) Math.round(c * 1e7));
        }
    }

    static boolean hasEntry(Feature ft, String key, String value) {
        for (String[] e : ft.entries) {
            if (e[0].equals(key) && e[1].equals(value)) {
                return true;
            }
        }
        return false;
    }

    // entries without a language suffix, then those of the asked language under the plain key (the client keeps the last)
    static void writeFeature(DataOutputStream out, Floor fl, Feature ft, String language) throws IOException {
        out.writeLong(ft.id);
        out.writeInt(ft.category);
        out.writeShort(ft.tags.size());
        for (String tag : ft.tags) {
            out.writeUTF(tag);
        }
        out.writeShort(ft.xy.length / 2);
        for (int i = 0; i < ft.xy.length; i += 2) {
            double[] ll = fl.toLatLon(ft.xy[i], ft.xy[i + 1]);
            out.writeFloat(ft.xy[i]);
            out.writeFloat(ft.xy[i + 1]);
            out.writeInt((int) Math.round(ll[0] * 1e7));
            out.writeInt((int) Math.round(ll[1] * 1e7));
        }
        List<String[]> entries = new ArrayList<>();
        for (String[] e : ft.entries) {
            if (!e[0].contains(".")) {
                entries.add(e);
            }
        }
        for (String[] e : ft.entries) {
            if (e[0].toLowerCase(Locale.ROOT).endsWith("." + language.toLowerCase(Locale.ROOT))) {
                entries.add(new String[] {e[0].substring(0, e[0].lastIndexOf('.')), e[1]});
            }
        }
        out.writeShort(entries.size());
        for (String[] e : entries) {
            out.writeUTF(e[0]);
            out.writeUTF(e[1]);
        }
    }

    static String mapFile(Building b) {
        StringBuilder s = new StringBuilder("SLXMAP 1\n");
        s.append(String.format(Locale.ROOT, "building %016x %d %d %d %s %s %s %s\n", b.id, b.version, b.minZoom, b.maxZoom, b.country, b.linkX, b.linkY, b.name));
        for (Floor fl : b.floors) {
            s.append(String.format(Locale.ROOT, "floor %016x %d %s %s %.7f %.7f %.7f %.7f %.7f %.7f %s\n", fl.id, fl.level, fl.width, fl.height,
                    fl.corners[0], fl.corners[1], fl.corners[2], fl.corners[3], fl.corners[4], fl.corners[5], fl.name));
        }
        for (Floor fl : b.floors) {
            for (String[] beacon : fl.beacons) {
                s.append("beacon ").append(fl.level).append(' ').append(beacon[1]).append(' ').append(beacon[2]).append(' ').append(beacon[0]).append('\n');
            }
        }
        return s.toString();
    }

    String tile(int version, int level, int x, int y) {
        double n = 1 << level;
        double west = x / n * 360 - 180, east = (x + 1) / n * 360 - 180;
        double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
        StringBuilder s = new StringBuilder(String.format(Locale.ROOT, "SLXTILE %d %d %d %d\n", version, level, x, y));
        for (Building b : buildings.values()) {
            double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
            // the four corners of each floor
            for (Floor fl : b.floors) {
                for (int corner = 0; corner < 4; corner++) {
                    double[] c = fl.toLatLon(corner % 2 * fl.width, corner / 2 * fl.height);
                    minLat = Math.min(minLat, c[0]);
                    maxLat = Math.max(maxLat, c[0]);
                    minLon = Math.min(minLon, c[1]);
                    maxLon = Math.max(maxLon, c[1]);
                }
            }
            if (maxLat >= south && minLat <= north && maxLon >= west && minLon <= east) {
                s.append(String.format(Locale.ROOT, "building %016x %.7f %.7f %.7f %.7f\n", b.id, minLat, minLon, maxLat, maxLon));
            }
        }
        return s.toString();
    }

    // the floor plan drawn to fit the asked screen size: outline, features, beacons
    static byte[] image(Floor fl, int w, int h) throws IOException {
        double scale = w > 0 && h > 0 ? Math.min(w / fl.width, h / fl.height) : 1;
        BufferedImage img = new BufferedImage(Math.max(1, (int) (fl.width * scale)), Math.max(1, (int) (fl.height * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
        for (Feature ft : fl.features) {
            int n = ft.xy.length / 2;
            int[] xs = new int[n], ys = new int[n];
            for (int i = 0; i < n; i++) {
                xs[i] = (int) (ft.xy[2 * i] * scale);
                ys[i] = (int) (ft.xy[2 * i + 1] * scale);
            }
            if (n > 2) {
                g.drawPolygon(xs, ys, n);
            } else if (n == 2) {
                g.drawLine(xs[0], ys[0], xs[1], ys[1]);
            } else {
                g.fillOval(xs[0] - 3, ys[0] - 3, 6, 6);
            }
        }
        g.setColor(Color.BLUE);
        for (String[] beacon : fl.beacons) {
            g.fillOval((int) (Float.parseFloat(beacon[1]) * scale) - 2, (int) (Float.parseFloat(beacon[2]) * scale) - 2, 4, 4);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }
}
