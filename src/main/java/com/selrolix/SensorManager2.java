/*
 * Routes phone sensor events, Wi-Fi and beacon scans and ArCore poses to listeners, each
 * registered with an int bit mask. Sensors and ArCore are reference counted per mask bit: the
 * first user starts one and the last to leave stops it. Events arrive on the "gipsensors"
 * HandlerThread and pass through onSensorChanged (500 ms warm-up), onRawSensor (elapsed time,
 * throttling) and dispatchSensor (mask filter). While running, a fault check re-posts every two
 * seconds to report missing sensors or disabled Wi-Fi, Bluetooth or location; requestListener and
 * releasePending widen one listener's mask for a while and then undo it.
 */
package com.selrolix;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

/**
 * Implements the Android sensor callback and the ArCoreTracker, ScanController and Barometer
 * listener interfaces, so one object receives every input source.
 */
@SuppressWarnings("deprecation")
class SensorManager2 implements SensorEventListener,
    ArCoreTracker.TrackingListener, ScanController.ScanListener,
    Barometer.BarometerListener {

    /**
     * Which callbacks a listener receives depends on the bits of its mask in listeners.
     */
    interface SensorListener {
        /**
         * type follows the numbering in the comment above dispatchSensor; timeMillis is elapsed
         * time since the session's first sensor event.
         */
        void onSensorData(int type, int timeMillis, float[] values);
        void onError(SelroLixError error);
        void onWifiScan(int timeMillis, TileInfo[] scanResults);
        void onHubSensorData(int timeMillis, int poseId, float[] values);
        void onHubBeacons(int timeMillis, TileInfo[] beacons);
        /**
         * onTrackingLost sends type 0 to listeners with bit 2048.
         */
        void onTimedEvent(int timeMillis, int type);
    }

    /**
     * Bookkeeping for one temporary mask widening: the listener, the flags to restore and a depth
     * that tells releasePending whether to remove the listener or restore its flags.
     */
    final class PendingUpdate {
        boolean active;
        Integer savedFlags;
        SensorListener listener;
        int depth;

        /**
         * savedFlags becomes 0 rather than null, since releasePending reads it with intValue.
         */
        final void reset() {
            this.active = false;
            this.savedFlags = 0;
            this.listener = null;
            this.depth = 0;
        }
    }

    private Context context;
    WifiManager wifiManager;
    BluetoothAdapter bluetoothAdapter;

    private SensorManager sensorManager;
    private Sensor gyroscope;
    private Sensor accelerometer;
    Sensor magnetometer;
    private Sensor pressureSensor;
    private Sensor temperatureSensor;
    private Sensor humiditySensor;

    /**
     * Listener to bit mask: 1 accelerometer, 2 magnetometer, 4 gyroscope, 8 temperature, 16
     * pressure, 64 or 1024 Wi-Fi results, 128 beacons, 2048 ArCore; the remaining bits tested in
     * this class are read only by the fault check.
     */
    HashMap<SensorListener, Integer> listeners = new HashMap<>();
    /**
     * One thread serves both handlers, so sensor callbacks, posted dispatch runnables and fault
     * checks run one after another.
     */
    HandlerThread sensorThread;
    Handler sensorHandler;
    private Handler faultHandler;

    /**
     * Users per source; a source starts when its count goes from 0 to 1 and stops when it returns
     * to 0, and decrements never go below 0.
     */
    private int baroUsers;
    private int wifiUsers;
    private int accelerometerUsers;
    private int magnetometerUsers;
    private int gyroscopeUsers;
    private int pressureUsers;
    private int temperatureUsers;
    private int arCoreUsers;

    private boolean wifiActive;
    /**
     * Milliseconds between the session's first sensor timestamp and the latest one, as computed in
     * onRawSensor.
     */
    private int elapsedMs;
    /**
     * One buffer reused for every accelerometer event, so listeners receive the same array each
     * time, overwritten by the next event.
     */
    private float[] accelValues;
    /**
     * Elapsed time of the last forwarded event per motion sensor; 0 means none forwarded yet.
     */
    private int lastAccelTime;
    private int lastMagTime;
    private int lastGyroTime;

    /**
     * Bits 1, 2 and 4 are set only when registering that motion sensor succeeds; getElapsed uses
     * it to choose between sensor time and wall-clock time.
     */
    byte activeMask;
    /**
     * True between startSensors and stopSensors; the fault check stops and dispatches are not
     * posted while it is false.
     */
    boolean running;
    ScanController scanner;
    Barometer barometer;
    private boolean barometerActive;
    private boolean primaryScanning;
    private boolean secondaryScanning;

    private PendingUpdate pending;

    /**
     * Wall-clock milliseconds at the last resetState; -1 before the first start.
     */
    long startTime = -1;
    /**
     * Copy of logPath taken at construction, restored by setLogPath(EventType, boolean).
     */
    private String localizationLogPath;
    static int replayDelay;
    static String sessionPrefix = "";
    /**
     * Static, so shared by every instance; SensorLogger opens logPath, or defaultLogPath when
     * logPath is empty.
     */
    static String defaultLogPath = "";
    static String logPath = "";

    /**
     * Runs on faultHandler two seconds after each scheduleFaultCheck. presentSensors is cleared
     * when the check is scheduled and set by onRawSensor, so a bit is still 0 here only if that
     * sensor sent no event during the window.
     */
    private Runnable faultChecker = new Runnable() {
        public final void run() {
            if (!SensorManager2.this.running)
                return;

            int flags;
            String missingSensors;
            HashMap clone;
            synchronized (SensorManager2.this) {
                // The copy is taken under the instance lock so the onError callbacks run without
                // the lock and listeners added or removed meanwhile cannot disturb the iteration.
                clone = (HashMap)SensorManager2.this.listeners.clone();
            }
            Set<SensorListener> listeners = clone.keySet();

            for (SensorListener l : listeners) {
                flags = ((Integer)clone.get(l)).intValue();
                // Fires when the listener asked for a motion sensor whose bit is absent. Example:
                // flags 5 with presentSensors 1 reports an error, because bit 4 is missing.
                if ((((flags & 1) != 0) && ((SensorManager2.this.presentSensors & 1) == 0)) ||
                        (((flags & 2) != 0) && ((SensorManager2.this.presentSensors & 2) == 0)) ||
                        (((flags & 4) != 0) && ((SensorManager2.this.presentSensors & 4) == 0))) {

                    // The log text lists every missing motion sensor, not only those this listener
                    // asked for.
                    missingSensors = "";
                    if ((SensorManager2.this.presentSensors & 1) == 0)
                        missingSensors = "missing accelerometer; ";
                    if ((SensorManager2.this.presentSensors & 2) == 0)
                        missingSensors += "missing magnetometer; ";
                    if ((SensorManager2.this.presentSensors & 4) == 0)
                        missingSensors += "missing gyroscope; ";

                    Log.i("SensorsManager", "sensors fault: " + missingSensors);
                    l.onError(new SelroLixError(SelroLixError.SENSORS_HARDWARE_FAILURE));
                }
            }

            SensorManager2.this.presentSensors = 0;

            if (!SensorManager2.this.wifiManager.isWifiEnabled()) {
                for (SensorListener l : listeners) {
                    flags = ((Integer)clone.get(l)).intValue();
                    // && binds tighter than ||, so the test reads ((64 or 1024) and 4194304) or
                    // 67108864.
                    if ((((flags & 64) != 0) || ((flags & 0x400) != 0)) && ((flags & 4194304) != 0) ||
                            ((flags & 67108864) != 0))
                        l.onError(SensorManager2.this.noWifiError);
                }
            }

            // A device without a Bluetooth adapter is treated as having Bluetooth off.
            if (SensorManager2.this.bluetoothAdapter == null || !SensorManager2.this.bluetoothAdapter.isEnabled()) {
                for (SensorListener l : listeners) {
                    flags = ((Integer)clone.get(l)).intValue();
                    // Both bit 128 and bit 8388608 must be set.
                    if (((flags & 128) != 0) &&
                            ((flags & 8388608) != 0))
                        l.onError(SensorManager2.this.noBluetoothError);
                }
            }

            if (!SelrolixSdk.storage.isLocationEnabled()) {
                for (SensorListener l : listeners) {
                    flags = ((Integer)clone.get(l)).intValue();
                    // Both bit 256 and bit 16777216 must be set.
                    if (((flags & 256) != 0) &&
                            ((flags & 16777216) != 0))
                        l.onError(SensorManager2.this.noLocationError);
                }
            }

            // Re-arms the next check; scheduleFaultCheck returns without posting once running is
            // false.
            SensorManager2.this.scheduleFaultCheck();
        }
	};

    /**
     * Built once here and reused for every report.
     */
    final SelroLixError noWifiError;
    final SelroLixError noBluetoothError;
    final SelroLixError noLocationError;
    private ArCoreTracker hub;

    /**
     * Bits 1, 2 and 4 record accelerometer, magnetometer and gyroscope events seen since the last
     * clear.
     */
    int presentSensors;
    /**
     * -1 means the next raw event becomes the zero point of elapsedMs.
     */
    long baseTimestamp;
    /**
     * Wall-clock time of the first event after startSensors, -1 until then; with firstEventSeen it
     * drives the 500 ms warm-up in onSensorChanged.
     */
    long firstEventTime;
    boolean firstEventSeen;

    /**
     * Does nothing unless running; clears presentSensors so the check sees only events from the
     * next 2000 ms.
     */
    private final void scheduleFaultCheck()
    {
        if (!this.running)
            return;

        this.presentSensors = 0;
        this.faultHandler.postDelayed(this.faultChecker, 2000l);
    }

    /**
     * Applies a change from oldMask to newMask to the user counts: XOR finds the changed bits, a
     * newly set bit adds a user and a cleared one removes one. Example: old 3, new 6 gives changed
     * 5, so the accelerometer loses a user, the gyroscope gains one and the magnetometer is
     * untouched. Only bits 1, 2, 4, 8, 16 and 2048 are counted.
     */
    private final void applyMaskChange(int oldMask, int newMask) {
        int changed = oldMask ^ newMask;

        if ((changed & 1) != 0) {
            if ((newMask & 1) != 0) {
                this.accelerometerUsers++;
                if (this.accelerometerUsers == 1)
                    startAccelerometer();
            }
            else {
                // A count already at 0 is left there, so an unbalanced clear cannot stop the
                // sensor again.
                if (this.accelerometerUsers > 0) {
                    this.accelerometerUsers--;
                    if (this.accelerometerUsers == 0)
                        stopAccelerometer();
                }
            }
        }

        if ((changed & 2) != 0) {
            if ((newMask & 2) != 0) {
                this.magnetometerUsers++;
                if (this.magnetometerUsers == 1)
                    startMagnetometer();
            }
            else {
                if (this.magnetometerUsers > 0) {
                    this.magnetometerUsers--;
                    if (this.magnetometerUsers == 0)
                        stopMagnetometer();
                }
            }
        }
        if ((changed & 4) != 0) {
            if ((newMask & 4) != 0) {
                this.gyroscopeUsers++;
                if (this.gyroscopeUsers == 1)
                    startGyroscope();
            }
            else {
                if (this.gyroscopeUsers > 0) {
                    this.gyroscopeUsers--;
                    if (this.gyroscopeUsers == 0)
                        stopGyroscope();
                }
            }
        }
        if ((changed & 16) != 0) {
            if ((newMask & 16) != 0) {
                this.pressureUsers++;
                if (this.pressureUsers == 1)
                    startPressure();
            }
            else {
                if (this.pressureUsers > 0) {
                    this.pressureUsers--;
                    if (this.pressureUsers == 0)
                        stopPressure();
                }
            }
        }
        if ((changed & 8) != 0) {
            if ((newMask & 8) != 0) {
                this.temperatureUsers++;
                if (this.temperatureUsers == 1)
                    startTemperature();
            }
            else {
                if (this.temperatureUsers > 0) {
                    this.temperatureUsers--;
                    if (this.temperatureUsers == 0)
                        stopTemperature();
                }
            }
        }
        if ((changed & 2048) != 0)
            if ((newMask & 2048) != 0) {
                this.arCoreUsers++;
                if (this.arCoreUsers == 1)
                    startHub();
            }
            else if (this.arCoreUsers > 0) {
                this.arCoreUsers--;
                if (this.arCoreUsers == 0)
                    stopHub();
            }
	}

    /**
     * Returns "vendor#name", or null when the device has no humidity sensor.
     */
    final String getHumidityName() {
        return humiditySensor == null ? null : this.humiditySensor.getVendor() + "#" + this.humiditySensor.getName();
    }

    /**
     * Looks up the system services and default sensors, starts the sensor thread and zeroes every
     * counter; no sensor listener is registered here.
     */
    SensorManager2(Context context) {
        this.accelValues = new float[3];
        this.elapsedMs = 0;
        this.baseTimestamp = -1;
        this.lastMagTime = 0;
        this.lastGyroTime = 0;
        this.presentSensors = 0;
        this.noWifiError = new SelroLixError(SelroLixError.WIFI_DISABLED);
        this.noBluetoothError = new SelroLixError(SelroLixError.BLUETOOTH_DISABLED);
        this.noLocationError = new SelroLixError(SelroLixError.LOCATION_PROVIDER_DISABLED);

        this.context = context;
        // logPath is static, so this keeps the value it had when the instance was built.
        this.localizationLogPath = logPath;

        this.wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        this.sensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
        this.gyroscope = this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The uncalibrated magnetometer is preferred; when missing, the calibrated one is used and
        // SelrolixSdk.uncalibratedMagnetometer_ is set false.
        this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        if (this.magnetometer == null) {
            this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            SelrolixSdk.uncalibratedMagnetometer_ = false;
        }
        this.pressureSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        this.temperatureSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        this.humiditySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);

        // The thread must be started before getLooper, which both handlers need.
        this.sensorThread = new HandlerThread("gipsensors");
        this.sensorThread.start();
        this.sensorHandler = new Handler(this.sensorThread.getLooper());
        this.faultHandler = new Handler(this.sensorThread.getLooper());

        this.scanner = new ScanController(this.context, this);
        // startHub and stopHub add and remove this object as a listener of this tracker.
        this.hub = ArCoreTracker.getInstance(this.context);

        this.baroUsers = 0;
        this.wifiUsers = 0;
        this.accelerometerUsers = 0;
        this.magnetometerUsers = 0;
        this.gyroscopeUsers = 0;
        this.pressureUsers = 0;
        this.temperatureUsers = 0;
        this.arCoreUsers = 0;

        this.wifiActive = false;
        this.barometerActive = false;

        this.activeMask = 0;
        this.pending = new PendingUpdate();
        this.pending.reset();
        return;
    }

    /**
     * While any motion sensor is registered, returns the sensor-based elapsedMs; otherwise
     * wall-clock time since startTime. Example: activeMask 0, startTime 1000 and now 3500 give
     * 2500.
     */
    final int getElapsed() {
        return this.activeMask > 0 ? this.elapsedMs : (int)(System.currentTimeMillis() - this.startTime);
    }

    /**
     * Registers with a 20000 µs sampling period, about 50 Hz, with callbacks on the sensor thread;
     * bit 1 of activeMask is set only when registerListener reports success.
     */
    void startAccelerometer() {
        if (this.sensorManager.registerListener(this,
                this.accelerometer,
                20000,
                this.sensorHandler)) {
            this.activeMask = (byte)(this.activeMask | 0x1);
        }
        return;
    }

    /**
     * Posted to the sensor thread and sent as onTimedEvent(time, 0) to listeners with bit 2048;
     * nothing is posted while not running.
     */
    @Override
    public final void onTrackingLost(int source) {
        if (running)
            sensorHandler.post(new Runnable() {
                public final void run() {
                    synchronized(SensorManager2.this) {
                        int time = getElapsed();
                        for (SensorManager2.SensorListener l : listeners.keySet()) {
                            if ((listeners.get(l).intValue() & 2048) != 0)
                                l.onTimedEvent(time, 0);
                        }
                    }
                }
            });
    }

    // type: 0 accelerometer, 1 magnetometer, 2 gyroscope, 3 temperature, 4 pressure, 5 humidity
    synchronized void dispatchSensor(int type, int timeMillis, float[] values) {
        // Type 0 needs bit 1, type 1 bit 2, type 2 bit 4, type 3 bit 8 and type 4 bit 16. Type 5
        // matches no bit, so it reaches no listener. The lock is held, so callbacks run under it.
        for (SensorListener l : listeners.keySet()) {
            int flags = this.listeners.get(l).intValue();
            if ( ((flags & 1) != 0) && (type == 0) ||
                    ((flags & 2) != 0) && (type == 1) ||
                    ((flags & 4) != 0) && (type == 2) ||
                    ((flags & 16) != 0) && (type == 4) ||
                    ((flags & 8) != 0) && (type == 3) )
                l.onSensorData(type, timeMillis, values);
        }
    }

    /**
     * The first event after resetState becomes time zero; later events older than it are dropped,
     * and the rest get elapsedMs as timestamp minus base, cast to int. Example: base 5000 and
     * timestamp 5042 give 42.
     */
    public final void onRawSensor(int type, long timestampMs, float[] values, boolean scaleGravity) {
        synchronized(this) {
            if (this.baseTimestamp < 0) {
                this.elapsedMs = 0;
                this.baseTimestamp = timestampMs;
            }
            else {
                // Dropped before any dispatch or presentSensors update.
                if (timestampMs < this.baseTimestamp)
                    return;
                this.elapsedMs = (int)(timestampMs - this.baseTimestamp);
            }
        }

        // Motion sensors are forwarded at most once every 15 ms
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER:
                // With scaleGravity each axis is divided by 9.81, so 9.81 m/s² becomes 1.0.
                if (scaleGravity) {
                    this.accelValues[0] = values[0] / 9.81f;
                    this.accelValues[1] = values[1] / 9.81f;
                    this.accelValues[2] = values[2] / 9.81f;
                }
                else {
                    this.accelValues[0] = values[0];
                    this.accelValues[1] = values[1];
                    this.accelValues[2] = values[2];
                }
                // Presence is marked before the throttle, so a throttled sensor still counts as
                // present for the fault check.
                this.presentSensors |= 1;
                // Forwards when more than 14 ms passed since the last forwarded event: after 100,
                // an event at 114 is skipped and one at 115 passes. A first event at elapsed 0
                // leaves lastAccelTime at 0, so the next event also passes.
                if ((this.lastAccelTime == 0) || ((this.lastAccelTime > 0) && (this.elapsedMs - this.lastAccelTime > 14))) {
                    this.dispatchSensor(0, this.elapsedMs, this.accelValues);
                    this.lastAccelTime = this.elapsedMs;
                }
                break;
            // Both magnetometer types are forwarded as type 1 with values unscaled.
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED: //fallthrough
            case Sensor.TYPE_MAGNETIC_FIELD:
                this.presentSensors |= 2;
                if ((this.lastMagTime == 0) || ((this.lastMagTime > 0) && (this.elapsedMs - this.lastMagTime > 14))) {
                    this.dispatchSensor(1, this.elapsedMs, values);
                    this.lastMagTime = this.elapsedMs;
                }
                break;
            case Sensor.TYPE_GYROSCOPE:
                this.presentSensors |= 4;
                if ((this.lastGyroTime == 0) || ((this.lastGyroTime > 0) && (this.elapsedMs - this.lastGyroTime > 14))) {
                    this.dispatchSensor(2, this.elapsedMs, values);
                    this.lastGyroTime = this.elapsedMs;
                }
                break;
            // Pressure, temperature and humidity are neither throttled nor recorded in
            // presentSensors.
            case Sensor.TYPE_PRESSURE:
                this.dispatchSensor(4, this.elapsedMs, values);
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                this.dispatchSensor(3, this.elapsedMs, values);
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                this.dispatchSensor(5, this.elapsedMs, values);
                break;
        }

    }

    /**
     * Delivered later on the sensor thread to listeners with bit 2048, with source as poseId and
     * the pose array as given.
     */
    @Override
    public final void onPoseChanged(int source, float[] pose) {
        if (!running)
            return;
        sensorHandler.post(new Runnable() {
            public final void run() {
                synchronized(SensorManager2.this) {
                    int time = getElapsed();
                    for (SensorManager2.SensorListener l : listeners.keySet()) {
                        if ((listeners.get(l).intValue() & 2048) != 0)
                            l.onHubSensorData(time, source, pose);
                    }
                }
            }
        });
    }

    /**
     * Temporarily gives l the bits of 455 (1, 2, 4, 64, 128 and 256); calls while a request is
     * active are ignored. A new listener is added with 455 at depth 1, so releasePending removes
     * it; a known one gets depth 2, its old flags saved and 455 ORed in, so releasePending
     * restores them.
     */
    final void requestListener(SensorListener l) {
        if (!this.pending.active) {
            this.pending.active = true;
            this.pending.listener = l;
            this.pending.depth++;

            if (!this.listeners.containsKey(l)) {
                this.addListener(l, 455);
                this.pending.savedFlags = 0;
                return;
            }

            this.pending.depth++;
            this.pending.savedFlags = this.listeners.get(l);
            int newFlags = this.pending.savedFlags.intValue() | 455;
            this.listeners.put(l, newFlags);
            this.applyMaskChange(this.pending.savedFlags.intValue(), newFlags);
        }
    }

    /**
     * A new non-null listener is stored with its flags and each requested source gains a user; the
     * first listener overall also triggers startSensors. For a listener already present, the call
     * has an effect only while it is the pending listener.
     */
    final synchronized void addListener(SensorListener l, int flags) {
        if (l != null && !this.listeners.containsKey(l)) {

            // startSensors runs before any sensor is started, so resetState clears the timing
            // first.
            if (this.listeners.isEmpty()) {
                this.listeners.put(l, flags);
                this.startSensors();
            }
            else {
                this.listeners.put(l, flags);
            }

            // Only bits 1, 2, 4, 8, 16 and 2048 start hardware here; Wi-Fi scanning and the
            // barometer follow the emitter methods.
            if ((flags & 1) != 0) {
                this.accelerometerUsers++;
                if (this.accelerometerUsers == 1)
                    startAccelerometer();
            }
            if ((flags & 2) != 0) {
                this.magnetometerUsers++;
                if (this.magnetometerUsers == 1)
                    startMagnetometer();
            }
            if ((flags & 4) != 0) {
                this.gyroscopeUsers++;
                if (this.gyroscopeUsers == 1)
                    startGyroscope();
            }
            if ((flags & 16) != 0) {
                this.pressureUsers++;
                if (this.pressureUsers == 1)
                    startPressure();
            }
            if ((flags & 8) != 0) {
                this.temperatureUsers++;
                if (this.temperatureUsers == 1)
                    startTemperature();
            }
            if ((flags & 2048) != 0) {
                this.arCoreUsers++;
                if (this.arCoreUsers == 1)
                    startHub();
            }
            return;
        }

        if ((l == null) || !this.listeners.containsKey(l)) return;
        if (!this.pending.active) return;
        if (l != this.pending.listener) return;

        // savedFlags now holds only the added flags, which releasePending later installs as the
        // whole mask. Example: a new listener from requestListener (depth 1) given flags 8 here
        // reaches depth 2 and mask 455|8; releasePending then leaves depth 1 and mask 8.
        this.pending.depth++;
        this.pending.savedFlags = flags;

        int prevFlags = this.listeners.get(l).intValue();
        this.applyMaskChange(prevFlags, prevFlags | flags);
        this.listeners.put(l, prevFlags | flags);
	}

    /**
     * Changes only the static path shared by all instances; a SensorLogger reads it the next time
     * it opens a file.
     */
    synchronized void setLogPath(String path, boolean append) {
        SensorManager2.logPath = path;
    }

    // the localization jobs use the "localization" log that selrolix.xml configured
    final void setLogPath(EventType job, boolean append) {
        // Restores the path that logPath held when this instance was built.
        setLogPath(this.localizationLogPath, append);
    }

    // the Wi-Fi (primary) and BLE (secondary) scans run while the core has emitters of that kind
    final void onPrimaryEmitterAdded() {
        // The flag makes repeated calls count as one scanner user.
        if (!this.primaryScanning) {
            this.primaryScanning = true;
            startScanner();
        }
    }

    final void onPrimaryEmitterRemoved() {
        // The scanner stops only once LocalizationState.stateIndexes is empty; otherwise the flag
        // stays set and a later call tries again.
        if (this.primaryScanning && LocalizationState.stateIndexes.isEmpty()) {
            this.primaryScanning = false;
            stopScanner();
        }
    }

    final void onSecondaryEmitterAdded() {
        // The flag makes repeated calls count as one barometer user.
        if (!this.secondaryScanning) {
            this.secondaryScanning = true;
            startBarometer();
        }
    }

    final void onSecondaryEmitterRemoved() {
        // Stops the barometer only once LocalizationState.modeIndexes is empty.
        if (this.secondaryScanning && LocalizationState.modeIndexes.isEmpty()) {
            this.secondaryScanning = false;
            stopBarometer();
        }
    }

    /**
     * Posts the beacons to the sensor thread for listeners with bit 128, timed by getElapsed when
     * the runnable runs; nothing is posted while not running.
     */
    @Override
    public void dispatchBeacons(TileInfo[] beacons) {
        if (!this.running)
            return;
        sensorHandler.post(new Runnable() {
            public final void run() {
                synchronized(SensorManager2.this) {
                    int time = getElapsed();
                    for (SensorManager2.SensorListener l : listeners.keySet()) {
                        if ((listeners.get(l).intValue() & 128) != 0)
                            l.onHubBeacons(time, beacons);
                    }
                }
            }
        });
    }

    /**
     * Same 20000 µs registration as the accelerometer, setting bit 2 of activeMask on success.
     */
    void startMagnetometer() {
        if (this.sensorManager.registerListener(this,
                this.magnetometer,
                20000,
                this.sensorHandler)) {
            this.activeMask = (byte)(this.activeMask | 0x2);
        }
        return;
    }

    /**
     * Undoes a listener's user counts and removes it; removing the last listener ends the session
     * through stopSensors.
     */
    final synchronized void removeListener(SensorListener l) {
        if (this.listeners.isEmpty()) return;

        // The listener of an active request is not removed: its mask is set to 455 and depth drops
        // if above 1. Example: depth 2 becomes 1, then releasePending brings it to 0 and removes
        // the listener, since active is already false by then.
        if (this.pending.active && l == this.pending.listener) {
            if (this.pending.depth > 1)
                this.pending.depth--;

            this.applyMaskChange(this.listeners.get(l).intValue(), 455);
            this.listeners.put(l, 455);
            return;
        }

        // An unknown listener yields null flags, so no count changes.
        Integer flags = this.listeners.get(l);
        this.listeners.remove(l);

        if (flags != null) {
            if ((flags & 1) != 0) {
                if (this.accelerometerUsers > 0) {
                    this.accelerometerUsers--;
                    if (this.accelerometerUsers == 0)
                        stopAccelerometer();
                }
            }
            if ((flags & 2) != 0) {
                if (this.magnetometerUsers > 0) {
                    this.magnetometerUsers--;
                    if (this.magnetometerUsers == 0)
                        stopMagnetometer();
                }
            }
            if ((flags & 4) != 0) {
                if (this.gyroscopeUsers > 0) {
                    this.gyroscopeUsers--;
                    if (this.gyroscopeUsers == 0)
                        stopGyroscope();
                }
            }
            if ((flags & 16) != 0) {
                if (this.pressureUsers > 0) {
                    this.pressureUsers--;
                    if (this.pressureUsers == 0)
                        stopPressure();
                }
            }
            if ((flags & 8) != 0) {
                if (this.temperatureUsers > 0) {
                    this.temperatureUsers--;
                    if (this.temperatureUsers == 0)
                        stopTemperature();
                }
            }
            if ((flags & 2048) != 0) {
                if (this.arCoreUsers > 0) {
                    this.arCoreUsers--;
                    if (this.arCoreUsers == 0)
                        stopHub();
                }
            }
        }

        if (this.listeners.isEmpty())
            this.stopSensors();
	}

    /**
     * Runs on the caller's thread without posting and without checking running; listeners with bit
     * 64 or 1024 get the results.
     */
    @Override
    public synchronized void dispatchWifi(TileInfo[] scanResults) {
        int elapsed = this.getElapsed();

        for (SensorListener l : listeners.keySet()) {
            int flags = listeners.get(l).intValue();
            if (((flags & 64) != 0) ||
                    ((flags & 1024) != 0))
                l.onWifiScan(elapsed, scanResults);
        }
    }

    /**
     * Same registration for the gyroscope, setting bit 4 on success.
     */
    void startGyroscope() {
        if (this.sensorManager.registerListener(this,
                this.gyroscope,
                20000,
                this.sensorHandler)) {
            this.activeMask = ((byte)(this.activeMask | 0x4));
        }
        return;
    }

    void stopAccelerometer() {
        sensorManager.unregisterListener(this, this.accelerometer);
        // Clears only bit 1; the constant truncated to byte keeps bits 2 and 4.
        this.activeMask = ((byte)(this.activeMask & 0xFFFFFFFE));
    }

    void stopMagnetometer() {
        sensorManager.unregisterListener(this, this.magnetometer);
        this.activeMask = ((byte)(this.activeMask & 0xFFFFFFFD));
    }

    void stopGyroscope() {
        sensorManager.unregisterListener(this, this.gyroscope);
        this.activeMask = ((byte)(this.activeMask & 0xFFFFFFFB));
    }

    /**
     * running must be true before scheduleFaultCheck, which otherwise returns; firstEventTime -1
     * re-arms the 500 ms warm-up.
     */
    void startSensors() {
        this.resetState();
        this.firstEventTime = -1;
        this.firstEventSeen = false;
        this.running = true;
        this.scheduleFaultCheck();
    }

    /**
     * Ends the session and cancels the pending fault check; sensor registrations follow the user
     * counts in removeListener.
     */
    void stopSensors() {
        this.running = false;
        faultHandler.removeCallbacks(faultChecker);
    }

    /**
     * Uses SENSOR_DELAY_NORMAL and leaves activeMask alone, so pressure does not switch getElapsed
     * to sensor time; a missing sensor is skipped.
     */
    void startPressure() {
        if (this.pressureSensor != null)
            this.sensorManager.registerListener(this,
                    this.pressureSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    this.sensorHandler);
    }

    void startTemperature() {
        if (this.temperatureSensor != null)
          sensorManager.registerListener(this,
                 this.temperatureSensor,
                 SensorManager.SENSOR_DELAY_NORMAL,
                 this.sensorHandler);
    }

    /**
     * Adds this object to the tracker only when ArCoreTracker.availability equals 1; stopHub
     * checks the same value.
     */
    void startHub() {
        if (ArCoreTracker.availability == 1)
            this.hub.addListener(this);
    }

    void stopPressure() {
        if (this.pressureSensor != null)
            this.sensorManager.unregisterListener(this, this.pressureSensor);
    }

    void stopTemperature() {
        if (this.temperatureSensor != null)
            this.sensorManager.unregisterListener(this, this.temperatureSensor);
    }

    /**
     * Creates the Barometer on first use; baroUsers rises even when create returned null, and the
     * barometer starts on the first user.
     */
    void startBarometer() {
        if (this.barometer == null)
            this.barometer = Barometer.create(this.context, this);
        this.baroUsers++;
        if ((this.barometer != null) && (this.baroUsers == 1)) {
            this.barometerActive = true;
            this.barometer.start();
        }
    }

    /**
     * Stops the barometer when the last user leaves; a count at 0 is left alone.
     */
    void stopBarometer() {
        if (this.baroUsers > 0) {
            this.baroUsers--;
            if (this.baroUsers == 0)
                if (this.barometer != null) {
                    this.barometerActive = false;
                    this.barometer.stop();
                }
        }
    }

    /**
     * Counts users of the scanner and starts it on the first.
     */
    void startScanner() {
        this.wifiUsers++;
        if ((this.scanner != null) && (this.wifiUsers == 1)) {
            this.wifiActive = true;
            this.scanner.start();
        }
    }

    void stopScanner() {
        if (this.wifiUsers > 0) {
            this.wifiUsers--;
            if (this.wifiUsers == 0)
                if (scanner != null) {
                    this.wifiActive = false;
                    this.scanner.stop();
                }
        }
    }

    void stopHub() {
        if (ArCoreTracker.availability == 1)
            this.hub.removeListener(this);
    }

    /**
     * Unlike getElapsed, never falls back to wall-clock time.
     */
    final int getLastSampleTime() {
        return this.elapsedMs;
    }

    /**
     * Starts a new timeline: baseTimestamp -1 makes the next event time zero, throttling restarts,
     * and startTime anchors the wall-clock fallback of getElapsed.
     */
    final void resetState() {
        this.elapsedMs = 0;
        this.baseTimestamp = -1;
        this.lastMagTime = this.lastGyroTime = this.lastAccelTime = 0;
        this.activeMask = 0;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Ends an active request. Depth 0 means requestListener added the listener, so it is removed;
     * otherwise a nonzero savedFlags becomes its mask again and the counts follow. Example: a
     * known listener with flags 8 had depth 2; here depth becomes 1 and flags return from 8|455 to
     * 8.
     */
    final void releasePending() {
        if (!this.pending.active) return;
        this.pending.active = false;
        this.pending.depth--;
        if (this.pending.depth == 0) {
            this.removeListener(this.pending.listener);
        }
        else
            if (this.pending.savedFlags.intValue() != 0) {
                // The current flags are read before the put so applyMaskChange gets both the old
                // and the new mask.
                int restoredFlags = this.listeners.get(this.pending.listener).intValue();
                this.listeners.put(this.pending.listener, this.pending.savedFlags);
                this.applyMaskChange(restoredFlags, this.pending.savedFlags.intValue());
            }
        // Clears the request so the next requestListener starts fresh.
        this.pending.reset();
    }

    /**
     * Same "vendor#name" form as getHumidityName, null when absent.
     */
    final String getAccelerometerName() {
        return accelerometer == null ? null : this.accelerometer.getVendor() + "#" + this.accelerometer.getName();
    }

    final String getGyroscopeName() {
        return gyroscope == null ? null : this.gyroscope.getVendor() + "#" + this.gyroscope.getName();
    }

    final String getMagnetometerName() {
        return magnetometer == null ? null : this.magnetometer.getVendor() + "#" + this.magnetometer.getName();
    }

    final String getPressureName() {
        return pressureSensor == null ? null : this.pressureSensor.getVendor() + "#" + this.pressureSensor.getName();
    }

    final String getTemperatureName() {
         return temperatureSensor == null ? null : this.temperatureSensor.getVendor() + "#" + this.temperatureSensor.getName();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Converts event.timestamp from nanoseconds to milliseconds, e.g. 1,234,567,890 ns to 1234 ms,
     * and passes scaleGravity true so accelerometer data reaches listeners in g.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (this.firstEventTime < 0)
            this.firstEventTime = System.currentTimeMillis();
        // Events of the first 500 ms after the first one are dropped
        if (!this.firstEventSeen && ((System.currentTimeMillis() - this.firstEventTime) < 500))
            return;

        // After the warm-up the time check is skipped for the rest of the session.
        this.firstEventSeen = true;
        this.onRawSensor(event.sensor.getType(), event.timestamp / 1000000, event.values, true);
    }


}
