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

abstract class SdkCore {
    static final class Mode {
        private static int THIRD_;
        private static int SECOND_;
        public static final int FIRST_;

        protected Mode() {
            super();
        }
        
        static {
            FIRST_ = 1;
            SECOND_ = 2;
            THIRD_ = 3;
        }
    }
    
    static final class State
    {
        private static final int[] VALUES;
        public static final int TWO_;
        public static final int FOUR_;
        public static final int ONE_;
        public static final int SIX_;
        public static final int SEVEN_;
        public static final int THREE_;
        public static final int FIVE_;
        
        static {
            ONE_ = 1;
            TWO_ = 2;
            THREE_ = 3;
            FOUR_ = 4;
            FIVE_ = 5;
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
    
    private static SensorsManager savedSensorLogger_;
    private static WifiManager wifiManager_;
    static RequestQueue session_;
    static BaseLocationService locationService_;
    static SensorsManager sensorLogger_;
    static boolean sensorsListening_;
    static boolean initialized_;
    static String language_;
    static boolean sensorsOverridden_;
    static boolean suspendEnabled_;
    static int offlineModeAdditionalMeters_;
    static boolean offlineModeEnabled_;
    static DisplayMetrics displayMetrics_;
    static String userDir_;
    static boolean isDefaultKey_;
    static int state_;
    private static IndoorLocalizer indoorLocalizer_;
    private static OutdoorLocalizer outdoorLocalizer_;
    private static SeamlessLocalizer seamlessLocalizer_;
    private static UniversalLocalizer universalLocalizer_;
    private static CalibrationManager calibrationManager_;
    private static BuildingManager buildingManager_;
    private static Mapper mapper_;
    private static Tracker tracker_;
    private static BeaconsManager beaconsManager_;
    private static RemoteService remoteService_;
    private static RoutingsManager routingsManager_;
    static Context context_;
    static byte[] key_;
    static String serverHost_;
    static Integer serverPort_;
    static ConnectionListener connectionListener_;
    private static ConnectionEvent lastConnectionEvent_;
    private static int connectionCount_;
    static Comparator fileByModifiedComparator;
    
    static {
        SdkCore.suspendEnabled_ = true;
        SdkCore.state_ = 1;
        SdkCore.indoorLocalizer_ = null;
        SdkCore.outdoorLocalizer_ = null;
        SdkCore.seamlessLocalizer_ = null;
        SdkCore.universalLocalizer_ = null;
        SdkCore.calibrationManager_ = null;
        SdkCore.buildingManager_ = null;
        SdkCore.mapper_ = null;
        SdkCore.tracker_ = null;
        SdkCore.beaconsManager_ = null;
        SdkCore.remoteService_ = null;
        SdkCore.routingsManager_ = null;
        SdkCore.context_ = null;
        SdkCore.key_ = null;
        SdkCore.serverHost_ = "localization.server.example";
        SdkCore.serverPort_ = 3765;
        SdkCore.connectionListener_ = null;
        SdkCore.lastConnectionEvent_ = ConnectionEvent.OFFLINE;
        SdkCore.connectionCount_ = 0;
        SdkCore.fileByModifiedComparator = new Comparator<File>() {
            @Override
            public int compare(final File file, final File file2) {
                return Long.valueOf(file.lastModified()).compareTo(file2.lastModified());
            }
        };
    }
    
    static double round(final double n, final int n2) {
        return Math.round(n * Math.pow(10.0, 2.0)) / Math.pow(10.0, 2.0);
    }
    
    static int downloadFile(final String s, final int n, final int n2, final boolean b, final ProgressCallback progressCallback) {
        String string = s;
        if (b) {
            string = s + ".zip";
        }
        try {
            // the payload is preceded by its length
            int n3 = SdkCore.session_.connection.getInput().readInt();
            final byte[] array = new byte[16384];
            final float n4 = n3 / 8;
            float received = 0.0f;
            SdkCore.downloadProgress_ = 0.0f;
            final FileOutputStream fileOutputStream = new FileOutputStream(string);
            int lastReported = 0;
            while (n3 > 0) {
                final int read = SdkCore.session_.connection.getInput().read(array, 0, (n3 > 16384) ? 16384 : n3);
                if (read == -1) {
                    break;
                }
                received += read;
                SdkCore.downloadProgress_ = received / n4;
                n3 -= read;
                fileOutputStream.write(array, 0, read);
                final int n5 = (int)((n2 + SdkCore.downloadProgress_) / n * 100.0f);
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
            fileOutputStream.close();
            final int n6 = n2 + (int)SdkCore.downloadProgress_;
            final File file = new File(SdkCore.userDir_);
            if (!file.exists()) {
                file.mkdir();
            }
            if (b) {
                final byte[] array2 = new byte[16384];
                final FileInputStream fileInputStream = new FileInputStream(string);
                final GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
                final FileOutputStream fileOutputStream2 = new FileOutputStream(s);
                while (true) {
                    final int read = gzipInputStream.read(array2, 0, 16384);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream2.write(array2, 0, read);
                }
                fileOutputStream2.flush();
                fileOutputStream2.close();
                fileInputStream.close();
                new File(string).delete();
                return n6;
            }
            return n6;
        }
        catch (IOException ex) {
            new File(s).delete();
            new File(string).delete();
            SdkCore.session_.connection = null;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    progressCallback.onError(new SelroLixError(4));
                }
            });
            return 0;
        }
        catch (Exception ex2) {
            new File(s).delete();
            new File(string).delete();
            SdkCore.session_.connection = null;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    progressCallback.onError(new SelroLixError(15));
                }
            });
            return 0;
        }
    }
    
    static synchronized BuildingManager getBuildingManager() {
        checkInitialized();
        if (SdkCore.buildingManager_ == null) {
            SdkCore.buildingManager_ = new CachingBuildingManager(SdkCore.context_);
        }
        return SdkCore.buildingManager_;
    }
    
    static String toHex16(final long n) {
        return String.format("%016x", n);
    }
    
    private static String resolveXmlPath(final Element element, final String s) {
        if (element.hasAttribute(s)) {
            return SdkCore.userDir_ + element.getAttribute(s);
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
        if (SdkCore.state_ != 1) {
            throw new NestedActionException();
        }
        SdkCore.state_ = n;
    }
    
    static void storeParameter(final int n, final String s, final int n2) {
        if (n != 0) {
            if (n != 1) {
                Log.e("EMITTER", "UNKNOWN");
                return;
            }
            EmitterRegistry.secondary.put(s, n2);
            SdkCore.sensorLogger_.onSecondaryEmitterAdded();
            return;
        }
        EmitterRegistry.primary.put(s, n2);
        SdkCore.sensorLogger_.onPrimaryEmitterAdded();
    }
    
    static synchronized void initialize(final Context context_, final String s) {
        if (context_ == null) {
            throw new NullContextException();
        }
        if (SdkCore.initialized_) {
            throw new SdkAlreadyInitializedException();
        }
        SdkCore.context_ = context_;
        SdkCore.connectivityManager_ = (ConnectivityManager)context_.getSystemService("connectivity");
        SdkCore.wifiManager_ = (WifiManager)context_.getSystemService("wifi");
        SdkCore.language_ = context_.getResources().getConfiguration().locale.getLanguage();
        if (s.length() < 32) {
            throw new WrongFormatException();
        }
        try {
            SdkCore.isDefaultKey_ = s.toUpperCase().equals("00112233445566778899AABBCCDDEEFF");
            SdkCore.key_ = hexToBytes(s.substring(0, 32));
            if (s.length() >= 36) {
                final byte[] hexBytes = hexToBytes(s.substring(32, 36));
                if (hexBytes[0] == 1) {
                    SdkCore.serverHost_ = new String(hexToBytes(s.substring(36, 36 + (hexBytes[1] << 1))));
                }
            }
        }
        catch (Exception ex) {
            throw new WrongFormatException();
        }
        SdkCore.indoorLocalizer_ = null;
        SdkCore.outdoorLocalizer_ = null;
        SdkCore.seamlessLocalizer_ = null;
        SdkCore.calibrationManager_ = null;
        SdkCore.buildingManager_ = null;
        SdkCore.mapper_ = null;
        SdkCore.tracker_ = null;
        SdkCore.beaconsManager_ = null;
        SdkCore.session_ = null;
        SdkCore.locationService_ = null;
        SdkCore.sensorLogger_ = null;
        SdkCore.remoteService_ = null;
        SdkCore.state_ = 1;
        SdkCore.offlineModeAdditionalMeters_ = 0;
        SdkCore.displayMetrics_ = new DisplayMetrics();
        if (context_ instanceof Activity) {
            ((Activity)context_).getWindowManager().getDefaultDisplay().getMetrics(SdkCore.displayMetrics_);
        }
        else {
            SdkCore.displayMetrics_.widthPixels = 1080;
            SdkCore.displayMetrics_.heightPixels = 1920;
        }
        if (context_.getExternalFilesDir(null) == null) {
            throw new InvalidExternalStorageException();
        }
        SdkCore.userDir_ = context_.getExternalFilesDir(null).getPath() + "/selrolix/";
        final File file = new File(SdkCore.userDir_);
        if (!file.exists()) {
            file.mkdir();
        }
        SdkCore.configFilePath_ = SdkCore.userDir_ + "selrolix.xml";
        if (new File(SdkCore.configFilePath_).exists()) {
            final DocumentBuilderFactory instance = DocumentBuilderFactory.newInstance();
            instance.setExpandEntityReferences(false);
            try {
                final DocumentBuilder builder = instance.newDocumentBuilder();
                final FileInputStream fileInputStream = new FileInputStream(SdkCore.configFilePath_);
                final Element documentElement = builder.parse(new InputSource(fileInputStream)).getDocumentElement();
                if (documentElement.getNodeName().equals("SelroLix")) {
                    final NodeList elementsByTagName = documentElement.getElementsByTagName("Connection");
                    if (elementsByTagName.getLength() > 0) {
                        final Element element = (Element)elementsByTagName.item(0);
                        if (element.hasAttribute("address")) {
                            SdkCore.serverHost_ = element.getAttribute("address");
                        }
                        if (element.hasAttribute("port")) {
                            SdkCore.serverPort_ = Integer.valueOf(element.getAttribute("port"));
                        }
                    }
                    final NodeList elementsByTagName2 = documentElement.getElementsByTagName("SensorsLog");
                    if (elementsByTagName2.getLength() > 0) {
                        SensorsManager.sessionPrefix_ = "";
                        SensorsManager.defaultLogPath_ = "";
                        SensorsManager.logPath_ = "";
                        final Element element2 = (Element)elementsByTagName2.item(0);
                        if (element2.hasAttribute("action")) {
                            if (element2.getAttribute("action").toLowerCase().equals("read")) {
                                SensorsManager.defaultLogPath_ = resolveXmlPath(element2, "calibration");
                                SensorsManager.logPath_ = resolveXmlPath(element2, "localization");
                                if (!SensorsManager.defaultLogPath_.equals("") && !SensorsManager.logPath_.equals("")) {
                                    SdkCore.sensorLogger_ = new ReplayPlaybackTask(SdkCore.context_);
                                    SdkCore.locationService_ = new ListenerGate(SdkCore.context_);
                                }
                            }
                            else if (element2.getAttribute("action").toLowerCase().equals("write")) {
                                SensorsManager.defaultLogPath_ = resolveXmlPath(element2, "calibration");
                                SensorsManager.logPath_ = resolveXmlPath(element2, "localization");
                                if (!SensorsManager.defaultLogPath_.equals("") && !SensorsManager.logPath_.equals("")) {
                                    SdkCore.sensorLogger_ = new SensorLogger(SdkCore.context_);
                                    SdkCore.locationService_ = new RelayingService(SdkCore.context_);
                                }
                            }
                        }
                        if (element2.hasAttribute("delay")) {
                            try {
                                SensorsManager.delay_ = Integer.parseInt(element2.getAttribute("delay"));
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
        if (SdkCore.locationService_ == null) {
            SdkCore.locationService_ = new BaseLocationService(context_);
        }
        if (SdkCore.sensorLogger_ == null) {
            SdkCore.sensorLogger_ = new SensorsManager(context_);
        }
        SdkCore.session_ = new RequestQueue();
        RequestQueue.init();
        ServerConnection.deviceId_ = getSetting("device_id");
        ChunkTracker.getInstance().start();
        UsageLogger.getInstance().logEvent((byte)0);
        SdkCore.initialized_ = true;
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
        switch (SwitchMaps.$SwitchMap$com$selrolix$ConnectionEvent[connectionEvent.ordinal()]) {
            case 1: {
                if (++SdkCore.connectionCount_ == 1) {
                    notify = true;
                    SdkCore.lastConnectionEvent_ = connectionEvent;
                }
                break;
            }
            case 2: {
                if (--SdkCore.connectionCount_ == 0) {
                    notify = true;
                    SdkCore.lastConnectionEvent_ = connectionEvent;
                }
                break;
            }
            case 3:
            case 4:
                SdkCore.connectionCount_ = 0;
                // falls through
            default: {
                if (connectionEvent == SdkCore.lastConnectionEvent_) {
                    SdkCore.lastConnectionEvent_ = connectionEvent;
                    break;
                }
                notify = true;
                SdkCore.lastConnectionEvent_ = connectionEvent;
                break;
            }
        }
        if (notify) {
            final ConnectionListener listener = SdkCore.connectionListener_;
            if (listener != null) {
                listener.onConnectionEvent(connectionEvent);
            }
        }
    }
    
    static void getDeviceId(final DeviceIDCallback deviceIDCallback) {
        checkInitialized();
        waitForDeviceId();
        if (!ServerConnection.deviceId_.isEmpty()) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    deviceIDCallback.onDeviceInfoReady(ServerConnection.deviceId_);
                }
            });
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                deviceIDCallback.onError(SdkCore.session_.getError(4));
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
        int read;
        while ((read = dataInputStream.read(array)) >= 0) {
            dataOutputStream.write(array, 0, read);
        }
        dataInputStream.close();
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
        if (!username.equals(SdkCore.session_.username) || !password.equals(SdkCore.session_.password)) {
            if (SdkCore.session_ != null && SdkCore.session_.isConnected()) {
                SdkCore.session_.disconnect();
            }
        }
        SdkCore.session_.username = username;
        SdkCore.session_.password = password;
    }
    
    static synchronized void authenticate(final String username, final String password, final AuthenticationCallback authenticationCallback) {
        checkInitialized();
        SdkCore.session_.disconnect();
        SdkCore.session_.username = username;
        SdkCore.session_.password = password;
        SdkCore.session_.connect(false, new RequestQueue.RequestCallback() {
            @Override
            public void onResult(final int n, final Object o) {
                authenticationCallback.onAuthenticationResult(SdkCore.session_.getError(n));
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
                    getCalibrationManager().featureEnabled = s.equals("true");
                    return true;
                }
                case 1130550431: {
                    break;
                }
                case 1370998345: {
                    if (!s.isEmpty()) {
                        if (SdkCore.savedSensorLogger_ == null) {
                            SdkCore.savedSensorLogger_ = SdkCore.sensorLogger_;
                        }
                        SdkCore.sensorLogger_ = new CustomSensorsManager(SdkCore.context_, s);
                        SdkCore.sensorsOverridden_ = true;
                        return true;
                    }
                    if (SdkCore.savedSensorLogger_ != null) {
                        SdkCore.sensorLogger_ = SdkCore.savedSensorLogger_;
                        SdkCore.savedSensorLogger_ = null;
                    }
                    SdkCore.sensorsOverridden_ = false;
                    return true;
                }
                case 1699214011: {
                    if (!s.equals("null")) {
                        final int int2 = Integer.parseInt(s);
                        if (int2 >= 0) {
                            getOutdoorLocalizer();
                            OutdoorLocalizer.selectionState = int2;
                        }
                        return true;
                    }
                    getOutdoorLocalizer();
                    OutdoorLocalizer.selectionState = 0;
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
            if (SdkCore.state_ != 4 && SdkCore.state_ != 5) {
                Mapper.enablerMask = Integer.parseInt(s);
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
        if (SdkCore.indoorLocalizer_ == null) {
            SdkCore.indoorLocalizer_ = new IndoorLocalizerImpl(SdkCore.context_);
        }
        return SdkCore.indoorLocalizer_;
    }
    
    static synchronized void changeState(final int n) throws NestedActionException {
        if (SdkCore.state_ == 2 || SdkCore.state_ == 4 || SdkCore.state_ == 5) {
            throw new NestedActionException();
        }
        if (n == 1) {
            switch (SwitchMaps.$SwitchMap$com$selrolix$SdkCore$State[SdkCore.state_ - 1]) {
                case 1: {
                    SdkCore.state_ = 3;
                    return;
                }
                case 2: {
                    SdkCore.state_ = 7;
                    return;
                }
                default: {
                    throw new NestedActionException();
                }
            }
        }
        switch (SwitchMaps.$SwitchMap$com$selrolix$SdkCore$State[SdkCore.state_ - 1]) {
            case 1: {
                SdkCore.state_ = 6;
                return;
            }
            case 3: {
                SdkCore.state_ = 7;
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
                EmitterRegistry.secondary.remove(o);
                SdkCore.sensorLogger_.onSecondaryEmitterRemoved();
            }
            return;
        }
        EmitterRegistry.primary.remove(o);
        SdkCore.sensorLogger_.onPrimaryEmitterRemoved();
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
        final SharedPreferences.Editor edit = SdkCore.context_.getSharedPreferences("selrolix", 0).edit();
        edit.putString(s, s2);
        edit.commit();
    }
    
    static synchronized OutdoorLocalizer getOutdoorLocalizer() {
        checkInitialized();
        if (SdkCore.outdoorLocalizer_ == null) {
            SdkCore.outdoorLocalizer_ = new OutdoorLocalizerImpl(SdkCore.context_);
        }
        return SdkCore.outdoorLocalizer_;
    }
    
    static synchronized void releaseState(final int n) throws AcquisitionNotBeganException {
        if (n == 1) {
            switch (SwitchMaps.$SwitchMap$com$selrolix$SdkCore$State[SdkCore.state_ - 1]) {
                case 1: {
                    return;
                }
                case 3: {
                    SdkCore.state_ = 1;
                    return;
                }
                case 4: {
                    SdkCore.state_ = 6;
                    return;
                }
                default: {
                    return;
                }
            }
        }
        switch (SwitchMaps.$SwitchMap$com$selrolix$SdkCore$State[SdkCore.state_ - 1]) {
            case 2: {
                SdkCore.state_ = 1;
                return;
            }
            case 4: {
                SdkCore.state_ = 3;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    static void setLanguage(final String language_) {
        SdkCore.language_ = language_;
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
        if (SdkCore.seamlessLocalizer_ == null) {
            SdkCore.seamlessLocalizer_ = new SensorLocalizer(SdkCore.context_);
        }
        return SdkCore.seamlessLocalizer_;
    }
    
    static String getSetting(final String s) {
        return SdkCore.context_.getSharedPreferences("selrolix", 0).getString(s, "");
    }
    
    static synchronized void startCalibrationState(final int n) throws CalibrationNotStartedException {
        if (SdkCore.state_ != 2) {
            throw new CalibrationNotStartedException();
        }
        SdkCore.state_ = n;
    }
    
    static synchronized CalibrationManager getCalibrationManager() {
        checkInitialized();
        if (SdkCore.calibrationManager_ == null) {
            SdkCore.calibrationManager_ = new LocationCalibrator(SdkCore.context_);
        }
        return SdkCore.calibrationManager_;
    }
    
    static synchronized void beginAcquisition(final int n) throws AcquisitionNotBeganException {
        if (SdkCore.state_ != 4 && SdkCore.state_ != 5) {
            throw new AcquisitionNotBeganException();
        }
        SdkCore.state_ = n;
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
        if (SdkCore.universalLocalizer_ == null) {
            SdkCore.universalLocalizer_ = new LocalizationSession(SdkCore.context_);
        }
        return SdkCore.universalLocalizer_;
    }
    
    static synchronized void startMapping(final int n) throws AcquisitionNotBeganException {
        if (SdkCore.state_ != 4) {
            throw new AcquisitionNotBeganException();
        }
        SdkCore.state_ = n;
    }
    
    static synchronized Mapper getMapper() {
        checkInitialized();
        if (SdkCore.mapper_ == null) {
            SdkCore.mapper_ = new Mapper(SdkCore.context_);
        }
        return SdkCore.mapper_;
    }
    
    static synchronized void startTracking(final int n) throws AcquisitionNotBeganException {
        if (SdkCore.state_ != 5) {
            throw new AcquisitionNotBeganException();
        }
        SdkCore.state_ = n;
    }
    
    static synchronized Tracker getTracker() {
        checkInitialized();
        if (SdkCore.tracker_ == null) {
            SdkCore.tracker_ = new Tracker();
        }
        return SdkCore.tracker_;
    }
    
    static void checkKey(final int n) {
        if (n != 85) {
            throw new InvalidDataException();
        }
    }
    
    static synchronized BeaconsManager getBeaconsManager() {
        checkInitialized();
        if (SdkCore.beaconsManager_ == null) {
            SdkCore.beaconsManager_ = new BeaconsManager(SdkCore.context_);
        }
        return SdkCore.beaconsManager_;
    }
    
    static void setOffset(final int n) {
        SdkCore.offlineModeAdditionalMeters_ = Math.abs(n);
    }
    
    static synchronized RemoteService getRemoteService() {
        if (SdkCore.remoteService_ == null) {
            SdkCore.remoteService_ = new NativeParameterStore(SdkCore.context_);
        }
        return SdkCore.remoteService_;
    }
    
    static synchronized RoutingsManager getRoutingsManager() {
        checkInitialized();
        if (SdkCore.routingsManager_ == null) {
            SdkCore.routingsManager_ = new RouteFinder();
        }
        return SdkCore.routingsManager_;
    }
    
    static void shutdown() {
        checkInitialized();
        if (SdkCore.locationService_ != null) {
            SdkCore.locationService_.stopUpdates();
            SdkCore.locationService_.release();
        }
        if (SdkCore.indoorLocalizer_ != null) {
            SdkCore.indoorLocalizer_.release();
        }
        if (SdkCore.outdoorLocalizer_ != null) {
            SdkCore.outdoorLocalizer_.release();
        }
        if (SdkCore.calibrationManager_ != null) {
            SdkCore.calibrationManager_.release();
        }
        if (SdkCore.session_ != null) {
            SdkCore.session_.disconnect();
        }
        final SensorsManager sensors = SdkCore.sensorLogger_;
        if (sensors != null) {
            for (final SensorsManager.SensorLoggerTask task : sensors.tasks.keySet()) {
                sensors.removeTask(task);
            }
            sensors.handlerThread.quitSafely();
        }
        if (SdkCore.beaconsManager_ != null) {
            SdkCore.beaconsManager_.endScan();
        }
        if (SdkCore.seamlessLocalizer_ != null) {
            SdkCore.seamlessLocalizer_.release();
        }
        if (SdkCore.universalLocalizer_ != null) {
            SdkCore.universalLocalizer_.release();
        }
        ChunkTracker.getInstance().stop();
        UsageLogger.getInstance().logEvent((byte)1);
        SdkCore.initialized_ = false;
    }
    
    static void suspend() {
        if (SdkCore.session_ != null) {
            SdkCore.session_.pause();
        }
    }
    
    static synchronized void checkInitialized() {
        if (!SdkCore.initialized_) {
            throw new SdkNotInitializedException();
        }
    }
    
    static synchronized void checkAuthenticated() throws NestedActionException {
        if (SdkCore.session_.username.equals("")) {
            throw new RuntimeException("Please, authenticate before start a Mapper acquisition.");
        }
    }
    
    static void waitForDeviceId() {
        try {
            synchronized (SdkCore.language_) {
                if (ServerConnection.deviceId_.isEmpty()) {
                    SdkCore.session_.connect(false, new RequestQueue.RequestCallback() {
                        @Override
                        public void onResult(final int n, final Object o) {
                            try {
                                SdkCore.session_.connection.close();
                            }
                            catch (Exception ex) {}
                            synchronized (SdkCore.language_) {
                                SdkCore.language_.notify();
                            }
                        }
                    });
                    SdkCore.language_.wait();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    static boolean isEnabled() {
        checkInitialized();
        return SdkCore.suspendEnabled_;
    }
    
    static boolean isNetworkConnected() {
        final NetworkInfo activeNetworkInfo = SdkCore.connectivityManager_.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting() && activeNetworkInfo.getDetailedState() != NetworkInfo.DetailedState.VERIFYING_POOR_LINK;
    }
    
    static boolean hasGoodSignal() {
        int n = 5;
        final NetworkInfo activeNetworkInfo = SdkCore.connectivityManager_.getActiveNetworkInfo();
        if (SdkCore.wifiManager_ != null && activeNetworkInfo != null && activeNetworkInfo.getType() == 1) {
            final WifiInfo connectionInfo = SdkCore.wifiManager_.getConnectionInfo();
            if (connectionInfo != null) {
                n = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 5);
            }
        }
        return n > 0;
    }
}
