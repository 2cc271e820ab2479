/*
 * Holds the SDK's process-wide static state and helpers. initialize must run first: it parses the
 * API key and an optional XML config, picks the sensor and storage implementations, and opens the
 * request session. The synchronized getters then lazily build singletons that are cleared on each
 * initialize. A single int state, guarded by the class lock, moves between idle, localizing,
 * calibrating, mapping and testing through enterState, changeState, releaseState and the leave
 * methods. Network helpers stream length-prefixed downloads, report results on the main thread and
 * count connection events so that listeners hear only transitions.
 */
package com.selrolix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

abstract class SelrolixSdk {
    /**
     * Mode values read by changeState and releaseState; any value other than INDOOR takes their
     * outdoor branch.
     */
    static final class Mode {
        private static int THIRD_;
        public static final int OUTDOOR;
        public static final int INDOOR;

        protected Mode() {
            super();
        }
        
        static {
            INDOOR = 1;
            OUTDOOR = 2;
            THIRD_ = 3;
        }
    }
    
    /**
     * Values stored in SelrolixSdk.state. WAITING shares 2 with CALIBRATING, so a comparison
     * against CALIBRATING also matches WAITING, and VALUES lists 2 once.
     */
    static final class State
    {
        private static final int[] VALUES;
        public static final int CALIBRATING;
        public static final int WAITING;
        public static final int MAPPING;
        public static final int IDLE;
        public static final int OUTDOOR_LOCALIZING;
        public static final int BOTH_LOCALIZING;
        public static final int INDOOR_LOCALIZING;
        public static final int TESTING;
        
        static {
            IDLE = 1;
            CALIBRATING = 2;
            WAITING = 2;
            INDOOR_LOCALIZING = 3;
            MAPPING = 4;
            TESTING = 5;
            OUTDOOR_LOCALIZING = 6;
            BOTH_LOCALIZING = 7;
            VALUES = new int[] { 1, 2, 3, 4, 5, 6, 7 };
        }
        
        /**
         * Returns a copy so callers cannot alter the shared VALUES array.
         */
        public static int[] getValues() {
            return State.VALUES.clone();
        }
        
        protected State() {
            super();
        }
    }
    
    private static String configFilePath_;
    /**
     * Progress of the current download in eighths of the file: 0 at the start, about 8 once every
     * announced byte has arrived (see downloadFile).
     */
    private static float downloadProgress_;
    private static ConnectivityManager connectivityManager_;
    
    /**
     * Sensor manager set aside by applyOption while a custom one is installed; null when no
     * override is active.
     */
    private static SensorManager2 savedSensorLogger_;
    private static WifiManager wifiManager_;
    static RequestQueue session;
    static BaseLocationService storage;
    static SensorManager2 sensorLogger;
    static boolean sensorsListening_;
    static boolean initialized;
    static String language;
    static boolean sensorsOverridden;
    static boolean uncalibratedMagnetometer_;
    /**
     * Kept as a non-negative magnitude by setWiFiScanRate and reset to 0 by initialize.
     */
    static int wifiScanRate_;
    static boolean offlineModeEnabled_;
    static boolean backgroundMode;
    static boolean busy;
    static DisplayMetrics displayMetrics;
    /**
     * Ends with "/selrolix/", so file names are appended directly, as resolveXmlPath and
     * downloadFile do.
     */
    static String dataDir;
    static boolean isDefaultKey;
    /**
     * Current activity, one of State's values, changed through the synchronized transition methods
     * below and reset to IDLE by initialize.
     */
    static int state;
    private static IndoorLocalizer indoorLocalizer_;
    private static OutdoorLocalizer outdoorLocalizer_;
    private static SeamlessLocalizer seamlessLocalizer_;
    private static UniversalLocalizer universalLocalizer_;
    private static CalibrationManager calibrationManager_;
    private static BuildingManager buildingManager_;
    private static Mapper mapper_;
    private static Tracker tracker_;
    private static BeaconsManager beaconsManager_;
    private static SensorPositioner remoteService_;
    private static RoutingsManager routingsManager_;
    static Context context;
    static byte[] key;
    static String host;
    static Integer port;
    static ConnectionListener connectionListener;
    /**
     * Last event recorded by dispatchConnectionEvent; it starts as OFFLINE, so a first OFFLINE
     * event is not reported.
     */
    private static ConnectionEvent lastConnectionEvent_;
    /**
     * Monitor on which waitForDeviceId blocks until the connect callback signals.
     */
    private static final Object deviceIdLock_ = new Object();
    /**
     * Number of ESTABLISHED events not yet matched by CLOSED; LOST and OFFLINE reset it to zero.
     */
    private static int connectionCount_;
    static Comparator fileByModifiedComparator;
    
    static {
        // Reported by hasUncalibratedMagnetometer; initialize sets it back to true.
        SelrolixSdk.uncalibratedMagnetometer_ = true;
        SelrolixSdk.state = State.IDLE;
        SelrolixSdk.indoorLocalizer_ = null;
        SelrolixSdk.outdoorLocalizer_ = null;
        SelrolixSdk.seamlessLocalizer_ = null;
        SelrolixSdk.universalLocalizer_ = null;
        SelrolixSdk.calibrationManager_ = null;
        SelrolixSdk.buildingManager_ = null;
        SelrolixSdk.mapper_ = null;
        SelrolixSdk.tracker_ = null;
        SelrolixSdk.beaconsManager_ = null;
        SelrolixSdk.remoteService_ = null;
        SelrolixSdk.routingsManager_ = null;
        SelrolixSdk.context = null;
        SelrolixSdk.key = null;
        // Default server. A host encoded in the API key replaces it, and the config file's
        // Connection element then replaces either.
        SelrolixSdk.host = "localization.server.example";
        SelrolixSdk.port = 3765;
        SelrolixSdk.connectionListener = null;
        SelrolixSdk.lastConnectionEvent_ = ConnectionEvent.OFFLINE;
        SelrolixSdk.connectionCount_ = 0;
        // Orders files by last-modified time, oldest first.
        SelrolixSdk.fileByModifiedComparator = new Comparator<File>() {
            @Override
            public int compare(final File file, final File file2) {
                return Long.valueOf(file.lastModified()).compareTo(file2.lastModified());
            }
        };
    }
    
    /**
     * Scales by 10^decimals, rounds half up to a whole number and scales back. Example:
     * round(3.14159, 2) turns 314.159 into 314, giving 3.14.
     */
    static double round(final double value, final int decimals) {
        return Math.round(value * Math.pow(10.0, decimals)) / Math.pow(10.0, decimals);
    }
    
    /**
     * Reads one length-prefixed file from the session connection into path, or into path.zip and
     * then gunzips it into path when zipped. Each file counts as 8 progress units out of total, so
     * success returns about done + 8. On failure both files are deleted, session.connection is
     * cleared, the callback gets an error on the main thread and 0 is returned.
     */
    static int downloadFile(final String path, final int total, final int done, final boolean zipped, final ProgressCallback progressCallback) {
        String downloadPath = path;
        if (zipped) {
            downloadPath = path + ".zip";
        }
        try {
            // the payload is preceded by its length
            int remaining = SelrolixSdk.session.connection.getInput().readInt();
            final byte[] buffer = new byte[16384];
            // An eighth of the payload, so downloadProgress_ climbs from 0 toward 8 as bytes
            // arrive.
            final float stepBytes = remaining / 8.0f;
            float received = 0.0f;
            SelrolixSdk.downloadProgress_ = 0.0f;
            try (final FileOutputStream fileOutputStream = new FileOutputStream(downloadPath)) {
                int lastReported = 0;
                while (remaining > 0) {
                    // Reads at most 16384 bytes and never past the announced length, so bytes that
                    // follow this payload on the stream stay unread.
                    final int read = SelrolixSdk.session.connection.getInput().read(buffer, 0, (remaining > 16384) ? 16384 : remaining);
                    if (read == -1) {
                        break;
                    }
                    received += read;
                    SelrolixSdk.downloadProgress_ = received / stepBytes;
                    remaining -= read;
                    fileOutputStream.write(buffer, 0, read);
                    // Example: with total 16, done 8 and half of this file received, progress is 4
                    // and percent is (8 + 4) / 16 * 100 = 75. The callback fires on the main
                    // thread only after percent has moved at least 10 points since the last
                    // report.
                    final int percent = (int)((done + SelrolixSdk.downloadProgress_) / total * 100.0f);
                    if (percent - lastReported >= 10) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                progressCallback.onProgress(percent);
                            }
                        });
                        lastReported = percent;
                    }
                }
                // A stream that ended early leaves bytes outstanding; the exception falls to the
                // catch blocks below, which delete the partial files.
                if (remaining != 0) {
                    throw new InvalidDataException();
                }
                fileOutputStream.flush();
            }
            // The cast drops any fraction of the progress units.
            final int doneNow = done + (int)SelrolixSdk.downloadProgress_;
            final File file = new File(SelrolixSdk.dataDir);
            if (!file.exists()) {
                file.mkdir();
            }
            if (zipped) {
                final byte[] unzipBuffer = new byte[16384];
                try (final FileInputStream fileInputStream = new FileInputStream(downloadPath);
                     final GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
                     final FileOutputStream unzipped = new FileOutputStream(path)) {
                    while (true) {
                        final int read = gzipInputStream.read(unzipBuffer, 0, 16384);
                        if (read == -1) {
                            break;
                        }
                        unzipped.write(unzipBuffer, 0, read);
                    }
                    unzipped.flush();
                }
                // The compressed copy is removed once unpacked, leaving only path.
                new File(downloadPath).delete();
                return doneNow;
            }
            return doneNow;
        }
        catch (IOException ex) {
            new File(path).delete();
            new File(downloadPath).delete();
            // The connection is dropped because its read position is unknown after a failed
            // transfer.
            SelrolixSdk.session.connection = null;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    progressCallback.onError(new SelroLixError(SelroLixError.CONNECTION_ERROR));
                }
            });
            return 0;
        }
        catch (Exception ex2) {
            new File(path).delete();
            new File(downloadPath).delete();
            SelrolixSdk.session.connection = null;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    progressCallback.onError(new SelroLixError(SelroLixError.STORAGE_FAILURE));
                }
            });
            return 0;
        }
    }
    
    /**
     * Built on first use under the class lock. Later calls return the same instance until
     * initialize clears it; the other getters follow the same pattern.
     */
    static synchronized BuildingManager getBuildingManager() {
        checkInitialized();
        if (SelrolixSdk.buildingManager_ == null) {
            SelrolixSdk.buildingManager_ = new CachingBuildingManager(SelrolixSdk.context);
        }
        return SelrolixSdk.buildingManager_;
    }
    
    /**
     * Zero-padded to 16 lowercase hex digits. Negative values print their two's-complement bits,
     * e.g. -1 gives ffffffffffffffff.
     */
    static String toHex16(final long n) {
        return String.format("%016x", n);
    }
    
    /**
     * Returns dataDir plus the attribute's relative path, or "" when the attribute is absent;
     * initialize treats "" as missing.
     */
    private static String resolveXmlPath(final Element element, final String attribute) {
        if (element.hasAttribute(attribute)) {
            return SelrolixSdk.dataDir + element.getAttribute(attribute);
        }
        return "";
    }
    
    /**
     * Masks with 0xFF so a negative byte prints as two digits, e.g. -1 becomes "ff".
     */
    static String toHexString(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length << 1);
        for (int i = 0, length = bytes.length; i < length; ++i) {
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
    
    static void checkCoordinates(final double latitude, final double longitude) {
        // The comparisons are negated so that NaN, which fails every comparison, is rejected as
        // well.
        if (!(latitude >= -90.0) || !(latitude <= 90.0) || !(longitude >= -180.0) || !(longitude <= 180.0)) {
            throw new InvalidCoordinateException();
        }
    }
    
    /**
     * Starts an exclusive activity, allowed only from IDLE. Any other state, including a
     * localizing one, counts as nesting.
     */
    static synchronized void enterState(final int newState) throws NestedActionException {
        if (SelrolixSdk.state != State.IDLE) {
            throw new NestedActionException();
        }
        SelrolixSdk.state = newState;
    }
    
    /**
     * Type 0 records a primary emitter in stateIndexes and type 1 a secondary one in modeIndexes,
     * each keyed by id with its RSSI, and the current sensor manager is notified. Any other type
     * is only logged.
     */
    static void storeParameter(final int type, final String id, final int rssi) {
        if (type != 0) {
            if (type != 1) {
                Log.e("EMITTER", "UNKNOWN");
                return;
            }
            LocalizationState.modeIndexes.put(id, rssi);
            SelrolixSdk.sensorLogger.onSecondaryEmitterAdded();
            return;
        }
        LocalizationState.stateIndexes.put(id, rssi);
        SelrolixSdk.sensorLogger.onPrimaryEmitterAdded();
    }
    
    /**
     * Must run before any getter; a second call throws until shutdown clears initialized. A null
     * context fails first and a key shorter than 32 characters fails before anything is reset.
     * External storage must exist, and the config file, when present, may change the host, port,
     * log paths and sensor classes before the session starts.
     */
    static synchronized void initialize(final Context context_, final String apiKey) {
        if (context_ == null) {
            throw new NullContextException();
        }
        if (SelrolixSdk.initialized) {
            throw new SdkAlreadyInitializedException();
        }
        SelrolixSdk.context = context_;
        SelrolixSdk.connectivityManager_ = (ConnectivityManager)context_.getSystemService("connectivity");
        SelrolixSdk.wifiManager_ = (WifiManager)context_.getSystemService("wifi");
        SelrolixSdk.language = context_.getResources().getConfiguration().locale.getLanguage();
        // Checked before the try so a short key fails at once; any parse error in the try is also
        // turned into WrongFormatException.
        if (apiKey.length() < 32) {
            throw new WrongFormatException();
        }
        try {
            // Compared case-insensitively against a fixed key string.
            SelrolixSdk.isDefaultKey = apiKey.toUpperCase().equals("00112233445566778899AABBCCDDEEFF");
            // The first 32 hex characters give the 16-byte key.
            SelrolixSdk.key = hexToBytes(apiKey.substring(0, 32));
            // Optional extension: characters 32–35 form two bytes. When the first byte is 1, the
            // second is the host name's length in bytes, read as hex from character 36. Example:
            // bytes 1 and 5 take characters 36–45, ten hex digits that give a five-character host.
            if (apiKey.length() >= 36) {
                final byte[] hexBytes = hexToBytes(apiKey.substring(32, 36));
                if (hexBytes[0] == 1) {
                    SelrolixSdk.host = new String(hexToBytes(apiKey.substring(36, 36 + (hexBytes[1] << 1))));
                }
            }
        }
        catch (Exception ex) {
            throw new WrongFormatException();
        }
        // Every singleton and the session are cleared, so a new initialize after shutdown rebuilds
        // them with the new context.
        SelrolixSdk.indoorLocalizer_ = null;
        SelrolixSdk.outdoorLocalizer_ = null;
        SelrolixSdk.seamlessLocalizer_ = null;
        SelrolixSdk.universalLocalizer_ = null;
        SelrolixSdk.calibrationManager_ = null;
        SelrolixSdk.buildingManager_ = null;
        SelrolixSdk.mapper_ = null;
        SelrolixSdk.tracker_ = null;
        SelrolixSdk.beaconsManager_ = null;
        SelrolixSdk.session = null;
        SelrolixSdk.storage = null;
        SelrolixSdk.sensorLogger = null;
        SelrolixSdk.remoteService_ = null;
        SelrolixSdk.routingsManager_ = null;
        SelrolixSdk.state = State.IDLE;
        SelrolixSdk.uncalibratedMagnetometer_ = true;
        SelrolixSdk.wifiScanRate_ = 0;
        SelrolixSdk.displayMetrics = new DisplayMetrics();
        // Only an Activity exposes a window to measure; other contexts get a 1080×1920 default.
        if (context_ instanceof Activity) {
            ((Activity)context_).getWindowManager().getDefaultDisplay().getMetrics(SelrolixSdk.displayMetrics);
        }
        else {
            SelrolixSdk.displayMetrics.widthPixels = 1080;
            SelrolixSdk.displayMetrics.heightPixels = 1920;
        }
        // External app storage is required because all downloaded and logged data goes under it.
        if (context_.getExternalFilesDir(null) == null) {
            throw new InvalidExternalStorageException();
        }
        SelrolixSdk.dataDir = context_.getExternalFilesDir(null).getPath() + "/selrolix/";
        final File file = new File(SelrolixSdk.dataDir);
        if (!file.exists()) {
            file.mkdir();
        }
        // Optional config file in dataDir. If it is absent, unparsable or has another root
        // element, the defaults stay.
        SelrolixSdk.configFilePath_ = SelrolixSdk.dataDir + "selrolix.xml";
        if (new File(SelrolixSdk.configFilePath_).exists()) {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references are not expanded while the config is parsed.
            factory.setExpandEntityReferences(false);
            try {
                final DocumentBuilder builder = factory.newDocumentBuilder();
                final FileInputStream fileInputStream = new FileInputStream(SelrolixSdk.configFilePath_);
                final Element documentElement;
                try {
                    documentElement = builder.parse(new InputSource(fileInputStream)).getDocumentElement();
                } finally {
                    fileInputStream.close();
                }
                if (documentElement.getNodeName().equals("SelroLix")) {
                    final NodeList connectionNodes = documentElement.getElementsByTagName("Connection");
                    if (connectionNodes.getLength() > 0) {
                        final Element connection = (Element)connectionNodes.item(0);
                        if (connection.hasAttribute("address")) {
                            SelrolixSdk.host = connection.getAttribute("address");
                        }
                        if (connection.hasAttribute("port")) {
                            SelrolixSdk.port = Integer.valueOf(connection.getAttribute("port"));
                        }
                    }
                    final NodeList sensorsLogNodes = documentElement.getElementsByTagName("SensorsLog");
                    if (sensorsLogNodes.getLength() > 0) {
                        // Any SensorsLog element clears earlier log paths before new ones are
                        // read.
                        SensorManager2.sessionPrefix = "";
                        SensorManager2.defaultLogPath = "";
                        SensorManager2.logPath = "";
                        final Element sensorsLog = (Element)sensorsLogNodes.item(0);
                        if (sensorsLog.hasAttribute("action")) {
                            if (sensorsLog.getAttribute("action").toLowerCase().equals("read")) {
                                SensorManager2.defaultLogPath = resolveXmlPath(sensorsLog, "calibration");
                                SensorManager2.logPath = resolveXmlPath(sensorsLog, "localization");
                                // The replay pair is used only when both the calibration and the
                                // localization paths are given; otherwise the live defaults below
                                // apply. The write branch follows the same rule for the recording
                                // pair.
                                if (!SensorManager2.defaultLogPath.equals("") && !SensorManager2.logPath.equals("")) {
                                    SelrolixSdk.sensorLogger = new ReplayPlaybackTask(SelrolixSdk.context);
                                    SelrolixSdk.storage = new ListenerGate(SelrolixSdk.context);
                                }
                            }
                            else if (sensorsLog.getAttribute("action").toLowerCase().equals("write")) {
                                SensorManager2.defaultLogPath = resolveXmlPath(sensorsLog, "calibration");
                                SensorManager2.logPath = resolveXmlPath(sensorsLog, "localization");
                                if (!SensorManager2.defaultLogPath.equals("") && !SensorManager2.logPath.equals("")) {
                                    SelrolixSdk.sensorLogger = new SensorLogger(SelrolixSdk.context);
                                    SelrolixSdk.storage = new RelayingService(SelrolixSdk.context);
                                }
                            }
                        }
                        // Delay text that does not parse is ignored, keeping the previous
                        // replayDelay.
                        if (sensorsLog.hasAttribute("delay")) {
                            try {
                                SensorManager2.replayDelay = Integer.parseInt(sensorsLog.getAttribute("delay"));
                            }
                            catch (Exception ex2) {}
                        }
                    }
                }
            }
            catch (SAXException ex3) {
                ex3.printStackTrace();
            }
            catch (IOException ex4) {
                ex4.printStackTrace();
            }
            catch (ParserConfigurationException ex5) {
                ex5.printStackTrace();
            }
        }
        // Fills in the live implementations when the config chose neither a replay nor a recording
        // pair.
        if (SelrolixSdk.storage == null) {
            SelrolixSdk.storage = new BaseLocationService(context_);
        }
        if (SelrolixSdk.sensorLogger == null) {
            SelrolixSdk.sensorLogger = new SensorManager2(context_);
        }
        SelrolixSdk.session = new RequestQueue();
        RequestQueue.init();
        // The device id comes from preferences and is "" when none was ever stored, which
        // waitForDeviceId treats as unknown.
        ServerConnection.deviceId = getSetting("device_id");
        ChunkTracker.getInstance().startUploads();
        UsageLogger.getInstance().logEvent((byte)0);
        // Set last, so an exception above leaves the SDK uninitialized.
        SelrolixSdk.initialized = true;
        Log.i("LocSdk", "LocSdk 5508 successfully started!");
    }
    
    /**
     * Sends a position to ChunkTracker only when building is non-null and both floor indexes are
     * in range; otherwise nothing happens. Coordinates come from the endFloorIndex floor, while
     * the building and floor ids come from the floorIndex floor.
     */
    static void reportPosition(final Building building, final int floorIndex, final int endFloorIndex, final float x, final float y, final String kind) {
        if (building != null && (building == null || (endFloorIndex >= 0 && endFloorIndex < building.floors.length && floorIndex >= 0 && floorIndex < building.floors.length))) {
            final String endFloorId = building.floors[endFloorIndex].getId().toUpperCase();
            final double[] geodeticCoordinates = building.floors[endFloorIndex].getGeodeticCoordinates(x, y);
            final Floor floor = building.floors[floorIndex];
            // The record reads gips\kind\FLOORID;lat;lon with seven decimals, where FLOORID is the
            // end floor's id in upper case.
            ChunkTracker.getInstance().track(geodeticCoordinates[0], geodeticCoordinates[1], building.getId(), floor.getId(), String.format("gips\\" + kind + "\\%s;%.7f;%.7f", endFloorId, geodeticCoordinates[0], geodeticCoordinates[1]));
        }
    }
    
    /**
     * Counts nested ESTABLISHED/CLOSED pairs so the listener hears only the first open and the
     * last close. LOST and OFFLINE reset the count and, like any other event, are reported only
     * when they differ from the last recorded event. Example: ESTABLISHED, ESTABLISHED, CLOSED,
     * CLOSED notifies twice, for the first and the last event.
     */
    static void dispatchConnectionEvent(final ConnectionEvent connectionEvent) {
        boolean notify = false;
        switch (connectionEvent) {
            case ESTABLISHED: {
                if (++SelrolixSdk.connectionCount_ == 1) {
                    notify = true;
                    SelrolixSdk.lastConnectionEvent_ = connectionEvent;
                }
                break;
            }
            case CLOSED: {
                if (--SelrolixSdk.connectionCount_ == 0) {
                    notify = true;
                    SelrolixSdk.lastConnectionEvent_ = connectionEvent;
                }
                break;
            }
            case LOST:
            case OFFLINE:
                // Falls into the default, so a repeated LOST or OFFLINE is not reported again.
                SelrolixSdk.connectionCount_ = 0;
                // falls through
            default: {
                if (connectionEvent == SelrolixSdk.lastConnectionEvent_) {
                    SelrolixSdk.lastConnectionEvent_ = connectionEvent;
                    break;
                }
                notify = true;
                SelrolixSdk.lastConnectionEvent_ = connectionEvent;
                break;
            }
        }
        if (notify) {
            // Read once into a local so a concurrent change of the listener cannot slip in between
            // the null check and the call.
            final ConnectionListener listener = SelrolixSdk.connectionListener;
            if (listener != null) {
                listener.onConnectionEvent(connectionEvent);
            }
        }
    }
    
    /**
     * May block the calling thread in waitForDeviceId until the connect callback arrives. The
     * result is delivered on the main thread: the id when one is known, otherwise a connection
     * error.
     */
    static void getDeviceId(final DeviceIDCallback deviceIDCallback) {
        checkInitialized();
        waitForDeviceId();
        if (!ServerConnection.deviceId.isEmpty()) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    deviceIDCallback.onDeviceInfoReady(ServerConnection.deviceId);
                }
            });
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                deviceIDCallback.onError(SelrolixSdk.session.getError(SelroLixError.CONNECTION_ERROR));
            }
        });
    }
    
    /**
     * Copies until end of stream, flushes and closes the input; the output stays open for the
     * caller.
     */
    static void copyStream(final DataInputStream dataInputStream, final DataOutputStream dataOutputStream) throws Exception {
        final byte[] buffer = new byte[10240];
        int read;
        while ((read = dataInputStream.read(buffer)) >= 0) {
            dataOutputStream.write(buffer, 0, read);
        }
        dataOutputStream.flush();
        dataInputStream.close();
    }
    
    /**
     * Appends the file's bytes to the stream; the input is closed even on failure, and the output
     * is neither flushed nor closed.
     */
    static void writeFile(final File file, final DataOutputStream dataOutputStream) throws Exception {
        final byte[] buffer = new byte[10240];
        final DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
        try {
            int read;
            while ((read = dataInputStream.read(buffer)) >= 0) {
                dataOutputStream.write(buffer, 0, read);
            }
        } finally {
            dataInputStream.close();
        }
    }
    
    /**
     * Copies in 10240-byte chunks; finish writes the gzip trailer before close.
     */
    static void gzipFile(final File source, final File target) throws Exception {
        final byte[] buffer = new byte[10240];
        final FileInputStream fileInputStream = new FileInputStream(source);
        final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(target));
        int read;
        while ((read = fileInputStream.read(buffer)) >= 0) {
            gzipOutputStream.write(buffer, 0, read);
        }
        gzipOutputStream.finish();
        gzipOutputStream.close();
        fileInputStream.close();
    }
    
    /**
     * Posts to the main looper and returns at once; the runnable runs later on the UI thread.
     */
    static synchronized void runOnMainThread(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
    
    /**
     * Changing either credential drops a live connection so the next request connects with the new
     * pair; the pair is stored in either case. username must be non-null, since equals is called
     * on it.
     */
    static synchronized void setCredentials(final String username, final String password) {
        if (!username.equals(SelrolixSdk.session.username) || !password.equals(SelrolixSdk.session.password)) {
            if (SelrolixSdk.session != null && SelrolixSdk.session.isConnected()) {
                SelrolixSdk.session.disconnect();
            }
        }
        SelrolixSdk.session.username = username;
        SelrolixSdk.session.password = password;
    }
    
    /**
     * Always drops the current connection first so the new credentials are used. A status of 85
     * counts as success, as in checkKey; other codes are mapped to an error through
     * session.getError.
     */
    static synchronized void authenticate(final String username, final String password, final AuthenticationCallback authenticationCallback) {
        checkInitialized();
        SelrolixSdk.session.disconnect();
        SelrolixSdk.session.username = username;
        SelrolixSdk.session.password = password;
        SelrolixSdk.session.connect(false, new RequestQueue.RequestCallback() {
            @Override
            public void onResult(final int code, final Object data) {
                if (code == 85) {
                    authenticationCallback.onSuccess();
                }
                else {
                    authenticationCallback.onError(SelrolixSdk.session.getError(code));
                }
            }
        });
    }
    
    /**
     * Keys are integer codes, and the value is lower-cased, with null becoming "null". Returns
     * false only for an unknown key; a failure inside a case is printed and still returns true.
     */
    static synchronized boolean applyOption(final int key, final String value) {
        String text;
        try {
            if (value == null) {
                text = "null";
            }
            else {
                text = value.toLowerCase();
            }
            switch (key) {
                case 930455694: {
                    // Any text other than "true" disables the calibration manager.
                    getCalibrationManager().disabled = !text.equals("true");
                    return true;
                }
                case 1130550431: {
                    break;
                }
                case 1370998345: {
                    if (!text.isEmpty()) {
                        // The original is saved only on the first override, so repeated overrides
                        // still restore the manager that was live before them.
                        if (SelrolixSdk.savedSensorLogger_ == null) {
                            SelrolixSdk.savedSensorLogger_ = SelrolixSdk.sensorLogger;
                        }
                        SelrolixSdk.sensorLogger = new CustomSensorsManager(SelrolixSdk.context, text);
                        SelrolixSdk.sensorsOverridden = true;
                        return true;
                    }
                    // Empty text undoes the override.
                    if (SelrolixSdk.savedSensorLogger_ != null) {
                        SelrolixSdk.sensorLogger = SelrolixSdk.savedSensorLogger_;
                        SelrolixSdk.savedSensorLogger_ = null;
                    }
                    SelrolixSdk.sensorsOverridden = false;
                    return true;
                }
                case 1699214011: {
                    if (!text.equals("null")) {
                        final int mode = Integer.parseInt(text);
                        // Negative values are ignored. The getter call makes sure the localizer
                        // exists and the SDK is initialized before the static mode is set; text
                        // that is not a number lands in the catch below.
                        if (mode >= 0) {
                            getOutdoorLocalizer();
                            OutdoorLocalizer.mode = mode;
                        }
                        return true;
                    }
                    // "null" resets the mode to 0.
                    getOutdoorLocalizer();
                    OutdoorLocalizer.mode = 0;
                    return true;
                }
                case 1921115515: {
                    if (!text.equals("null")) {
                        final int mode = Integer.parseInt(text);
                        if (mode >= 0) {
                            getIndoorLocalizer();
                            IndoorLocalizer.mode = mode;
                        }
                        return true;
                    }
                    getIndoorLocalizer();
                    getIndoorLocalizer();
                    IndoorLocalizer.mode = 0;
                    return true;
                }
                default: {
                    return false;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
        // Reached only from case 1130550431. Feature flags change only outside mapping and
        // testing, and text that does not parse is ignored.
        try {
            if (SelrolixSdk.state != State.MAPPING && SelrolixSdk.state != State.TESTING) {
                Mapper.featureFlags = Integer.parseInt(text);
            }
        }
        catch (Exception ex) {}
        return true;
    }
    
    /**
     * downloadFile deletes its .zip copy after unpacking, so a surviving copy marks an unfinished
     * download; both files are then removed and true is returned.
     */
    static boolean deleteIfZipExists(final File file) {
        final File zipFile = new File(file.getPath() + ".zip");
        if (zipFile.exists()) {
            file.delete();
            zipFile.delete();
            return true;
        }
        return false;
    }
    
    /**
     * Two hex digits per byte, high nibble first: "0a1F" gives {0x0A, 0x1F}. With an odd length,
     * charAt(i + 1) throws at the last digit.
     */
    static byte[] hexToBytes(final String hex) {
        final int length = hex.length();
        final byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte)((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }
    
    static synchronized IndoorLocalizer getIndoorLocalizer() {
        checkInitialized();
        if (SelrolixSdk.indoorLocalizer_ == null) {
            SelrolixSdk.indoorLocalizer_ = new IndoorLocalizerImpl(SelrolixSdk.context);
        }
        return SelrolixSdk.indoorLocalizer_;
    }
    
    /**
     * Adds indoor or outdoor localization to the current state. IDLE becomes the single mode, the
     * opposite single mode becomes BOTH_LOCALIZING, and anything else, including the same mode
     * again, throws. Calibration, mapping and testing are rejected before mode is checked.
     */
    static synchronized void changeState(final int mode) throws NestedActionException {
        if (SelrolixSdk.state == State.CALIBRATING || SelrolixSdk.state == State.MAPPING || SelrolixSdk.state == State.TESTING) {
            throw new NestedActionException();
        }
        if (mode == Mode.INDOOR) {
            switch (SelrolixSdk.state) {
                // Case labels are State values: 1 is IDLE, 3 INDOOR_LOCALIZING, 6
                // OUTDOOR_LOCALIZING.
                case 1: {
                    SelrolixSdk.state = State.INDOOR_LOCALIZING;
                    return;
                }
                case 6: {
                    SelrolixSdk.state = State.BOTH_LOCALIZING;
                    return;
                }
                default: {
                    throw new NestedActionException();
                }
            }
        }
        switch (SelrolixSdk.state) {
            case 1: {
                SelrolixSdk.state = State.OUTDOOR_LOCALIZING;
                return;
            }
            case 3: {
                SelrolixSdk.state = State.BOTH_LOCALIZING;
                return;
            }
            default: {
                throw new NestedActionException();
            }
        }
    }
    
    /**
     * Mirrors storeParameter, but unknown types are ignored without a log.
     */
    static void removeParameter(final int type, final String id) {
        if (type != 0) {
            if (type == 1) {
                LocalizationState.modeIndexes.remove(id);
                SelrolixSdk.sensorLogger.onSecondaryEmitterRemoved();
            }
            return;
        }
        LocalizationState.stateIndexes.remove(id);
        SelrolixSdk.sensorLogger.onPrimaryEmitterRemoved();
    }
    
    /**
     * Requires exactly 16 characters that BigInteger can parse in base 16.
     */
    static void validateHexKey(final String key) {
        if (key.length() != 16) {
            throw new WrongFormatException();
        }
        try {
            new BigInteger(key, 16);
        }
        catch (Exception ex) {
            throw new WrongFormatException();
        }
    }
    
    /**
     * commit writes synchronously, so the value is stored when this returns.
     */
    static void saveSetting(final String name, final String value) {
        final SharedPreferences.Editor edit = SelrolixSdk.context.getSharedPreferences("selrolix", 0).edit();
        edit.putString(name, value);
        edit.commit();
    }
    
    static synchronized OutdoorLocalizer getOutdoorLocalizer() {
        checkInitialized();
        if (SelrolixSdk.outdoorLocalizer_ == null) {
            SelrolixSdk.outdoorLocalizer_ = new OutdoorLocalizerImpl(SelrolixSdk.context);
        }
        return SelrolixSdk.outdoorLocalizer_;
    }
    
    /**
     * Removes one localization mode. INDOOR turns INDOOR_LOCALIZING into IDLE and BOTH_LOCALIZING
     * into OUTDOOR_LOCALIZING, and the other mode does the reverse. Any other state is left
     * unchanged and nothing is thrown.
     */
    static synchronized void releaseState(final int mode) throws AcquisitionNotBeganException {
        if (mode == Mode.INDOOR) {
            switch (SelrolixSdk.state) {
                case 1: {
                    return;
                }
                case 3: {
                    SelrolixSdk.state = State.IDLE;
                    return;
                }
                case 7: {
                    SelrolixSdk.state = State.OUTDOOR_LOCALIZING;
                    return;
                }
                default: {
                    return;
                }
            }
        }
        switch (SelrolixSdk.state) {
            case 6: {
                SelrolixSdk.state = State.IDLE;
                return;
            }
            case 7: {
                SelrolixSdk.state = State.INDOOR_LOCALIZING;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    static void setLanguage(final String languageId) {
        SelrolixSdk.language = languageId;
    }
    
    /**
     * Finds name at the start of options or right after a ';' and splits the text up to the next
     * ';' on ':'. Example: options "a=1;b=2:3" with name "b=" gives {"2", "3"}. Returns null when
     * name is absent or its first occurrence starts mid-segment.
     */
    static String[] parseValues(final String options, final String name) {
        String[] values = null;
        final int index = options.indexOf(name);
        final int length = name.length();
        if (index == 0 || (index > 0 && options.charAt(index - 1) == ';')) {
            final int beginIndex = index + length;
            final int end = options.indexOf(";", beginIndex);
            String substring;
            if (end == -1) {
                substring = options.substring(beginIndex);
            }
            else {
                substring = options.substring(beginIndex, end);
            }
            values = substring.split(":");
        }
        return values;
    }
    
    static synchronized SeamlessLocalizer getSeamlessLocalizer() {
        checkInitialized();
        if (SelrolixSdk.seamlessLocalizer_ == null) {
            SelrolixSdk.seamlessLocalizer_ = new SensorLocalizer(SelrolixSdk.context);
        }
        return SelrolixSdk.seamlessLocalizer_;
    }
    
    /**
     * Returns "" when name was never saved.
     */
    static String getSetting(final String name) {
        return SelrolixSdk.context.getSharedPreferences("selrolix", 0).getString(name, "");
    }
    
    /**
     * Ends calibration by moving to newState; throws when the SDK is not calibrating.
     */
    static synchronized void leaveCalibration(final int newState) throws CalibrationNotStartedException {
        if (SelrolixSdk.state != State.CALIBRATING) {
            throw new CalibrationNotStartedException();
        }
        SelrolixSdk.state = newState;
    }
    
    static synchronized CalibrationManager getCalibrationManager() {
        checkInitialized();
        if (SelrolixSdk.calibrationManager_ == null) {
            SelrolixSdk.calibrationManager_ = new LocationCalibrator(SelrolixSdk.context);
        }
        return SelrolixSdk.calibrationManager_;
    }
    
    /**
     * Accepts either MAPPING or TESTING, whereas leaveMapping and leaveTesting each accept only
     * their own state.
     */
    static synchronized void leaveAcquisition(final int newState) throws AcquisitionNotBeganException {
        if (SelrolixSdk.state != State.MAPPING && SelrolixSdk.state != State.TESTING) {
            throw new AcquisitionNotBeganException();
        }
        SelrolixSdk.state = newState;
    }
    
    /**
     * Needs at least 16 characters that parse as hex. longValue keeps only the low 64 bits, so
     * longer strings still pass.
     */
    static boolean isValidHex(final String hex) {
        if (hex != null && (hex == null || (!hex.isEmpty() && hex.length() >= 16))) {
            try {
                new BigInteger(hex, 16).longValue();
                return true;
            }
            catch (Exception ex) {
                return false;
            }
        }
        return false;
    }
    
    static synchronized UniversalLocalizer getUniversalLocalizer() {
        checkInitialized();
        if (SelrolixSdk.universalLocalizer_ == null) {
            SelrolixSdk.universalLocalizer_ = new LocalizationSession(SelrolixSdk.context);
        }
        return SelrolixSdk.universalLocalizer_;
    }
    
    static synchronized void leaveMapping(final int newState) throws AcquisitionNotBeganException {
        if (SelrolixSdk.state != State.MAPPING) {
            throw new AcquisitionNotBeganException();
        }
        SelrolixSdk.state = newState;
    }
    
    static synchronized Mapper getMapper() {
        checkInitialized();
        if (SelrolixSdk.mapper_ == null) {
            SelrolixSdk.mapper_ = new Mapper(SelrolixSdk.context);
        }
        return SelrolixSdk.mapper_;
    }
    
    static synchronized void leaveTesting(final int newState) throws AcquisitionNotBeganException {
        if (SelrolixSdk.state != State.TESTING) {
            throw new AcquisitionNotBeganException();
        }
        SelrolixSdk.state = newState;
    }
    
    static synchronized Tracker getTracker() {
        checkInitialized();
        if (SelrolixSdk.tracker_ == null) {
            SelrolixSdk.tracker_ = new Tracker();
        }
        return SelrolixSdk.tracker_;
    }
    
    /**
     * 85 is the only status accepted; any other throws InvalidDataException.
     */
    static void checkKey(final int status) {
        if (status != 85) {
            throw new InvalidDataException();
        }
    }
    
    static synchronized BeaconsManager getBeaconsManager() {
        checkInitialized();
        if (SelrolixSdk.beaconsManager_ == null) {
            SelrolixSdk.beaconsManager_ = new BeaconsManager(SelrolixSdk.context);
        }
        return SelrolixSdk.beaconsManager_;
    }
    
    static void setWiFiScanRate(final int rate) {
        // Stored as a magnitude, e.g. -500 becomes 500.
        SelrolixSdk.wifiScanRate_ = Math.abs(rate);
    }
    
    /**
     * Unlike the other getters it skips checkInitialized, so it builds its instance with whatever
     * context is stored at that moment.
     */
    static synchronized SensorPositioner getRemoteService() {
        if (SelrolixSdk.remoteService_ == null) {
            SelrolixSdk.remoteService_ = new NativeParameterStore(SelrolixSdk.context);
        }
        return SelrolixSdk.remoteService_;
    }
    
    static synchronized RoutingsManager getRoutingsManager() {
        checkInitialized();
        if (SelrolixSdk.routingsManager_ == null) {
            SelrolixSdk.routingsManager_ = new RouteFinder();
        }
        return SelrolixSdk.routingsManager_;
    }
    
    /**
     * Stops storage, removes localizer listeners, cancels calibration, disconnects, detaches
     * sensor listeners and quits the sensor thread. It then ends beacon scans, releases the
     * seamless and universal localizers and stops uploads. Clearing initialized at the end lets
     * initialize run again.
     */
    static void shutdown() {
        checkInitialized();
        if (SelrolixSdk.storage != null) {
            SelrolixSdk.storage.stopUpdates();
            SelrolixSdk.storage.release();
        }
        if (SelrolixSdk.indoorLocalizer_ != null) {
            SelrolixSdk.indoorLocalizer_.removeAllListeners();
        }
        if (SelrolixSdk.outdoorLocalizer_ != null) {
            SelrolixSdk.outdoorLocalizer_.unregisterAll();
        }
        if (SelrolixSdk.calibrationManager_ != null) {
            SelrolixSdk.calibrationManager_.cancelIfActive();
        }
        if (SelrolixSdk.session != null) {
            SelrolixSdk.session.disconnect();
        }
        final SensorManager2 sensors = SelrolixSdk.sensorLogger;
        if (sensors != null) {
            // Iterates over a copy of the keys because removeListener changes the map.
            for (final SensorManager2.SensorListener task : new ArrayList<>(sensors.listeners.keySet())) {
                sensors.removeListener(task);
            }
            // quitSafely lets already queued sensor messages run before the thread ends.
            sensors.sensorThread.quitSafely();
        }
        if (SelrolixSdk.beaconsManager_ != null) {
            SelrolixSdk.beaconsManager_.endScan();
        }
        if (SelrolixSdk.seamlessLocalizer_ != null) {
            SelrolixSdk.seamlessLocalizer_.release();
        }
        if (SelrolixSdk.universalLocalizer_ != null) {
            SelrolixSdk.universalLocalizer_.release();
        }
        ChunkTracker.getInstance().stopUploads();
        UsageLogger.getInstance().logEvent((byte)1);
        SelrolixSdk.initialized = false;
    }
    
    /**
     * Only disconnects; the SDK stays initialized and the singletons remain.
     */
    static void suspend() {
        if (SelrolixSdk.session != null) {
            SelrolixSdk.session.disconnect();
        }
    }
    
    static synchronized void checkInitialized() {
        if (!SelrolixSdk.initialized) {
            throw new SdkNotInitializedException();
        }
    }
    
    /**
     * An empty username means no credentials were set; session must already exist, so initialize
     * must have run.
     */
    static synchronized void checkAuthenticated() throws NestedActionException {
        if (SelrolixSdk.session.username.equals("")) {
            throw new RuntimeException("Please, authenticate before start a Mapper acquisition.");
        }
    }
    
    /**
     * Holds deviceIdLock_ while starting the connect, so the callback's notify, which needs the
     * same lock, cannot run until wait releases it. Returns at once when an id is already known;
     * interruptions and other exceptions are swallowed.
     */
    static void waitForDeviceId() {
        try {
            synchronized (SelrolixSdk.deviceIdLock_) {
                if (ServerConnection.deviceId.isEmpty()) {
                    SelrolixSdk.session.connect(false, new RequestQueue.RequestCallback() {
                        @Override
                        public void onResult(final int code, final Object data) {
                            try {
                                // Disconnect errors are ignored so that the waiting thread is
                                // still woken.
                                SelrolixSdk.session.connection.disconnect();
                            }
                            catch (Exception ex) {}
                            synchronized (SelrolixSdk.deviceIdLock_) {
                                SelrolixSdk.deviceIdLock_.notify();
                            }
                        }
                    });
                    SelrolixSdk.deviceIdLock_.wait();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    static boolean hasUncalibratedMagnetometer() {
        checkInitialized();
        return SelrolixSdk.uncalibratedMagnetometer_;
    }
    
    static boolean isNetworkConnected() {
        final NetworkInfo activeNetworkInfo = SelrolixSdk.connectivityManager_.getActiveNetworkInfo();
        // A network in VERIFYING_POOR_LINK counts as not connected even though it reports
        // connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting() && activeNetworkInfo.getDetailedState() != NetworkInfo.DetailedState.VERIFYING_POOR_LINK;
    }
    
    static boolean hasGoodSignal() {
        // Starts at 5, so a non-Wi-Fi or unknown network counts as good.
        int level = 5;
        final NetworkInfo activeNetworkInfo = SelrolixSdk.connectivityManager_.getActiveNetworkInfo();
        // Type 1 is ConnectivityManager.TYPE_WIFI.
        if (SelrolixSdk.wifiManager_ != null && activeNetworkInfo != null && activeNetworkInfo.getType() == 1) {
            final WifiInfo connectionInfo = SelrolixSdk.wifiManager_.getConnectionInfo();
            if (connectionInfo != null) {
                // With 5 levels the result runs from 0 to 4, and only level 0 is treated as poor.
                level = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 5);
            }
        }
        return level > 0;
    }
}
