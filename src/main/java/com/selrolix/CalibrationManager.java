/*
 * Runs device calibration sessions and stores and uploads their results. beginCalibration checks
 * the type, enters the calibrating state and attaches a sensor listener. The listener records
 * sensor samples and advances progress: for full and fast sessions as the share of 576 orientation
 * cells reached by integrated rotation, and for leveled and static ones as a 30-second countdown.
 * When the target is reached it calls endCalibration, which checks the type's threshold, detaches
 * the listener and closes the sample writer. saveCalibration writes a result to a timestamped
 * calib-*.bin file, and uploadStoredCalibrations later reads those files oldest first, sends each
 * as a request packet and deletes those whose send returned 0 or 2.
 */
package com.selrolix;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class CalibrationManager {
    private Context context;
    private CalibrationListener listener;

    /**
     * Set by beginCalibration; receives progress, completion and error notices for the running
     * session.
     */
    ProgressCallback progressCallback;
    /**
     * Attitude estimate and visited-cell set for full and fast sessions; recreated on each
     * beginCalibration.
     */
    CoverageTracker coverage;
    /**
     * Records sensor samples 0, 1 and 2 during a session; closed by cancelCalibration or a
     * successful endCalibration.
     */
    MapDataWriter collector;
    /**
     * Percent of the 576 cells covered for full and fast sessions, but seconds left in the
     * countdown for leveled and static ones.
     */
    int progress;
    /**
     * Elapsed time in ms of the last countdown tick, seeded from the sensor logger at begin.
     */
    long lastTime;
    /**
     * Current calibration type; saveCalibration writes it as the first byte of each stored file.
     */
    byte type;
    boolean disabled;

    CalibrationManager(Context context) {
        this.context = context;
        // Starting disabled makes saveCalibration report success without writing and
        // uploadStoredCalibrations return at once until the flag is cleared.
        disabled = true;
        listener = new CalibrationListener();
    }

    /**
     * Writes one request with opcode 0x8b and sends it, returning 0 on success, 2 when sendRequest
     * returns 1, and 1 if anything throws.
     */
    private int sendCalibrationPacket(final int connection, Location location, int size, byte[] buffer, byte type) {
        // Stays 85 if an exception comes before sendRequest returns, and that value is then passed
        // to getError.
        int result = 85;
        try {
            SelrolixSdk.checkKey(0x55);
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            DataOutputStream out = SelrolixSdk.session.connection.getOutput();
            out.writeByte(0x8b);
            out.writeInt(SelrolixSdk.session.getRequestId());
            out.writeByte(type);
            // Coordinates go out as degrees times 10^7 truncated to int, e.g. 52.5123456 becomes
            // 525123456; even 180 degrees (1800000000) fits in an int.
            out.writeInt((int)(lat * 10000000));
            out.writeInt((int)(lon * 10000000));
            // When called from uploadStoredCalibrations, size is the record's age in seconds.
            out.writeInt(size);
            // Length prefix counts the 2-byte short written next plus the payload, e.g. a 100-byte
            // buffer gives 102.
            out.writeInt(2+buffer.length);
            out.writeShort(4);
            out.write(buffer);
            result = SelrolixSdk.session.sendRequest(0x8b, SelrolixSdk.session.getRequestId());
            // A result of 1 maps to return code 2 without firing onCompleted; the caller still
            // deletes the file but lists its date as failed.
            if (result == 1) return 2;
            // Reached for every result other than 1; the completion notice below follows only if
            // checkKey returns normally.
            SelrolixSdk.checkKey(result);
            SelrolixSdk.runOnMainThread(new Runnable() {
                public final void run() {
                    if (progressCallback != null) {
                        progressCallback.onCompleted();
                    }
                }
            });
            return 0;
            
        } catch (Exception e) {
            // Any failure suspends the SDK and reports the error mapped from the last result on
            // the main thread; the caller then keeps the file.
            SelrolixSdk.suspend();
            final int errcode = result;
            SelrolixSdk.runOnMainThread(new Runnable() {
                public final void run() {
                    if (progressCallback != null) {
                        progressCallback.onError(SelrolixSdk.session.getError(errcode));
                    }
                }
            });
        }
        return 1;
    }
    
    /**
     * Maps 4 to a fast-calibration-required error and 2 to a full-calibration-required one; every
     * other code gives null.
     */
    static SelroLixError errorForCode(int code) {
        switch (code) {
            case 4:  return new SelroLixError(SelroLixError.FAST_CALIBRATION_REQUIRED);
            case 2:  return new SelroLixError(SelroLixError.FULL_CALIBRATION_REQUIRED);
        }
        return null;
    }
    
    /**
     * Name used in the tracking tags sent at begin, cancel and end; any type outside 1..4 reads as
     * unknown.
     */
    private String typeName() {
        switch (type) {
            case CALIBRATION_TYPE_FULL:    return "full";
            case CALIBRATION_TYPE_FAST:    return "fast";
            case CALIBRATION_TYPE_LEVELED: return "leveled";
            case CALIBRATION_TYPE_STATIC:  return "static";
        }
        return "unknown";
    }
    
    /**
     * Formats with the default-locale SimpleDateFormat pattern; used to label failed uploads by
     * the time their record was saved.
     */
    public static String getDate(long milliSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Uploads stored calibration files oldest-modified first and deletes each one that was sent,
     * advancing the optional sync state's progress once per file.
     */
    final void uploadStoredCalibrations(Mapper.SyncState state) {
        if (disabled) return;
        File file = null;
        DataInputStream is = null;
        try {
            FilenameFilter filter = new CalibrationFileFilter(this);
            File dir = new File(SelrolixSdk.dataDir);
            // listFiles returns null if the directory cannot be listed; the sort then throws into
            // the catch with no file to delete.
            File[] files = dir.listFiles(filter);
            Arrays.sort(files, new ModifiedTimeComparator(this));
            ArrayList<String> errorsList = null;
            if (state != null)
                state.total += files.length;
            for (File f : files) {
                file = f;
                is = new DataInputStream(new FileInputStream(file));
                // Reads fields in the exact order saveCalibration writes them: type, time,
                // latitude, longitude, length, payload.
                byte type = is.readByte();
                long date = is.readLong();
                double lat = is.readDouble();
                double lon = is.readDouble();
                int size = is.readInt();
                byte[] buffer = new byte[size];
                is.readFully(buffer);
                is.close();
                
                Location loc = new Location(LocationManager.NETWORK_PROVIDER);
                loc.setLatitude(lat);
                loc.setLongitude(lon);
                
                // Passes the record's age in seconds, e.g. a file saved 90,000 ms ago sends 90.
                int errcode = sendCalibrationPacket(0x55, loc, (int)((System.currentTimeMillis() - date)/1000), buffer, type);

                // Code 1 leaves the file in place; 0 and 2 both delete it, and 2 also records its
                // save time as a failure.
                if (errcode == 0 || errcode == 2) {
                    file.delete();
                    if (errcode == 2) {
                        if (errorsList == null) errorsList = new ArrayList<String>();
                        errorsList.add(getDate(date));
                    }
                }
                if (state != null) {
                    state.progress += 1.0f;
                    // Percentage over all counted files, e.g. the third of four files gives 3 / 4
                    // * 100 = 75.
                    state.observer.onProgress((int)(state.progress / state.total * 100));
                }
            }
            // Failures are reported once, after the loop, as a single error whose payload lists
            // the failing save dates.
            if (state != null && errorsList != null && errorsList.size() > 0) {
                SelroLixError error = new SelroLixError(SelroLixError.CALIBRATION_SYNCHRO_FAILS);
                error.payload = errorsList;
                state.callback.onError(error);
            }
        } catch (Exception e) {
            // Any read or send exception stops the loop: the stream is closed, the file being
            // handled is deleted, and later files are not processed in this call.
            try {
                if (is != null) is.close();
            } catch (IOException e1) {
            }
            if (file != null) file.delete();
        }
    }

    /**
     * Writes one result as a calib-<millis>.bin file in the data directory, in the layout
     * uploadStoredCalibrations reads; returns false if writing fails.
     */
    final boolean saveCalibration(Location location, byte[] buffer) {
        if (disabled) return true;
        DataOutputStream out = null;
        try {
            // A null location is stored as latitude and longitude 0.
            double lat = 0, lon = 0;
            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            }
            long currentTime = System.currentTimeMillis();
            // dataDir is joined to the name without a separator, so it has to end with one for the
            // file to land inside the directory the upload scans.
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(SelrolixSdk.dataDir+"calib-"+currentTime+".bin")));
            out.writeByte(type);
            out.writeLong(currentTime);
            out.writeDouble(lat);
            out.writeDouble(lon);
            out.writeInt(buffer.length);
            out.write(buffer);
            out.flush();
            // Closing here releases the file on success; the catch closes it only after a failure.
            out.close();
            return true;
        } catch (IOException e) {
            try {
                if (out != null) out.close();
            } catch (IOException e1) {
            }
        }
        return false;
    }
    
    /**
     * Types 1 and 2 measure orientation coverage, 3 and 4 run a timed countdown, and
     * beginCalibration rejects anything outside 1..4.
     */
    public static final byte CALIBRATION_TYPE_FULL    = 1;
    public static final byte CALIBRATION_TYPE_FAST    = 2;
    public static final byte CALIBRATION_TYPE_LEVELED = 3;
    public static final byte CALIBRATION_TYPE_STATIC  = 4;
    
    /**
     * A null callback makes this a no-op; a bad type, or a missing magnetometer without overridden
     * sensors, throws NotAllowedException.
     */
    public synchronized void beginCalibration(byte type, ProgressCallback callback) {
        if (callback == null) return;
        this.type = type;
        if (type <= 0 || type > CALIBRATION_TYPE_STATIC || (SelrolixSdk.sensorLogger.magnetometer == null && !SelrolixSdk.sensorsOverridden)) {
            throw new NotAllowedException();
        }
        SelrolixSdk.enterState(SelrolixSdk.State.CALIBRATING);
        progress = 0;
        progressCallback = callback;
        coverage = new CoverageTracker();
        collector = new MapDataWriter();
        // Full and fast sessions start from a zero attitude with lastTime -1, which makes the
        // first rate sample only set the time base.
        if (type < CALIBRATION_TYPE_LEVELED) {
            // reset the orientation estimate and the covered cells
            coverage.count = 0;
            Orientation attitude = coverage.orientation;
            attitude.roll = 0.0;
            attitude.pitch = 0.0;
            attitude.yaw = 0.0;
            attitude.lastTime = -1;
            Arrays.fill(coverage.cells, false);
        } else {
            // Leveled and static sessions count down from 30, one step per second of sensor time.
            progress = 30; // secs
        }
        SelrolixSdk.sensorLogger.setLogPath(SensorManager2.defaultLogPath, true);
        SelrolixSdk.sensorLogger.addListener(listener, 7);
        // Seeds the countdown clock so the first tick comes at least one second after begin.
        lastTime = SelrolixSdk.sensorLogger.getElapsed();
        // Logs a begin event tagged with the type name; cancel and end log matching events.
        ChunkTracker.getInstance().track(0.0, 0.0, null, null, "gips\\calibration\\"+typeName()+";begin");
    }

    /**
     * Stops the session without any threshold check; collector must already exist, and
     * cancelIfActive calls this only while the state is calibrating.
     */
    public synchronized void cancelCalibration() {
        SelrolixSdk.leaveCalibration(SelrolixSdk.State.IDLE);
        SelrolixSdk.sensorLogger.removeListener(listener);
        collector.close();
        ChunkTracker.getInstance().track(0.0, 0.0, null, null, "gips\\calibration\\"+typeName()+";cancel");
    }

    /**
     * Finishes only if the type's threshold is met: full needs 60% coverage, fast 25%, and leveled
     * or static a countdown at 0.
     */
    public synchronized void endCalibration() {
        if (SelrolixSdk.state != SelrolixSdk.State.CALIBRATING)
            throw new CalibrationNotStartedException();

        if ((type == CALIBRATION_TYPE_FULL && progress < 60)      ||
            (type == CALIBRATION_TYPE_FAST && progress < 25)      ||
            (type >= CALIBRATION_TYPE_LEVELED && progress > 0)) {
            // On a shortfall the error goes to the callback on the calling thread and the listener
            // stays attached, so sampling goes on.
            progressCallback.onError(new SelroLixError(SelroLixError.INSUFFICIENT_CALIBRATION));
            return;
        }
        SelrolixSdk.sensorLogger.removeListener(listener);
        collector.close();
        ChunkTracker.getInstance().track(0.0, 0.0, null, null, "gips\\calibration\\"+typeName()+";end");
        // Hands the last stored location to onLocation, whose body is empty in this class.
        onLocation(SelrolixSdk.storage.getLastLocation());
    }

    /**
     * Does nothing unless the state is calibrating.
     */
    final void cancelIfActive() {
        if (SelrolixSdk.state == SelrolixSdk.State.CALIBRATING) {
            cancelCalibration();
        }
    }
    
    void onLocation(Location location) {
    }
    
    /**
     * Receives sensor-logger events and drives progress; its two handlers with bodies act only
     * while the SDK state is calibrating.
     */
    final class CalibrationListener implements SensorManager2.SensorListener {
        @Override
        public final void onError(final SelroLixError error) {
            // Cancels first, then forwards the error to the callback on the main thread.
            if (SelrolixSdk.state == SelrolixSdk.State.CALIBRATING) {
                cancelIfActive();
                SelrolixSdk.runOnMainThread(new Runnable() {
                    public final void run() {
                        if (progressCallback != null) {
                            progressCallback.onError(error);
                        }
                    }
                });
            }
        }

        @Override
        public final void onSensorData(int sensor, int elapsed, float[] value) {
            if (SelrolixSdk.state != SelrolixSdk.State.CALIBRATING) return;

            // Only sensors 0, 1 and 2 are recorded; other ids are dropped.
            if (sensor == 0 || sensor == 1 || sensor == 2) {

                collector.writeTypedSample(sensor, elapsed, value);
                if (type >= CALIBRATION_TYPE_LEVELED) {
                    long newTime = elapsed;
                    // Ticks once at least 1000 ms have passed, and lastTime jumps to this sample's
                    // time, e.g. begin at 5000 with samples at 5800 and 6020 ticks once, at 6020,
                    // leaving 29.
                    if (newTime - lastTime >= 1000) {
                        lastTime = newTime;
                        progress--;
                        // Reaching 0 ends the session, which passes endCalibration's leveled and
                        // static check.
                        if (progress == 0) {
                            endCalibration();
                        } else {
                            SelrolixSdk.runOnMainThread(new Runnable() {
                                public final void run() {
                                    progressCallback.onProgress(progress);
                                }
                            });
                        }
                    }
                    // Timed sessions never reach the coverage code below.
                    return;
                }

                // Only sensor 2's samples drive the attitude and coverage; 0 and 1 are only
                // recorded.
                if (sensor == 2) {
                    CoverageTracker tracker = coverage;
                    Orientation attitude = tracker.orientation;
                    // The first sample after a reset only records its time, since there is no
                    // interval yet.
                    if (attitude.lastTime < 0) {
                        attitude.lastTime = elapsed;
                    } else {
                        // integrate the angular rates into roll, pitch and yaw
                        double rateX = value[0];
                        double rateY = value[1];
                        double rateZ = value[2];
                        double cosRoll = Math.cos(attitude.roll);
                        double sinRoll = Math.sin(attitude.roll);
                        double cosPitch = Math.cos(attitude.pitch);
                        double sinPitch = Math.sin(attitude.pitch);
                        // Near pitch ±90° the tan and 1/cos terms blow up, so the update is
                        // skipped; lastTime is not advanced, and the next dt spans the skipped
                        // samples.
                        if (!(Math.abs(cosPitch) < 0.0001)) {
                            double tanPitch = sinPitch / cosPitch;
                            // Elapsed is in ms, so dt is in seconds, e.g. 20 ms gives 0.02.
                            double dt = (elapsed - attitude.lastTime) / 1000.0;
                            attitude.lastTime = elapsed;
                            double zCosRoll = rateZ * cosRoll;
                            double ySinRoll = rateY * sinRoll;
                            // Euler-angle kinematics: roll rate is x plus tan(pitch) times (y sin
                            // roll + z cos roll), pitch rate is y cos roll − z sin roll, and yaw
                            // rate is (y sin roll + z cos roll) / cos pitch.
                            attitude.roll = Orientation.wrapAngle(attitude.roll + (rateX + zCosRoll * tanPitch + tanPitch * ySinRoll) * dt);
                            attitude.pitch = Orientation.wrapAngle(attitude.pitch + (rateY * cosRoll - rateZ * sinRoll) * dt);
                            attitude.yaw = Orientation.wrapAngle(attitude.yaw + (zCosRoll / cosPitch + ySinRoll / cosPitch) * dt);
                        }
                    }

                    // rotate the reference vector and map its direction to one of 24x24 cells
                    Orientation current = tracker.orientation;
                    // Rows of the roll-pitch-yaw rotation matrix are applied to the fixed
                    // reference vector, and the azimuth sector comes from atan2 of its rotated y
                    // and x.
                    double[] reference = CoverageTracker.UNIT_SCALE;
                    double cosRoll = Math.cos(current.roll);
                    double sinRoll = Math.sin(current.roll);
                    double cosPitch = Math.cos(current.pitch);
                    double sinPitch = Math.sin(current.pitch);
                    double cosYaw = Math.cos(current.yaw);
                    double sinYaw = Math.sin(current.yaw);
                    double cosYawSinPitch = cosYaw * sinPitch;
                    double sinYawSinPitch = sinYaw * sinPitch;
                    double partX = reference[0] * (cosYaw * cosPitch) + reference[1] * (cosYawSinPitch * sinRoll - sinYaw * cosRoll);
                    double rotatedX = reference[2] * (cosYawSinPitch * cosRoll + sinYaw * sinRoll) + partX;
                    double partY = reference[0] * (cosPitch * sinYaw);
                    int azimuthSector = (int) (Orientation.wrapAngle(Math.atan2(reference[1] * (sinYawSinPitch * sinRoll + cosYaw * cosRoll) + partY
                            + reference[2] * (sinYawSinPitch * cosRoll - cosYaw * sinRoll), rotatedX)) * 3.819718634205488);
                    Orientation tilt = tracker.orientation;
                    double[] ref = CoverageTracker.UNIT_SCALE;
                    double cosTiltRoll = Math.cos(tilt.roll);
                    double sinTiltRoll = Math.sin(tilt.roll);
                    double cosTiltPitch = Math.cos(tilt.pitch);
                    double negSinTiltPitch = -Math.sin(tilt.pitch);
                    // Rotated z is the third matrix row times the reference; dividing by the
                    // reference length gives the cosine of its tilt, since rotation keeps length.
                    double rotatedZ = ref[0] * negSinTiltPitch + ref[1] * (sinTiltRoll * cosTiltPitch) + ref[2] * (cosTiltPitch * cosTiltRoll);
                    // Index is azimuthSector * 24 plus the tilt band, laying the 24 by 24 grid out
                    // row by row.
                    int cell = azimuthSector * 24 + (int) (Orientation.wrapAngle(Math.acos(rotatedZ
                            / Math.sqrt(ref[0] * ref[0] + ref[1] * ref[1] + ref[2] * ref[2]))) * 2.0 * 3.819718634205488);
                    // A cell counts once; revisiting it adds nothing.
                    if (!tracker.cells[cell]) {
                        tracker.cells[cell] = true;
                        tracker.count++;
                    }
                    // 576 is the 24 by 24 cell total, e.g. 144 covered cells gives 25, the fast
                    // threshold, and 346 gives 60, the full one.
                    int nextProgress = (int) (tracker.count / 576.0 * 100.0);
                    // Full coverage ends the session directly from the sensor callback.
                    if (nextProgress >= 100) {
                        endCalibration();
                    } else {
                        // Callbacks fire only when the whole-number percent changes, not on every
                        // sample.
                        if (nextProgress != progress) {
                            progress = nextProgress;
                            SelrolixSdk.runOnMainThread(new Runnable() {
                                public final void run() {
                                    progressCallback.onProgress(progress);
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * Wi-Fi scans, timed events, hub beacons and hub sensor data play no part in calibration.
         */
        @Override
        public final void onWifiScan(int timeMillis, TileInfo[] scanResults) {}
        @Override
        public final void onTimedEvent(int timeMillis, int type) {
        }

        @Override
        public final void onHubBeacons(int timeMillis, TileInfo[] beacons) {}
        @Override
        public final void onHubSensorData(int timeMillis, int poseId, float[] values) {}
    }

}
