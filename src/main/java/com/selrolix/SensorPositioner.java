/*
 * Checks which requested sensors, radios and services the device can supply, and exchanges keys,
 * sensor data and locations over the SelrolixSdk session connection. measure and measureWithMode
 * run the same cycle through the subclass's hooks: write the input, read back a mask, probe
 * hardware, check it, and write back what is available. startTracking fetches flags for the stored
 * key, and their bit 0x2 gates key loading, sensor packets and flushing. startSession fetches
 * capabilities, and their bit 0x4 together with active gates location packets and stopSession.
 * Most sends are enqueued on the session and write their packet when the queued callback runs.
 */
package com.selrolix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import java.io.DataOutputStream;
import java.math.BigInteger;

abstract class SensorPositioner implements SensorEventListener {

    Context context;
    /**
     * Flags returned by the server in startTracking, zero after a failed query.
     */
    int flags;
    String key;
    /**
     * Set when a query or send fails; while set, sendSensorData still queues work that re-stores
     * the key.
     */
    boolean hasError;
    int mode = 0;
    /**
     * True between a successful key load and the next flushAndWait; sensor packets are only
     * written while it is set.
     */
    boolean keyLoaded = false;
    private int lastResult;
    /**
     * Capabilities returned by startSession, zero after a failed query.
     */
    private int capabilities;
    /**
     * Low 64 bits of the hex key, sent with the tracking query.
     */
    private long keyValue;
    /**
     * Set by startSession and cleared by stopSession; sendLocation queues nothing while it is
     * false.
     */
    private boolean active = false;

    /**
     * Writes request 137 with a fresh request id and the packet type, then sends it and records
     * the result code. It passes that code to SelrolixSdk.checkKey and then reads one int reply;
     * any exception reaches the caller, which treats it as zero.
     */
    private int queryCapabilities(long key, int packetType) throws Exception {
        int curPacketId = SelrolixSdk.session.getRequestId();
        DataOutputStream out = SelrolixSdk.session.connection.getOutput();
        out.writeByte(137);
        out.writeInt(curPacketId);
        out.writeByte(packetType);
        // Only type 0, the tracking query, carries the key; type 1 sends none.
        if (packetType == 0)
            out.writeLong(key);
        int result = SelrolixSdk.session.sendRequest(137, curPacketId);
        lastResult = result;
        SelrolixSdk.checkKey(result);
        return SelrolixSdk.session.connection.getInput().readInt();
    }

    private void storeKey(String strKey) {
        key = strKey;
        // Parses the string as hexadecimal and keeps the low 64 bits, so "1a" gives 26; a non-hex
        // string throws NumberFormatException after key has already been replaced.
        keyValue = new BigInteger(key, 16).longValue();
    }

    /**
     * Outcome of a probe: either an error, or a code combining the requested high bits with the
     * available low bits.
     */
    final class ScanResult {
        SelroLixError error = null;
        int code = 0;

        private ScanResult() {
        }
    }

    // Each requested status bit must be backed by the matching available capability bit
    private static SelroLixError checkErrors(int requested, int caps) {
        // Each requested bit from 0x10000 to 0x8000000 sits 16 places above its capability bit, so
        // 0x20000 needs 0x2; 0x4000000 also needs Wi-Fi bit 0x40. Checks run in order and the
        // first failure wins, e.g. requested 0x810000 with caps 0x0 reports a hardware failure,
        // not Bluetooth.
        if (((requested & 0x10000) != 0
                && (caps & 0x1) == 0)
                || ((requested & 0x20000) != 0
                && (caps & 0x2) == 0)
                || ((requested & 0x40000) != 0
                && (caps & 0x4) == 0)
                || ((requested & 0x80000) != 0
                && (caps & 0x8) == 0)
                || ((requested & 0x100000) != 0
                && (caps & 0x10) == 0)
                || ((requested & 0x200000) != 0
                && (caps & 0x20) == 0))
            return new SelroLixError(SelroLixError.SENSORS_HARDWARE_FAILURE);
        else if ((((requested & 0x400000) != 0
                || (requested & 0x4000000) != 0)
                && (caps & 0x40) == 0))
            return new SelroLixError(SelroLixError.WIFI_DISABLED);
        else if ((requested & 0x800000) != 0
                && (caps & 0x80) == 0)
            return new SelroLixError(SelroLixError.BLUETOOTH_DISABLED);
        else if (((requested & 0x1000000) != 0
                && (caps & 0x100) == 0)
                || ((requested & 0x2000000) != 0
                && (caps & 0x200) == 0))
            return new SelroLixError(SelroLixError.LOCATION_PROVIDER_DISABLED);
        else if ((requested & 0x4000000) != 0
                && (caps & 0x400) == 0)
            return new SelroLixError(SelroLixError.WIFIRTT_NOT_AVAILABLE);
        else if ((requested & 0x8000000) != 0
                && (caps & 0x800) == 0)
            return new SelroLixError(SelroLixError.ARCORE_NOT_AVAILABLE);
        else {
            // Null means every requested bit is backed.
            return null;
        }
    }

    /**
     * Probes each capability whose low bit is set in flags and returns the mask of those present.
     * Registrations only test availability, since the listener is removed again before returning.
     */
    private int registerSensors(int flags) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        int res = 0;
        // Motion sensors are sampled every 20000 microseconds; when sensorsOverridden is set they
        // count as present even if registration fails.
        if ((flags & 0x1) != 0
                && (manager.registerListener(this,
                manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                20000) || SelrolixSdk.sensorsOverridden))
            res |= 0x1;

        if ((flags & 0x2) != 0) {
            boolean registered = manager.registerListener(this,
                    manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED),
                    20000);

            // Falls back to the calibrated magnetometer when the uncalibrated one cannot be
            // registered.
            if (!registered)
                registered = manager.registerListener(this,
                        manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        20000);

            if (registered || SelrolixSdk.sensorsOverridden)
                res |= 0x2;
        }

        if ((flags & 0x4) != 0
                && (manager.registerListener(this,
                manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                20000) || SelrolixSdk.sensorsOverridden))
            res |= 0x4;

        // Environment sensors ignore sensorsOverridden, so they are reported only when
        // registration succeeds.
        if ((flags & 0x8) != 0
                && manager.registerListener(this,
                manager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE),
                SensorManager.SENSOR_DELAY_NORMAL))
            res |= 0x8;

        if ((flags & 0x10) != 0
                && manager.registerListener(this,
                manager.getDefaultSensor(Sensor.TYPE_PRESSURE),
                SensorManager.SENSOR_DELAY_NORMAL))
            res |= 0x10;

        if ((flags & 0x20) != 0
                && manager.registerListener(this,
                manager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY),
                SensorManager.SENSOR_DELAY_NORMAL))
            res |= 0x20;

        // Wi-Fi, also needed for point navigation
        if (((flags & 0x40) != 0
        || (flags & 0x400) != 0)
                && ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
            // The Wi-Fi bit is probed for both 0x40 and 0x400 requests, since checkErrors demands
            // 0x40 for the 0x4000000 request as well.
            res |= 0x40;
        }

        // Bluetooth counts only with the LE feature, an adapter and the adapter turned on.
        if ((flags & 0x80) != 0) {
            boolean leAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            boolean enabled = leAvailable && adapter != null && adapter.isEnabled();
            if (enabled)
                res |= 0x80;
        }

        // Either the network or the GPS provider satisfies 0x100, while 0x200 below needs GPS.
        if ((flags & 0x100) != 0) {
            boolean enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (enabled)
                res |= 0x100;
        }

        if ((flags & 0x200) != 0) {
            boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (enabled) {
                res |= 0x200;
            }
        }
        // The 0x400 bit depends on the logger's scanner being both available and enabled.
        if ((flags & 0x400) != 0) {
            boolean enabled = SelrolixSdk.sensorLogger.scanner.isAvailable();
            enabled = enabled && SelrolixSdk.sensorLogger.scanner.isEnabled();
            if (enabled)
                res |= 0x400;
        }

        if ((flags & 0x800) != 0) {
            if (ArCoreTracker.availability > 0)
                res |= 0x800;
        }
        // Removes every registration made above, so no sensor events arrive after the probe.
        manager.unregisterListener(this);
        return res;
    }

    abstract int readState();

    abstract void writeMode(int s);

    abstract void writeState(int s);

    abstract void writeFlags(int flags);

    abstract int readFlags();

    abstract void writeStateValue(int value);

    /**
     * Writes the input through writeMode, reads the requested mask back with readState, and probes
     * its low bits. Example: mask 0x10003 with only the accelerometer present gives realmask 0x1,
     * the 0x10000 requirement is met, and code is 0x10001.
     */
    final ScanResult measure(int state) {
        ScanResult result = new ScanResult();
        writeMode(state);
        state = readState();
        int realmask = registerSensors(state);
        SelroLixError err = checkErrors(state, realmask);
        if (err != null) {
            result.error = err;
        } else {
            // The available mask is written back only on success; on error nothing is written
            // after the probe.
            writeState(realmask);
            result.code = (state & ~0xffff) | realmask;
        }
        return result;
    }

    /**
     * Same cycle as measure, through writeStateValue, readFlags and writeFlags instead.
     */
    final ScanResult measureWithMode(int state) {
        ScanResult result = new ScanResult();
        writeStateValue(state);
        state = readFlags();
        int realmask = registerSensors(state);
        SelroLixError err = checkErrors(state, realmask);
        if (err != null) {
            result.error = err;
        } else {
            writeFlags(realmask);
            result.code = (state & ~0xffff) | realmask;
        }
        return result;
    }

    void setKey(String key) {
        storeKey(key);
    }

    /**
     * Writes packet 100 with the key parsed afresh from the argument, then marks the key loaded so
     * sensor packets may follow; any failure sets hasError instead.
     */
    final void sendKeyLoad(final String key) {
        try {
            DataOutputStream out = SelrolixSdk.session.connection.getOutput();
            out.writeByte(100);
            out.writeLong((new BigInteger(key, 16)).longValue());
            keyLoaded = true;
        }
        catch (Exception ig) {
            hasError = true;
        }
    }

    final void sendKey(final String key) {
        storeKey(key);
        // Without tracking bit 0x2 the key is only stored; with it, loading is deferred to the
        // session queue.
        if ((flags & 0x2) != 0) {
            SelrolixSdk.session.enqueue(false, new RequestQueue.RequestCallback() {
                @Override
                public void onResult(int receivedPacketType, Object data) {
                    sendKeyLoad(key);
                }
            });
        }
    }

    final void sendSensorData(final float yaw, final float pitch, final float leftRightAcceleration, final int steps) {
        if ((flags & 0x2) != 0 || hasError) {
            SelrolixSdk.session.enqueue(false, new RequestQueue.RequestCallback() {
                @Override
                public void onResult(int receivedPacketType, Object data) {
                    try {
                        // After an error the stored key is set again through the overridable
                        // setKey before anything else.
                        if (hasError)
                            setKey(key);
                        if ((flags & 0x2) != 0 && keyLoaded) {
                            DataOutputStream out = SelrolixSdk.session.connection.getOutput();
                            out.writeByte(99);
                            out.writeFloat(yaw);
                            out.writeFloat(pitch);
                            // Acceleration is sent in tenths, truncated, so 1.25 becomes 12;
                            // writeByte keeps the low 8 bits of steps, so 300 goes out as 44.
                            out.writeShort((short) (leftRightAcceleration * 10));
                            out.writeByte(steps);
                        }
                    } catch (Exception e) {
                        hasError = true;
                    }
                }
            });
        }
    }

    final void sendLocation(final double lat, final double longitude, final float accuracy, final float speed, final int provider) {
        if ((capabilities & 0x4) != 0 && active) {
            SelrolixSdk.session.enqueue(false, new RequestQueue.RequestCallback() {
                @Override
                public void onResult(int receivedPacketType, Object data) {
                    try {
                        DataOutputStream out = SelrolixSdk.session.connection.getOutput();
                        out.writeByte(103);
                        // Coordinates are multiplied by 10000000 and truncated to int, so 52.5
                        // becomes 525000000, and speed is sent in tenths; write failures are
                        // ignored.
                        out.writeInt((int) (lat * 10000000));
                        out.writeInt((int) (longitude * 10000000));
                        out.writeFloat(accuracy);
                        out.writeShort((short) (speed * 10));
                        out.writeByte(provider);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Blocks the caller while holding the session monitor until the queued callback has ended the
     * stream, cleared keyLoaded, written packet 98 and called notify. wait releases the monitor
     * meanwhile, and any exception, including an interrupt, is swallowed.
     */
    final void flushAndWait() {
        if ((flags & 0x2) != 0) {
            try {
                synchronized (SelrolixSdk.session) {
                    SelrolixSdk.session.enqueue(false, new RequestQueue.RequestCallback() {
                        @Override
                        public void onResult(int receivedPacketType, Object data) {
                            try {
                                if (SelrolixSdk.state == SelrolixSdk.State.INDOOR_LOCALIZING)
                                    SelrolixSdk.session.connection.endStream();
                                // Cleared so no sensor packets are written until a new key load.
                                keyLoaded = false;
                                DataOutputStream out = SelrolixSdk.session.connection.getOutput();
                                out.writeByte(98);
                                SelrolixSdk.session.notify();
                            } catch (Exception ig) {
                                SelrolixSdk.session.notify();
                            }
                        }
                    });
                    SelrolixSdk.session.wait();
                }
            }
            catch (Exception ig) {
            }
        }
    }

    /**
     * Queries capabilities with packet type 1, then opens the stream and writes packet 101 when
     * bit 0x4 is present. Returns false if the bit is missing or the stream cannot be started.
     */
    final boolean startSession() {
        boolean res = true;
        try {
            capabilities = queryCapabilities(0, 1);
        } catch (Exception e) {
            capabilities = 0;
        }
        if ((capabilities & 0x4) != 0) {
            try {
                active = true;
                SelrolixSdk.session.connection.beginStream();
                SelrolixSdk.session.connection.getOutput().writeByte(101);
            } catch (Exception ex) {
                res = false;
            }
        } else
            res = false;
        return res;
    }

    /**
     * Resets hasError, queries flags for keyValue, and on bit 0x2 opens the stream and writes
     * packet 97. A failed query leaves flags zero and hasError set, and returns false.
     */
    final boolean startTracking() {
        boolean res = true;
        try {
            hasError = false;
            flags = queryCapabilities(keyValue, 0);
        } catch (Exception e) {
            flags = 0;
            hasError = true;
        }
        if ((flags & 0x2) != 0) {
            try {
                hasError = false;
                SelrolixSdk.session.connection.beginStream();
                SelrolixSdk.session.connection.getOutput().writeByte(97);
            } catch (Exception ex) {
                res = false;
                hasError = true;
            }
        } else
            res = false;
        return res;
    }

    final void stopSession() {
        if ((capabilities & 0x4) != 0) {
            // Cleared at once so sendLocation stops queueing packets before the queued end of
            // stream and packet 102 run.
            active = false;
            SelrolixSdk.session.enqueue(false, new RequestQueue.RequestCallback() {
                @Override
                public void onResult(int receivedPacketType, Object data) {
                    try {
                        if (SelrolixSdk.state == SelrolixSdk.State.INDOOR_LOCALIZING)
                            SelrolixSdk.session.connection.endStream();
                        DataOutputStream out = SelrolixSdk.session.connection.getOutput();
                        out.writeByte(102);
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Events are ignored; this listener is only registered briefly inside registerSensors to test
     * availability.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
