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
    
    static final class State
    {
        private static final int[] VALUES;
        public static final int CALIBRATING;
        public static final int WAITING;
        public static final int MAPPING;
        public static final int IDLE;
        public static final int SIX_;
        public static final int SEVEN_;
        public static final int CONNECTED;
        public static final int TESTING;
        
        static {
            IDLE = 1;
            CALIBRATING = 2;
            WAITING = 2;
            CONNECTED = 3;
            MAPPING = 4;
            TESTING = 5;
            SIX_ = 6;
            SEVEN_ = 7;
            VALUES = new int[] { 1, 2, 3, 4, 5, 6, 7 };
        }
        
        public static int[] getValues() {
            return State.VALUES.clone();
        }
        
        protected State() {
            super();
        }
    }
    
    private static String configFilePath_;
    private static float downloadProgress_;
    private static ConnectivityManager connectivityManager_;
    
    private static SensorManager2 savedSensorLogger_;
    private static WifiManager wifiManager_;
    static RequestQueue session;
    static BaseLocationService storage;
    static SensorManager2 sensorLogger;
    static boolean sensorsListening_;
    static boolean initialized;
    static String language;
    static boolean sensorsOverridden;
    static boolean suspendEnabled_;
    static int offlineModeAdditionalMeters_;
    static boolean offlineModeEnabled_;
    static boolean pending;
    static boolean busy;
    static DisplayMetrics displayMetrics;
    static String dataDir;
    static boolean isDefaultKey;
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
    private static ConnectionEvent lastConnectionEvent_;
    private static final Object deviceIdLock_ = new Object();
    private static int connectionCount_;
    static Comparator fileByModifiedComparator;
    
    static {
        SelrolixSdk.suspendEnabled_ = true;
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
        SelrolixSdk.host = "localization.server.example";
        SelrolixSdk.port = 3765;
        SelrolixSdk.connectionListener = null;
        SelrolixSdk.lastConnectionEvent_ = ConnectionEvent.OFFLINE;
        SelrolixSdk.connectionCount_ = 0;
        SelrolixSdk.fileByModifiedComparator = new Comparator<File>() {
            @Override
            public int compare(final File file, final File file2) {
                return Long.valueOf(file.lastModified()).compareTo(file2.lastModified());
            }
        };
    }
    
    static double round(final double n, final int n2) {
        return Math.round(n * Math.pow(10.0, n2)) / Math.pow(10.0, n2);
    }
    
    static int downloadFile(final String s, final int n, final int n2, final boolean b, final ProgressCallback progressCallback) {
        String string = s;
        if (b) {
            string = s + ".zip";
        }
        try {
            // the payload is preceded by its length
            int n3 = SelrolixSdk.session.connection.getInput().readInt();
            final byte[] array = new byte[16384];
            final float n4 = n3 / 8.0f;
            float received = 0.0f;
            SelrolixSdk.downloadProgress_ = 0.0f;
            try (final FileOutputStream fileOutputStream = new FileOutputStream(string)) {
                int lastReported = 0;
                while (n3 > 0) {
                    final int read = SelrolixSdk.session.connection.getInput().read(array, 0, (n3 > 16384) ? 16384 : n3);
                    if (read == -1) {
                        break;
                    }
                    received += read;
                    SelrolixSdk.downloadProgress_ = received / n4;
                    n3 -= read;
                    fileOutputStream.write(array, 0, read);
                    final int n5 = (int)((n2 + SelrolixSdk.downloadProgress_) / n * 100.0f);
                    if (n5 - lastReported >= 10) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                progressCallback.onProgress(n5);
                            }
                        });
                        lastReported = n5;
                    }
                }
                if (n3 != 0) {
                    throw new InvalidDataException();
                }
                fileOutputStream.flush();
            }
            final int n6 = n2 + (int)SelrolixSdk.downloadProgress_;
            final File file = new File(SelrolixSdk.dataDir);
            if (!file.exists()) {
                file.mkdir();
            }
            if (b) {
                final byte[] array2 = new byte[16384];
                try (final FileInputStream fileInputStream = new FileInputStream(string);
                     final GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
                     final FileOutputStream fileOutputStream2 = new FileOutputStream(s)) {
                    while (true) {
                        final int read = gzipInputStream.read(array2, 0, 16384);
                        if (read == -1) {
                            break;
                        }
                        fileOutputStream2.write(array2, 0, read);
                    }
                    fileOutputStream2.flush();
                }
                new File(string).delete();
                return n6;
            }
            return n6;
        }
        catch (IOException ex) {
            new File(s).delete();
            new File(string).delete();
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
            new File(s).delete();
            new File(string).delete();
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
    
    static synchronized BuildingManager getBuildingManager() {
        checkInitialized();
        if (SelrolixSdk.buildingManager_ == null) {
            SelrolixSdk.buildingManager_ = new CachingBuildingManager(SelrolixSdk.context);
        }
        return SelrolixSdk.buildingManager_;
    }
    
    static String toHex16(final long n) {
        return String.format("%016x", n);
    }
    
    private static String resolveXmlPath(final Element element, final String s) {
        if (element.hasAttribute(s)) {
            return SelrolixSdk.dataDir + element.getAttribute(s);
        }
        return "";
    }
    
    static String toHexString(final byte[] array) {
        final StringBuilder sb = new StringBuilder(array.length << 1);
        for (int i = 0, length = array.length; i < length; ++i) {
            sb.append(String.format("%02x", array[i] & 0xFF));
        }
        return sb.toString();
    }
    
    static void checkCoordinates(final double latitude, final double longitude) {
        if (!(latitude >= -90.0) || !(latitude <= 90.0) || !(longitude >= -180.0) || !(longitude <= 180.0)) {
            throw new InvalidCoordinateException();
        }
    }
    
    static synchronized void enterState(final int n) throws NestedActionException {
        if (SelrolixSdk.state != State.IDLE) {
            throw new NestedActionException();
        }
        SelrolixSdk.state = n;
    }
    
    static void storeParameter(final int n, final String s, final int n2) {
        if (n != 0) {
            if (n != 1) {
                Log.e("EMITTER", "UNKNOWN");
                return;
            }
            LocalizationState.modeIndexes.put(s, n2);
            SelrolixSdk.sensorLogger.onSecondaryEmitterAdded();
            return;
        }
        LocalizationState.stateIndexes.put(s, n2);
        SelrolixSdk.sensorLogger.onPrimaryEmitterAdded();
    }
    
    static synchronized void initialize(final Context context_, final String s) {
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
        if (s.length() < 32) {
            throw new WrongFormatException();
        }
        try {
            SelrolixSdk.isDefaultKey = s.toUpperCase().equals("00112233445566778899AABBCCDDEEFF");
            SelrolixSdk.key = hexToBytes(s.substring(0, 32));
            if (s.length() >= 36) {
                final byte[] hexBytes = hexToBytes(s.substring(32, 36));
                if (hexBytes[0] == 1) {
                    SelrolixSdk.host = new String(hexToBytes(s.substring(36, 36 + (hexBytes[1] << 1))));
                }
            }
        }
        catch (Exception ex) {
            throw new WrongFormatException();
        }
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
        SelrolixSdk.suspendEnabled_ = true;
        SelrolixSdk.offlineModeAdditionalMeters_ = 0;
        SelrolixSdk.displayMetrics = new DisplayMetrics();
        if (context_ instanceof Activity) {
            ((Activity)context_).getWindowManager().getDefaultDisplay().getMetrics(SelrolixSdk.displayMetrics);
        }
        else {
            SelrolixSdk.displayMetrics.widthPixels = 1080;
            SelrolixSdk.displayMetrics.heightPixels = 1920;
        }
        if (context_.getExternalFilesDir(null) == null) {
            throw new InvalidExternalStorageException();
        }
        SelrolixSdk.dataDir = context_.getExternalFilesDir(null).getPath() + "/selrolix/";
        final File file = new File(SelrolixSdk.dataDir);
        if (!file.exists()) {
            file.mkdir();
        }
        SelrolixSdk.configFilePath_ = SelrolixSdk.dataDir + "selrolix.xml";
        if (new File(SelrolixSdk.configFilePath_).exists()) {
            final DocumentBuilderFactory instance = DocumentBuilderFactory.newInstance();
            instance.setExpandEntityReferences(false);
            try {
                final DocumentBuilder builder = instance.newDocumentBuilder();
                final FileInputStream fileInputStream = new FileInputStream(SelrolixSdk.configFilePath_);
                final Element documentElement;
                try {
                    documentElement = builder.parse(new InputSource(fileInputStream)).getDocumentElement();
                } finally {
                    fileInputStream.close();
                }
                if (documentElement.getNodeName().equals("SelroLix")) {
                    final NodeList elementsByTagName = documentElement.getElementsByTagName("Connection");
                    if (elementsByTagName.getLength() > 0) {
                        final Element element = (Element)elementsByTagName.item(0);
                        if (element.hasAttribute("address")) {
                            SelrolixSdk.host = element.getAttribute("address");
                        }
                        if (element.hasAttribute("port")) {
                            SelrolixSdk.port = Integer.valueOf(element.getAttribute("port"));
                        }
                    }
                    final NodeList elementsByTagName2 = documentElement.getElementsByTagName("SensorsLog");
                    if (elementsByTagName2.getLength() > 0) {
                        SensorManager2.sessionPrefix = "";
                        SensorManager2.defaultLogPath = "";
                        SensorManager2.logPath = "";
                        final Element element2 = (Element)elementsByTagName2.item(0);
                        if (element2.hasAttribute("action")) {
                            if (element2.getAttribute("action").toLowerCase().equals("read")) {
                                SensorManager2.defaultLogPath = resolveXmlPath(element2, "calibration");
                                SensorManager2.logPath = resolveXmlPath(element2, "localization");
                                if (!SensorManager2.defaultLogPath.equals("") && !SensorManager2.logPath.equals("")) {
                                    SelrolixSdk.sensorLogger = new ReplayPlaybackTask(SelrolixSdk.context);
                                    SelrolixSdk.storage = new ListenerGate(SelrolixSdk.context);
                                }
                            }
                            else if (element2.getAttribute("action").toLowerCase().equals("write")) {
                                SensorManager2.defaultLogPath = resolveXmlPath(element2, "calibration");
                                SensorManager2.logPath = resolveXmlPath(element2, "localization");
                                if (!SensorManager2.defaultLogPath.equals("") && !SensorManager2.logPath.equals("")) {
                                    SelrolixSdk.sensorLogger = new SensorLogger(SelrolixSdk.context);
                                    SelrolixSdk.storage = new RelayingService(SelrolixSdk.context);
                                }
                            }
                        }
                        if (element2.hasAttribute("delay")) {
                            try {
                                SensorManager2.mode = Integer.parseInt(element2.getAttribute("delay"));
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
        if (SelrolixSdk.storage == null) {
            SelrolixSdk.storage = new BaseLocationService(context_);
        }
        if (SelrolixSdk.sensorLogger == null) {
            SelrolixSdk.sensorLogger = new SensorManager2(context_);
        }
        SelrolixSdk.session = new RequestQueue();
        RequestQueue.init();
        ServerConnection.deviceId = getSetting("device_id");
        ChunkTracker.getInstance().start2();
        UsageLogger.getInstance().logEvent((byte)0);
        SelrolixSdk.initialized = true;
        Log.i("LocSdk", "LocSdk 5508 successfully started!");
    }
    
    static void reportPosition(final Building building, final int n, final int n2, final float n3, final float n4, final String s) {
        if (building != null && (building == null || (n2 >= 0 && n2 < building.floors.length && n >= 0 && n < building.floors.length))) {
            final String upperCase = building.floors[n2].getId().toUpperCase();
            final double[] geodeticCoordinates = building.floors[n2].getGeodeticCoordinates(n3, n4);
            final Floor floor = building.floors[n];
            ChunkTracker.getInstance().track(geodeticCoordinates[0], geodeticCoordinates[1], building.getId(), floor.getId(), String.format("gips\\" + s + "\\%s;%.7f;%.7f", upperCase, geodeticCoordinates[0], geodeticCoordinates[1]));
        }
    }
    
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
            final ConnectionListener listener = SelrolixSdk.connectionListener;
            if (listener != null) {
                listener.onConnectionEvent(connectionEvent);
            }
        }
    }
    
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
    
    static void copyStream(final DataInputStream dataInputStream, final DataOutputStream dataOutputStream) throws Exception {
        final byte[] array = new byte[10240];
        int read;
        while ((read = dataInputStream.read(array)) >= 0) {
            dataOutputStream.write(array, 0, read);
        }
        dataOutputStream.flush();
        dataInputStream.close();
    }
    
    static void writeFile(final File file, final DataOutputStream dataOutputStream) throws Exception {
        final byte[] array = new byte[10240];
        final DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
        try {
            int read;
            while ((read = dataInputStream.read(array)) >= 0) {
                dataOutputStream.write(array, 0, read);
            }
        } finally {
            dataInputStream.close();
        }
    }
    
    static void gzipFile(final File source, final File file) throws Exception {
        final byte[] array = new byte[10240];
        final FileInputStream fileInputStream = new FileInputStream(source);
        final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(file));
        int read;
        while ((read = fileInputStream.read(array)) >= 0) {
            gzipOutputStream.write(array, 0, read);
        }
        gzipOutputStream.finish();
        gzipOutputStream.close();
        fileInputStream.close();
    }
    
    static synchronized void runOnMainThread(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
    
    static synchronized void setCredentials(final String username, final String password) {
        if (!username.equals(SelrolixSdk.session.username) || !password.equals(SelrolixSdk.session.password)) {
            if (SelrolixSdk.session != null && SelrolixSdk.session.isConnected()) {
                SelrolixSdk.session.disconnect();
            }
        }
        SelrolixSdk.session.username = username;
        SelrolixSdk.session.password = password;
    }
    
    static synchronized void authenticate(final String username, final String password, final AuthenticationCallback authenticationCallback) {
        checkInitialized();
        SelrolixSdk.session.disconnect();
        SelrolixSdk.session.username = username;
        SelrolixSdk.session.password = password;
        SelrolixSdk.session.connect(false, new RequestQueue.RequestCallback() {
            @Override
            public void onResult(final int n, final Object o) {
                if (n == 85) {
                    authenticationCallback.onSuccess();
                }
                else {
                    authenticationCallback.onError(SelrolixSdk.session.getError(n));
                }
            }
        });
    }
    
    static synchronized boolean applyOption(final int n, final String anotherString) {
        String s;
        try {
            if (anotherString == null) {
                s = "null";
            }
            else {
                s = anotherString.toLowerCase();
            }
            switch (n) {
                case 930455694: {
                    getCalibrationManager().disabled = !s.equals("true");
                    return true;
                }
                case 1130550431: {
                    break;
                }
                case 1370998345: {
                    if (!s.isEmpty()) {
                        if (SelrolixSdk.savedSensorLogger_ == null) {
                            SelrolixSdk.savedSensorLogger_ = SelrolixSdk.sensorLogger;
                        }
                        SelrolixSdk.sensorLogger = new CustomSensorsManager(SelrolixSdk.context, s);
                        SelrolixSdk.sensorsOverridden = true;
                        return true;
                    }
                    if (SelrolixSdk.savedSensorLogger_ != null) {
                        SelrolixSdk.sensorLogger = SelrolixSdk.savedSensorLogger_;
                        SelrolixSdk.savedSensorLogger_ = null;
                    }
                    SelrolixSdk.sensorsOverridden = false;
                    return true;
                }
                case 1699214011: {
                    if (!s.equals("null")) {
                        final int int2 = Integer.parseInt(s);
                        if (int2 >= 0) {
                            getOutdoorLocalizer();
                            OutdoorLocalizer.counter = int2;
                        }
                        return true;
                    }
                    getOutdoorLocalizer();
                    OutdoorLocalizer.counter = 0;
                    return true;
                }
                case 1921115515: {
                    if (!s.equals("null")) {
                        final int int1 = Integer.parseInt(s);
                        if (int1 >= 0) {
                            getIndoorLocalizer();
                            IndoorLocalizer.selectionState = int1;
                        }
                        return true;
                    }
                    getIndoorLocalizer();
                    getIndoorLocalizer();
                    IndoorLocalizer.selectionState = 0;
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
        try {
            if (SelrolixSdk.state != State.MAPPING && SelrolixSdk.state != State.TESTING) {
                Mapper.featureFlags = Integer.parseInt(s);
            }
        }
        catch (Exception ex) {}
        return true;
    }
    
    static boolean deleteIfZipExists(final File file) {
        final File file2 = new File(file.getPath() + ".zip");
        if (file2.exists()) {
            file.delete();
            file2.delete();
            return true;
        }
        return false;
    }
    
    static byte[] hexToBytes(final String s) {
        final int length = s.length();
        final byte[] array = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            array[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return array;
    }
    
    static synchronized IndoorLocalizer getIndoorLocalizer() {
        checkInitialized();
        if (SelrolixSdk.indoorLocalizer_ == null) {
            SelrolixSdk.indoorLocalizer_ = new IndoorLocalizerImpl(SelrolixSdk.context);
        }
        return SelrolixSdk.indoorLocalizer_;
    }
    
    static synchronized void changeState(final int n) throws NestedActionException {
        if (SelrolixSdk.state == State.CALIBRATING || SelrolixSdk.state == State.MAPPING || SelrolixSdk.state == State.TESTING) {
            throw new NestedActionException();
        }
        if (n == Mode.INDOOR) {
            switch (SelrolixSdk.state) {
                case 1: {
                    SelrolixSdk.state = 3;
                    return;
                }
                case 6: {
                    SelrolixSdk.state = 7;
                    return;
                }
                default: {
                    throw new NestedActionException();
                }
            }
        }
        switch (SelrolixSdk.state) {
            case 1: {
                SelrolixSdk.state = 6;
                return;
            }
            case 3: {
                SelrolixSdk.state = 7;
                return;
            }
            default: {
                throw new NestedActionException();
            }
        }
    }
    
    static void removeParameter(final int n, final String o) {
        if (n != 0) {
            if (n == 1) {
                LocalizationState.modeIndexes.remove(o);
                SelrolixSdk.sensorLogger.onSecondaryEmitterRemoved();
            }
            return;
        }
        LocalizationState.stateIndexes.remove(o);
        SelrolixSdk.sensorLogger.onPrimaryEmitterRemoved();
    }
    
    static void validateHexKey(final String s) {
        if (s.length() != 16) {
            throw new WrongFormatException();
        }
        try {
            new BigInteger(s, 16);
        }
        catch (Exception ex) {
            throw new WrongFormatException();
        }
    }
    
    static void saveSetting(final String s, final String s2) {
        final SharedPreferences.Editor edit = SelrolixSdk.context.getSharedPreferences("selrolix", 0).edit();
        edit.putString(s, s2);
        edit.commit();
    }
    
    static synchronized OutdoorLocalizer getOutdoorLocalizer() {
        checkInitialized();
        if (SelrolixSdk.outdoorLocalizer_ == null) {
            SelrolixSdk.outdoorLocalizer_ = new OutdoorLocalizerImpl(SelrolixSdk.context);
        }
        return SelrolixSdk.outdoorLocalizer_;
    }
    
    static synchronized void releaseState(final int n) throws AcquisitionNotBeganException {
        if (n == Mode.INDOOR) {
            switch (SelrolixSdk.state) {
                case 1: {
                    return;
                }
                case 3: {
                    SelrolixSdk.state = State.IDLE;
                    return;
                }
                case 7: {
                    SelrolixSdk.state = 6;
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
                SelrolixSdk.state = 3;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    static void setLanguage(final String language_) {
        SelrolixSdk.language = language_;
    }
    
    static String[] parseValues(final String s, final String s2) {
        String[] array = null;
        final int index = s.indexOf(s2);
        final int length = s2.length();
        if (index == 0 || (index > 0 && s.charAt(index - 1) == ';')) {
            final int beginIndex = index + length;
            final int index2 = s.indexOf(";", beginIndex);
            String substring;
            if (index2 == -1) {
                substring = s.substring(beginIndex);
            }
            else {
                substring = s.substring(beginIndex, index2);
            }
            array = substring.split(":");
        }
        return array;
    }
    
    static synchronized SeamlessLocalizer getSeamlessLocalizer() {
        checkInitialized();
        if (SelrolixSdk.seamlessLocalizer_ == null) {
            SelrolixSdk.seamlessLocalizer_ = new SensorLocalizer(SelrolixSdk.context);
        }
        return SelrolixSdk.seamlessLocalizer_;
    }
    
    static String getSetting(final String s) {
        return SelrolixSdk.context.getSharedPreferences("selrolix", 0).getString(s, "");
    }
    
    static synchronized void startCalibrationState(final int n) throws CalibrationNotStartedException {
        if (SelrolixSdk.state != State.CALIBRATING) {
            throw new CalibrationNotStartedException();
        }
        SelrolixSdk.state = n;
    }
    
    static synchronized CalibrationManager getCalibrationManager() {
        checkInitialized();
        if (SelrolixSdk.calibrationManager_ == null) {
            SelrolixSdk.calibrationManager_ = new LocationCalibrator(SelrolixSdk.context);
        }
        return SelrolixSdk.calibrationManager_;
    }
    
    static synchronized void beginAcquisition(final int n) throws AcquisitionNotBeganException {
        if (SelrolixSdk.state != State.MAPPING && SelrolixSdk.state != State.TESTING) {
            throw new AcquisitionNotBeganException();
        }
        SelrolixSdk.state = n;
    }
    
    static boolean isValidHex(final String s) {
        if (s != null && (s == null || (!s.isEmpty() && s.length() >= 16))) {
            try {
                new BigInteger(s, 16).longValue();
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
    
    static synchronized void startMapping(final int n) throws AcquisitionNotBeganException {
        if (SelrolixSdk.state != State.MAPPING) {
            throw new AcquisitionNotBeganException();
        }
        SelrolixSdk.state = n;
    }
    
    static synchronized Mapper getMapper() {
        checkInitialized();
        if (SelrolixSdk.mapper_ == null) {
            SelrolixSdk.mapper_ = new Mapper(SelrolixSdk.context);
        }
        return SelrolixSdk.mapper_;
    }
    
    static synchronized void startTracking(final int n) throws AcquisitionNotBeganException {
        if (SelrolixSdk.state != State.TESTING) {
            throw new AcquisitionNotBeganException();
        }
        SelrolixSdk.state = n;
    }
    
    static synchronized Tracker getTracker() {
        checkInitialized();
        if (SelrolixSdk.tracker_ == null) {
            SelrolixSdk.tracker_ = new Tracker();
        }
        return SelrolixSdk.tracker_;
    }
    
    static void checkKey(final int n) {
        if (n != 85) {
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
    
    static void setOffset(final int n) {
        SelrolixSdk.offlineModeAdditionalMeters_ = Math.abs(n);
    }
    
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
            for (final SensorManager2.SensorListener task : new ArrayList<>(sensors.listeners.keySet())) {
                sensors.removeListener(task);
            }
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
    
    static synchronized void checkAuthenticated() throws NestedActionException {
        if (SelrolixSdk.session.username.equals("")) {
            throw new RuntimeException("Please, authenticate before start a Mapper acquisition.");
        }
    }
    
    static void waitForDeviceId() {
        try {
            synchronized (SelrolixSdk.deviceIdLock_) {
                if (ServerConnection.deviceId.isEmpty()) {
                    SelrolixSdk.session.connect(false, new RequestQueue.RequestCallback() {
                        @Override
                        public void onResult(final int n, final Object o) {
                            try {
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
    
    static boolean isEnabled() {
        checkInitialized();
        return SelrolixSdk.suspendEnabled_;
    }
    
    static boolean isNetworkConnected() {
        final NetworkInfo activeNetworkInfo = SelrolixSdk.connectivityManager_.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting() && activeNetworkInfo.getDetailedState() != NetworkInfo.DetailedState.VERIFYING_POOR_LINK;
    }
    
    static boolean hasGoodSignal() {
        int n = 5;
        final NetworkInfo activeNetworkInfo = SelrolixSdk.connectivityManager_.getActiveNetworkInfo();
        if (SelrolixSdk.wifiManager_ != null && activeNetworkInfo != null && activeNetworkInfo.getType() == 1) {
            final WifiInfo connectionInfo = SelrolixSdk.wifiManager_.getConnectionInfo();
            if (connectionInfo != null) {
                n = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 5);
            }
        }
        return n > 0;
    }
}
