/*
 * Records location acquisitions, stores them as ".mapdata" files, uploads them, fetches them back
 * from the server and deletes them. A begin method creates currentData and registers the inner
 * AcquisitionListener. While SelrolixSdk.state is MAPPING or TESTING, its callbacks write sensor,
 * scan and location samples into the MapData recorder. The stop, mark and end methods unregister
 * the listener, and saveData writes the file and adds the object to savedData. requestSynchronize
 * merges stored files into savedData, syncNext uploads the local entries one after another, and
 * SyncState then sends the queued counted and string entries, which startPersistThread merges with
 * a cache file on disk.
 */
package com.selrolix;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Map data acquisition functionality.
 */
public class Mapper {
    /**
     * Holds a key, a value and a count queued by addCountedEntry and sent by sendCountedEntries.
     * countedKeys filters repeats, so a key occurs at most once in countedEntries.
     */
    final class CountedEntry {
        String key;
        String value;
        int count;

        private CountedEntry() {
        }
    }
    /**
     * Holds a key and a value queued by addStringEntry and sent by sendStringEntries. savedKeys
     * keeps a key from being queued twice.
     */
    final class StringEntry {
        String key;
        String value;

        private StringEntry() {
        }
    }
    /**
     * Holds the state of one synchronization run. syncNext walks iterator over pending and moves
     * progress toward total. observer is the internal callback that syncNext and sendPath report
     * to, and it relays each outcome to the caller's callback on the main thread.
     */
    final class SyncState {
        public ProgressCallback observer;
        public Iterator<MapData> iterator;
        /**
         * Counts the upload steps plus two more, one for the counted entries send and one for the
         * string entries send. progress goes up by one per finished step, and the percentage is
         * progress / total * 100.
         */
        public float total;
        public float progress;
        public ProgressCallback callback;
        /**
         * requestSynchronize replaces this list with savedData itself, so removals through
         * iterator in syncNext also shrink savedData.
         */
        ArrayList<MapData> pending = new ArrayList<MapData>();

        public SyncState() {
            // Built in the constructor because it refers to callback, which requestSynchronize
            // assigns right after construction and before any event can fire.
            observer = new ProgressCallback() {
                @Override
                public void onProgress(final int value) {
                    SelrolixSdk.runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onProgress(value);
                        }
                    });
                }

                @Override
                public void onCompleted() {
                    try {
                        // Joining the persist thread first makes sure that entries cached on disk
                        // have been merged into countedEntries and stringEntries before they are
                        // sent. The join also makes sure the merged lists have been written back
                        // to the cache file.
                        startPersistThread().join();
                        sendCountedEntries(Mapper.this, countedEntries, new RequestQueue.RequestCallback() {
                            @Override
                            public final void onResult(int response, Object obj) {
                                try {
                                    // Any exception from here on goes to the catch below and
                                    // reaches the caller as CONNECTION_ERROR.
                                    SelrolixSdk.checkKey(response);
                                    // Only the list is cleared; countedKeys keeps its keys, so a
                                    // key that was sent is not queued again by this Mapper.
                                    countedEntries.clear();
                                    progress = progress + 1.0f;
                                    SelrolixSdk.runOnMainThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            callback.onProgress((int) ((progress / total) * 100.0f));
                                        }
                                    });
                                    // String entries are sent only when the global sensor logger
                                    // is a SensorLogger with a non-null writer. Otherwise the run
                                    // ends here, and progress still gets its final step so the
                                    // last report reaches 100. Example: total 5 with three uploads
                                    // gives 80 after the counted entries and 100 here.
                                    if (!(SelrolixSdk.sensorLogger instanceof SensorLogger) || ((SensorLogger) SelrolixSdk.sensorLogger).writer == null) {
                                        SelrolixSdk.state = SelrolixSdk.State.IDLE;
                                        progress = progress + 1.0f;
                                        // While finalizing is set, the suspend is left to
                                        // requestFinalize, which sends one more request and calls
                                        // suspend afterwards.
                                        if (!finalizing) {
                                            SelrolixSdk.suspend();
                                        }
                                        SelrolixSdk.runOnMainThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                callback.onProgress((int) ((progress / total) * 100.0f));
                                                callback.onCompleted();
                                            }
                                        });
                                        return;
                                    }
                                    // sendStringEntries calls this listener on the same thread
                                    // before it returns, so no other code runs between the two
                                    // sends.
                                    sendStringEntries(Mapper.this, stringEntries, new RequestQueue.RequestCallback() {
                                        @Override
                                        public final void onResult(final int code, Object obj) {
                                            if (!finalizing) {
                                                SelrolixSdk.suspend();
                                            }
                                            SelrolixSdk.runOnMainThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    // Unlike the other branches, the state is reset here
                                                    // on the main thread, just before the caller hears
                                                    // the result.
                                                    SelrolixSdk.state = SelrolixSdk.State.IDLE;
                                                    // 85 is the code this class treats as success. Any
                                                    // other code is turned into an error by
                                                    // session.getError, and the string entries stay
                                                    // queued for the next run.
                                                    if (code != 85) {
                                                        callback.onError(SelrolixSdk.session.getError(code));
                                                        return;
                                                    }
                                                    stringEntries.clear();
                                                    progress = progress + 1.0f;
                                                    callback.onProgress((int) ((progress / total) * 100.0f));
                                                    callback.onCompleted();
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception e) {
                                    // Covers failures in checkKey and in the string entry send.
                                    // The state goes back to IDLE and the caller gets a connection
                                    // error.
                                    SelrolixSdk.state = SelrolixSdk.State.IDLE;
                                    if (!finalizing) {
                                        SelrolixSdk.suspend();
                                    }
                                    SelrolixSdk.runOnMainThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            callback.onError(new SelroLixError(SelroLixError.CONNECTION_ERROR));
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Catches an interrupted join and failures of sendCountedEntries itself,
                        // with the same recovery as the inner catch.
                        SelrolixSdk.state = SelrolixSdk.State.IDLE;
                        if (!finalizing) {
                            SelrolixSdk.suspend();
                        }
                        SelrolixSdk.runOnMainThread(new Runnable() {
                            @Override
                            public final void run() {
                                callback.onError(new SelroLixError(SelroLixError.CONNECTION_ERROR));
                            }
                        });
                    }
                }

                @Override
                public void onError(final SelroLixError error) {
                    // Used by syncNext and sendPath for server refusals and connection failures.
                    // The remaining uploads and the entry sends are skipped.
                    SelrolixSdk.state = SelrolixSdk.State.IDLE;
                    if (!finalizing) {
                        SelrolixSdk.suspend();
                    }
                    SelrolixSdk.runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onError(error);
                        }
                    });
                }
            };
        }
    }
    /**
     * A MapData that is local and has a file is a saved acquisition not yet uploaded. A successful
     * upload sets id and clears local, and a received entry has local false from the start.
     */
    public abstract class MapData {
        public static final byte LINE = 0;
        public static final byte PATH = 1;
        public static final byte POINT = 2;
        /**
         * Holds the summary points, with the start point first. addPosition, markCheckpoint,
         * markEndpoint and the end methods add to it, and it is written to the file and sent with
         * the upload.
         */
        protected ArrayList<MapPoint> points;
        protected String mapName;
        /**
         * Set by startMoving for lines and left at zero for test paths. The stop, checkpoint and
         * endpoint checks require elapsedTime to be greater than it.
         */
        protected int startTime;
        /**
         * Updated from the sample timestamps in onSensorData. It becomes the timestamp of end and
         * checkpoint points and is the length that endAcquisition checks against 2000.
         */
        protected int elapsedTime;
        /**
         * Seconds since the epoch when saveData wrote the file. The upload sends the current
         * seconds minus this value; for example, a file saved 300 seconds earlier sends 300.
         */
        protected int savedTime;
        /**
         * Created by the constructor, then closed and set to null by saveData. After that,
         * addAttitude, addPicture and addPosition skip writing records for this object.
         */
        protected MapDataWriter recorder;
        protected File file;
        /**
         * A hex string built by toHex16 from the long the server returns. requestDelete parses it
         * back with radix 16.
         */
        protected String id;
        protected boolean local;
        protected boolean deleted;

        /**
         * Gets this object data type. It can be one of {@link MapData#LINE}, {@link com.selrolix.Mapper.MapData#POINT} or {@link com.selrolix.Mapper.MapData#PATH}.
         * @return this object data type.
         */
        public abstract byte getDataType();
        /**
         * startTime starts at zero; local and id keep their defaults, false and null, until
         * saving, loading or uploading sets them.
         */
        protected MapData() {
            points = new ArrayList<MapPoint>();
            recorder = new MapDataWriter();
            startTime = 0;
            deleted = false;
        }
        /**
         * Gives the ID assigned to this acquisition once it has been submitted.
         */
        public String getId() {
            return id;
        }
        /**
         * Gives an array of the summary data points of the acquisition line or path.
         * @return the summary data points of the acquired line/path.
         */
        public MapPoint[] getPoints() {
            // Returns a new array on each call; the MapPoint objects inside it are the ones held
            // in points.
            return points.toArray(new MapPoint[points.size()]);
        }
        /**
         * Informs whether this object has not been submitted to SelroLix servers.
         * @return true if this object contains acquired data but hasn't been submitted to SelroLix servers, false otherwise.
         * @see com.selrolix.Mapper.MapData#getId()
         */
        public boolean isLocal() {
            return local;
        }
        /**
         * Indicates that this object has been deleted.
         * @see com.selrolix.Mapper#requestDelete(MapData, DeleteCallback)
         */
        public boolean isDeleted() {
            return this.deleted;
        }
    }
    /**
     * Created by beginAcquisition. Loading and receiving also create one for a record whose point
     * count is not 1.
     */
    public class MapDataLine extends MapData {
        private MapDataLine() {
        }

        @Override
        public byte getDataType() {
            return LINE;
        }
    }
    /**
     * endAcquisition() turns a finished line into this type before saving it. Loading and
     * receiving create one when a record has exactly one point.
     */
    public class MapDataPoint extends MapData {
        private MapDataPoint() {
        }

        @Override
        public byte getDataType() {
            return POINT;
        }
    }
    /**
     * A test path. This is the type whose points carry floorOffset both in the upload written by
     * sendPath and in the 152 response read by receiveMapData.
     */
    public class MapDataPath extends MapData {
        protected String description;
        private MapDataPath() {
            super();
            // Starts empty so that saveData and sendPath can write it with writeUTF before
            // endTestPath sets a real value.
            description = "";
        }
        @Override
        public byte getDataType() {
            return PATH;
        }
        /**
         * Fetches this path description. It will be an empty string if not set by {@link Mapper#endTestPath(String)}.
         */
        public String getDescription() {
            return description;
        }
    }
    /**
     * addPosition sets index to -1; points made elsewhere leave it at 0.
     */
    public class MapPoint {
        protected double latitude;
        protected double longitude;
        protected int timestamp;
        protected byte floorOffset;
        protected int index;
        /**
         * Gets the floor index offset of this point relative to the previous point.
         * @return the floor index offset of this point.
         */
        public byte getFloorOffset() {
            return floorOffset;
        }
        /**
         * Gets the latitude value for this point.
         * @return the geopoint latitude value.
         */
        public double getLatitude() {
            return latitude;
        }
        /**
         * Gets the longitude value for this point.
         * @return the geopoint longitude value.
         */
        public double getLongitude() {
            return longitude;
        }
        /**
         * Gets the elapsed acquisition time at which this point was recorded.
         * @return the elapsed time of this point.
         */
        public int getTimestamp() {
            return timestamp;
        }
    }
    /**
     * Receives the samples of a running acquisition and writes them into
     * mapper.currentData.recorder. The recording handlers use currentData without a null check, so
     * the listener must be registered only after currentData is assigned, which both begin methods
     * do before calling addListener. Each handler also checks SelrolixSdk.state, so samples that
     * arrive after the state leaves MAPPING or TESTING are dropped.
     */
    final class AcquisitionListener implements LocationListener, SensorManager2.SensorListener, BaseLocationService.BuildingListener {
        private Mapper mapper;

        @Override
        public void onError(SelroLixError err) {

        }

        @Override
        public void onTimedEvent(int elapsedMillis, int sensor) {
            // Only in TESTING: writes a frame of seven NaN values for the sensor at the given
            // time.
            if (SelrolixSdk.state == SelrolixSdk.State.TESTING)
                mapper.currentData.recorder.writeSensorFrame(sensor, new float[] { Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN }, elapsedMillis);
        }

        @Override
        public void onSensorData(int sensor, int timestamp, float[] data) {
            // Sets elapsedTime from the sample timestamp. markCheckpoint, markEndpoint,
            // stopLineAcquisition and the end methods all compare against this value, so they fail
            // if no samples have arrived here.
            if (SelrolixSdk.state == SelrolixSdk.State.TESTING || SelrolixSdk.state == SelrolixSdk.State.MAPPING) {
                mapper.currentData.elapsedTime = timestamp;
                mapper.currentData.recorder.writeTypedSample(sensor, timestamp, data);
                // sensor type 4 is counted as a pressure sample
                if (sensor == 4)
                ++mapper.acquisitionInfo.pressureScanSamples;
            }
        }

        @Override
        public void onWifiScan(int elapsedMillis, TileInfo[] scans) {
            if (SelrolixSdk.state == SelrolixSdk.State.TESTING || SelrolixSdk.state == SelrolixSdk.State.MAPPING) {
                // The wifi counter goes up for both branches, while the rtt counter goes up only
                // when the scanner reports ranged beacons. That same test decides whether the scan
                // is written as tile bounds or as tile labels.
                ++mapper.acquisitionInfo.wifiScanSamples;
                if (SelrolixSdk.sensorLogger.scanner.wifiBeaconsRanged()) {
                    ++mapper.acquisitionInfo.rttScanSamples;
                    mapper.currentData.recorder.writeTileBounds(elapsedMillis, scans);
                } else
                    mapper.currentData.recorder.writeTileLabels(elapsedMillis, scans);
            }
        }

        @Override
        public void onNmeaSentence(String sentence) {
            if (SelrolixSdk.state == SelrolixSdk.State.TESTING || SelrolixSdk.state == SelrolixSdk.State.MAPPING) {
                ++mapper.acquisitionInfo.nmeaScanSamples;
                // Uses the logger's last sample time as the timestamp, because the sentence
                // arrives without one.
                mapper.currentData.recorder.writeText(sentence, SelrolixSdk.sensorLogger.getLastSampleTime());
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (SelrolixSdk.state == SelrolixSdk.State.TESTING || SelrolixSdk.state == SelrolixSdk.State.MAPPING) {
                ++mapper.acquisitionInfo.gpsScanSamples;
                // Timestamped like NMEA sentences, with the logger's last sample time rather than
                // the fix time of the Location.
                mapper.currentData.recorder.writeLocation(location, SelrolixSdk.sensorLogger.getLastSampleTime());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onHubSensorData(int elapsedMillis, int sensor, float[] data) {
            // Only in TESTING: counted as an arcore sample and written as a sensor frame at the
            // given elapsed time.
            if (SelrolixSdk.state == SelrolixSdk.State.TESTING) {
                ++mapper.acquisitionInfo.arcoreScanSamples;
                mapper.currentData.recorder.writeSensorFrame(sensor, data, elapsedMillis);
            }
        }

        @Override
        public void onHubBeacons(int elapsedMillis, TileInfo[] points) {
            // Counted as a btle sample and written as tile details.
            if (SelrolixSdk.state == SelrolixSdk.State.TESTING || SelrolixSdk.state == SelrolixSdk.State.MAPPING) {
                ++mapper.acquisitionInfo.btleScanSamples;
                mapper.currentData.recorder.writeTileDetails(elapsedMillis, points);
            }
        }

        private AcquisitionListener() {
            this.mapper = Mapper.this;
        }

    }
    /**
     * The begin methods reset the counters, and the listener increments them. getAcquisitionInfo
     * returns this same object, so its values keep rising while recording runs.
     */
    public class AcquisitionInfo {
        public int getArcoreScanSamples() {
            return arcoreScanSamples;
        }

        public int getBtleScanSamples() {
            return btleScanSamples;
        }

        public int getGpsScanSamples() {
            return gpsScanSamples;
        }

        public int getNmeaScanSamples() {
            return nmeaScanSamples;
        }

        public int getPressureScanSamples() {
            return pressureScanSamples;
        }

        public int getRttScanSamples() {
            return rttScanSamples;
        }

        public int getWifiScanSamples() {
            return wifiScanSamples;
        }

        private void reset() {
            arcoreScanSamples = btleScanSamples = gpsScanSamples = nmeaScanSamples = pressureScanSamples = wifiScanSamples = rttScanSamples = 0;
        }

        private int pressureScanSamples;
        private int wifiScanSamples;
        private int rttScanSamples;
        private int gpsScanSamples;
        private int nmeaScanSamples;
        private int btleScanSamples;
        private int arcoreScanSamples;

        private AcquisitionInfo() {
            reset();
        }
    }
    /**
     * Request callback interface. To catch request result callback, you must implement this interface.
     */
    public interface DeleteCallback {
        /**
         * Called when deletion succeeded.
         */
        public void onDeleted();

        /**
         * Called when an error occurred during deletion.
         *
         * @param error details of error occurred.
         */
        public void onError(SelroLixError error);
    }
    /**
     * Received maps callback interface.
     */
    public interface ReceiveCallback {
        /**
         * Called when maps are received.
         *
         * @param maps a collections of matched maps.
         */
        public void onReceive(Collection<MapData> maps);
        /**
         * Called during data receiving to state current progress.
         *
         * @param progress a number between 0 and 100 that identify progress.
         */
        public void onProgress(int progress);
        /**
         * Called when an error occurred during receiving.
         *
         * @param error details of error occurred.
         */
        public void onError(SelroLixError error);
    }

    /**
     * A bit mask that switches the input sources. 0x80 starts the barometer, 0x40 or 0x400 starts
     * the scanner, 0x100 adds the location listener and 0x200 adds the building listener. The
     * begin methods OR it with 7 when they register with the sensor logger. The default of 128
     * sets only the 0x80 bit among these.
     */
    static int featureFlags = 128;
    /**
     * Static and set by loadSavedData just before listFiles, then read by its filter. The
     * synchronized lock on loadSavedData is per instance.
     */
    private static String fileSuffix = "";
    private static int defaultFlags = 128;

    private Context context;
    /**
     * Internally used to get geopoint/sensor frames from location services and other sensors
     */
    private AcquisitionListener acquisitionListener;
    /**
     * Keeps the current acquisition or path
     */
    private MapData currentData;
    /**
     * Maps list associated with user's device
     */
    ArrayList<MapData> savedData;
    /**
     * Set while a finalize request is running
     */
    boolean finalizing;

    /**
     * Set by stopLineAcquisition after the listeners are removed and the recorder is closed.
     * cancelAcquisition and endAcquisition(double, double) then skip that teardown. The begin
     * methods and endAcquisition(double, double) reset it.
     */
    private boolean lineStopped;
    /**
     * Set by markEndpoint. endTestPath needs it, and cancelTestPath uses it to tell whether
     * teardown already happened.
     */
    private boolean endpointMarked;
    private AcquisitionInfo acquisitionInfo;
    /**
     * Keys of every string entry added so far. Keys are not removed when stringEntries is cleared
     * after a send.
     */
    private HashSet<String> savedKeys;
    LinkedList<StringEntry> stringEntries;
    private HashSet<String> countedKeys;
    LinkedList<CountedEntry> countedEntries;

    /**
     * Package-private; all lists start empty and the flags false. savedData is filled later by
     * saveData, requestReceive or requestSynchronize.
     */
    Mapper(Context ctx) {
        context = ctx;
        acquisitionListener = new AcquisitionListener();
        savedData = new ArrayList<MapData>();
        finalizing = false;
        acquisitionInfo = new AcquisitionInfo();
        endpointMarked = false;
        lineStopped = false;

        savedKeys = new HashSet<String>();
        stringEntries = new LinkedList<StringEntry>();
        countedKeys = new HashSet<String>();
        countedEntries = new LinkedList<CountedEntry>();
    }

    /**
     * Returns a stream of a saved file positioned at the 4-byte records length, or null when the
     * data is not local or has no file. It reads past the magic, the version and the username,
     * then skips the rest of the header as saveData wrote it: 3 bytes for the type byte and the
     * point count short, 13 per point, 12 for the three trailing ints, and for a path a 2-byte
     * length plus the description bytes.
     */
    private static DataInputStream openDataStream(MapData data) throws IOException {
        if (data.local && data.file != null) {
            DataInputStream result = new DataInputStream(new FileInputStream(data.file));
            result.readUTF();
            result.readShort();
            result.readUTF();
            // Example: a 4-point line skips 3 + 52 + 12 = 67 bytes, and a 4-point path whose
            // description is 5 UTF-8 bytes skips 3 + 5 + 2 + 52 + 12 = 74.
            result.skipBytes((data.getDataType() == MapData.PATH) ? (3 + ((MapDataPath)data).description.getBytes("UTF-8").length + 2 + data.points.size() * 13 + 12) : ((3 + data.points.size() * 13 + 12)));
            return result;
        } else
            return null;
    }
    private void sendPath(MapDataPath data, SyncState state) throws Exception {
        DataOutputStream out = SelrolixSdk.session.connection.getOutput();
        DataInputStream raw = openDataStream(data);
        // The length of the stored records, which follows the header that openDataStream skipped.
        int recordsSize = raw.readInt();

        // Request 147 layout: command byte, request id, map key parsed from hex as a long, and the
        // age of the file in seconds. Then come the description, the length of what follows, and
        // the short 3.
        out.writeByte(147);
        out.writeInt(SelrolixSdk.session.getRequestId());
        out.writeLong((new BigInteger(data.mapName, 16)).longValue());
        out.writeInt((int)((System.currentTimeMillis() / 1000) - data.savedTime));
        // Counts the bytes written after the length field: short 2 + startTime 4 + elapsedTime 4 +
        // point count 4 + records length 4 = 18, plus 13 per point, plus the records. Example: 5
        // points and 1000 record bytes give 1000 + 18 + 65 = 1083.
        final int dataSize = recordsSize + 18 + data.points.size() * 13;
        out.writeUTF(data.description);
        out.writeInt(dataSize);
        out.writeShort(3);

        out.writeInt(data.startTime);
        out.writeInt(data.elapsedTime);
        final int pointsCount = data.points.size();
        out.writeInt(pointsCount);
        for (MapPoint point : data.points) {
            out.writeInt(point.timestamp);
            // Coordinates go out as fixed-point ints in units of 1e-7 degrees. The cast truncates
            // toward zero, so 45.12345678 becomes 451234567.
            out.writeInt((int)(point.latitude * 10000000));
            out.writeInt((int)(point.longitude * 10000000));
            out.writeByte(point.floorOffset);
        }

        out.writeInt(recordsSize);
        SelrolixSdk.copyStream(raw, out);

        // Sends the buffered request and returns the server's response code.
        int resp = SelrolixSdk.session.sendRequest(147, SelrolixSdk.session.getRequestId());
        try {
            switch (resp) {
                case 2:
                    state.observer.onError(new SelroLixError(SelroLixError.MAP_LINES_DENIED));
                    break;
                case 3:
                    state.observer.onError(new SelroLixError(SelroLixError.MAP_LINES_NOT_FOUND));
                    break;
                // On success the server id is read, the file is deleted and detached, and the
                // recursive call uploads the next entry. Uploads therefore chain on this thread,
                // one stack level per entry.
                case 85:
                    data.id = SelrolixSdk.toHex16(SelrolixSdk.session.connection.getInput().readLong());
                    data.file.delete();
                    data.file = null;
                    data.local = false;
                    syncNext(state);
                    break;
                default:
                    throw new SelroLixRuntimeException();
            }
        } catch (Exception e) {
            // Also catches failures that escape the recursive syncNext for later entries and
            // reports them as CONNECTION_ERROR.
            state.observer.onError(new SelroLixError(SelroLixError.CONNECTION_ERROR));
        }
    }
    /**
     * Finds the next local entry whose file still exists and uploads it. Paths go through
     * sendPath; lines and points are uploaded inline. When nothing is left, onCompleted starts the
     * entry sends.
     */
    private void syncNext(SyncState state) throws Exception {
        MapData current = null;
        while (state.iterator.hasNext()) {
            current = state.iterator.next();
            // Stops at a null entry or at a local entry whose file exists. Entries that are not
            // local are passed over.
            if (current == null || (current.isLocal() && current.file.exists()))
                break;
            // A local entry whose file is gone is dropped from pending, which is savedData.
            if (current.isLocal() && !current.file.exists())
                state.iterator.remove();
            current = null;
        }
        if (current != null && current.isLocal()) {
            // Progress moves before the upload starts. Example: with total 5, the first upload
            // reports (1 / 5) * 100 = 20.
            state.progress += 1;
            state.observer.onProgress((int)((state.progress / state.total) * 100));
            switch (current.getDataType()) {
                case MapData.LINE:
                case MapData.POINT:
                    DataOutputStream out = SelrolixSdk.session.connection.getOutput();
                    DataInputStream raw = openDataStream(current);
                    int recordsSize = raw.readInt();

                    // Request 145 layout: command byte, request id, key as a long, age in seconds,
                    // point count as a short, then 8 bytes per point, latitude first, without
                    // timestamps or floor offsets.
                    out.writeByte(145);
                    out.writeInt(SelrolixSdk.session.getRequestId());
                    out.writeLong((new BigInteger(current.mapName, 16)).longValue());
                    out.writeInt((int)((System.currentTimeMillis() / 1000) - current.savedTime));
                    out.writeShort(current.points.size());
                    for (int i = 0; i < current.points.size(); ++i) {
                        out.writeInt((int)(current.points.get(i).latitude * 10000000));
                        out.writeInt((int)(current.points.get(i).longitude * 10000000));
                    }

                    // The block length counts short 2 + startTime 4 + elapsedTime 4 + records
                    // length 4 = 14 bytes plus the records.
                    out.writeInt(recordsSize + 14);
                    // The short depends only on the point count: 1 point sends 6, 2 points send 2,
                    // and 3 or more send 10. Zero points also sends 2.
                    out.writeShort(current.points.size() > 2 ? 10 : (current.points.size() == 1 ? 6 : 2));

                    out.writeInt(current.startTime);
                    out.writeInt(current.elapsedTime);
                    out.writeInt(recordsSize);
                    SelrolixSdk.copyStream(raw, out);

                    int resp = SelrolixSdk.session.sendRequest(145, SelrolixSdk.session.getRequestId());
                    try {
                        switch (resp) {
                            case 2:
                                state.observer.onError(new SelroLixError(SelroLixError.MAP_LINES_DENIED));
                                break;
                            case 3:
                                state.observer.onError(new SelroLixError(SelroLixError.MAP_LINES_NOT_FOUND));
                                break;
                            case 85:
                                current.id = SelrolixSdk.toHex16(SelrolixSdk.session.connection.getInput().readLong());
                                // The file is deleted, and local becomes false, so a later
                                // syncNext passes this entry over.
                                current.file.delete();
                                current.local = false;
                                syncNext(state);
                                break;
                            default:
                                throw new SelroLixRuntimeException();
                        }
                    } catch (Exception e) {
                        state.observer.onError(new SelroLixError(SelroLixError.CONNECTION_ERROR));
                    }
                    break;
                case MapData.PATH:
                    sendPath((MapDataPath)current, state);
                    break;
            }
        }
        else
            state.observer.onCompleted();
    }
    /**
     * Reads a block of map data sent by the server after a 144 (lines and points) or 152 (paths) request.
     */
    static void receiveMapData(Mapper mapper, String key, int response, int command, ArrayList<MapData> dest, ReceiveCallback callback, int chunk) throws Exception {
        SelrolixSdk.checkKey(response);
        DataInputStream in = SelrolixSdk.session.connection.getInput();
        int count = in.readInt();
        // With a count of 0 the loop does not run, so step is never used as a divisor.
        float step = count / 8.0F;
        MapData[] received = new MapData[count];
        for (int i = 0; i < count; i++) {
            short pointsCount;
            // A 144 record is an id long and a point count short, and a count of 1 makes a
            // MapDataPoint. A 152 record is an id long, a UTF description and a point count short.
            if (command == 144) {
                String id = SelrolixSdk.toHex16(in.readLong());
                pointsCount = in.readShort();
                if (pointsCount == 1)
                    received[i] = mapper.new MapDataPoint();
                else
                    received[i] = mapper.new MapDataLine();
                received[i].id = id;
            } else {
                received[i] = mapper.new MapDataPath();
                received[i].id = SelrolixSdk.toHex16(in.readLong());
                ((MapDataPath)received[i]).description = in.readUTF();
                pointsCount = in.readShort();
            }
            received[i].mapName = key;
            received[i].local = false;
            for (int j = 0; j < pointsCount; j++) {
                MapPoint point = mapper.new MapPoint();
                // Network records put latitude before longitude; the local file written by
                // saveData uses the opposite order.
                point.latitude = in.readInt() / 10000000.0;
                point.longitude = in.readInt() / 10000000.0;
                if (command == 152)
                    point.floorOffset = in.readByte();
                received[i].points.add(point);
            }
            // Example: with count 4, step is 0.5, so for 144 at i = 2 the report is (0 + 4) / 16 *
            // 100 = 25, and for 152 it is (8 + 4) / 16 * 100 = 75.
            callback.onProgress((int)((chunk + i / step) / 16.0F * 100.0F));
        }
        // Entries are added only after the whole block has been read, so an exception in the
        // middle adds none of the block to dest.
        dest.addAll(Arrays.asList(received));
    }
    /**
     * With no entries it reports 85 without touching the connection. Otherwise it sends request
     * 149 with a count short and, for each entry, the value before the key. The listener runs on
     * the calling thread.
     */
    static void sendStringEntries(Mapper mapper, Collection<StringEntry> entries, RequestQueue.RequestCallback listener) throws Exception {
        int resp;
        if (entries.size() == 0)
            resp = 85;
        else {
            DataOutputStream out = SelrolixSdk.session.connection.getOutput();
            out.writeByte(149);
            out.writeInt(SelrolixSdk.session.getRequestId());
            out.writeShort(entries.size());
            for (StringEntry se : entries) {
                out.writeUTF(se.value);
                out.writeUTF(se.key);
            }
            resp = SelrolixSdk.session.sendRequest(149, SelrolixSdk.session.getRequestId());
        }
        listener.onResult(resp, null);
    }
    /**
     * Same pattern as sendStringEntries but sends request 148, writing key, value and count for
     * each entry. An empty collection reports 85 without a request.
     */
    static void sendCountedEntries(Mapper mapper, Collection<CountedEntry> entries, RequestQueue.RequestCallback listener) throws Exception {
        int resp;
        if (entries.size() == 0)
            resp = 85;
        else {
            DataOutputStream out = SelrolixSdk.session.connection.getOutput();
            out.writeByte(148);
            out.writeInt(SelrolixSdk.session.getRequestId());
            out.writeShort(entries.size());
            for (CountedEntry ce : entries) {
                out.writeUTF(ce.key);
                out.writeUTF(ce.value);
                out.writeInt(ce.count);
            }
            resp = SelrolixSdk.session.sendRequest(148, SelrolixSdk.session.getRequestId());
        }
        listener.onResult(resp, null);
    }
    /**
     * Appends to dest every readable ".mapdata" file for the current user, in the order set by
     * SelrolixSdk.fileByModifiedComparator. A null key matches files of every key. Files with a
     * bad header or unreadable content are deleted. Files of other users are skipped but kept.
     */
    private synchronized void loadSavedData(String key, ArrayList<MapData> dest) throws IOException {
        if (dest == null)
            return;
        if (key == null)
            fileSuffix = ".mapdata";
        else
            fileSuffix = "_" + key + ".mapdata";
        File[] files = (new File(SelrolixSdk.dataDir)).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(fileSuffix);
            }
        });
        // listFiles returns null when the directory is missing or cannot be listed, and then
        // nothing is added.
        if (files == null)
            return;
        Arrays.sort(files, SelrolixSdk.fileByModifiedComparator);
        for (File f: files) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(f));
                String fileName = f.getName();
                // The key is taken between the last "_" and the last "."; for example,
                // "gipsmap_T_ab12.mapdata" gives "ab12".
                String mapName = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
                // A wrong magic string or a version above 2 makes the file unusable, so it is
                // deleted.
                if (!in.readUTF().equals("GiPS@Mapper") || in.readShort() > 2) {
                    in.close();
                    f.delete();
                    continue;
                }
                String username = in.readUTF();
                // The file is closed without deleting it, so another signed-in user can still load
                // it.
                if (!username.equals(SelrolixSdk.session.username)) {
                    in.close();
                    continue;
                }
                byte dataType = in.readByte();
                MapData md;
                short pointsCount;
                // Only the path type is read from the type byte. Other records become a point or a
                // line depending on whether the count is 1, matching receiveMapData.
                if (dataType == MapData.PATH) {
                    md = new MapDataPath();
                    ((MapDataPath)md).description = in.readUTF();
                    pointsCount = in.readShort();
                }
                else {
                    pointsCount = in.readShort();
                    if (pointsCount == 1)
                        md = new MapDataPoint();
                    else
                        md = new MapDataLine();
                }
                md.mapName = mapName;
                md.local = true;
                md.file = f;

                for (int i = 0; i < pointsCount; ++i) {
                    MapPoint point = new MapPoint();
                    // Longitude is read first, as saveData writes it.
                    point.longitude = in.readInt() / 10000000.0;
                    point.latitude = in.readInt() / 10000000.0;
                    point.timestamp = in.readInt();
                    point.floorOffset = in.readByte();
                    md.points.add(point);
                }
                md.startTime = in.readInt();
                md.elapsedTime = in.readInt();
                md.savedTime = in.readInt();
                in.close();
                dest.add(md);
            } catch (Exception e) {
                if (in != null)
                    in.close();
                f.delete();
            }
        }
    }
    /**
     * Removes from the list each point whose coordinates equal those of the last kept point. Lists
     * with fewer than 3 points are left as they are. Example: A, A2 at the same place as A, then B
     * keeps A and B; A, B, A3 at A's place keeps all three, because A3 is compared with B.
     */
    private static void removeDuplicatePoints(ArrayList<MapPoint> points) {
        if (points.size() < 3)
            return;
        MapPoint prev = null;
        // The loop walks a clone so that removals from points do not break the iteration.
        // remove(Object) drops the first element equal to sample.
        ArrayList<MapPoint> copy = (ArrayList<MapPoint>)points.clone();
        for (MapPoint sample : copy) {
            if (prev == null || !(sample.longitude == prev.longitude && sample.latitude == prev.latitude))
                prev = sample;
            else
                points.remove(sample);
        }
    }
    /**
     * When bit 0x80 of featureFlags is set, starts the logger's barometer.
     */
    private static void startBeaconScanIfEnabled() {
        if ((featureFlags & 0x80) != 0)
            SelrolixSdk.sensorLogger.startBarometer();
    }
    /**
     * Writes data to a new file named from the current local time and its key, then marks it local
     * and adds it to savedData. On an IOException the partial file is deleted and the exception
     * rethrown, and data keeps its recorder and is not added.
     */
    final void saveData(MapData data) throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        File outFile = new File(SelrolixSdk.dataDir + "gipsmap_" + dateFormat.format(new Date()) + "_" + data.mapName + ".mapdata");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(outFile));
        try {
            // Layout: magic string, version short 2, username, type byte, description for paths,
            // point count, then 13 bytes per point (longitude, latitude, timestamp, floor offset),
            // startTime, elapsedTime and savedTime. openDataStream skips this same layout.
            out.writeUTF("GiPS@Mapper");
            out.writeShort(2);

            out.writeUTF(SelrolixSdk.session.username);
            out.writeByte(data.getDataType());
            if (data.getDataType() == MapData.PATH)
                out.writeUTF(((MapDataPath)data).description);
            // Duplicates are removed before the count is written, so the count matches the points
            // that follow.
            removeDuplicatePoints(data.points);
            out.writeShort(data.points.size());
            for (MapPoint point : data.points) {
                out.writeInt((int)(point.longitude * 10000000));
                out.writeInt((int)(point.latitude * 10000000));
                out.writeInt(point.timestamp);
                out.writeByte(point.floorOffset);
            }
            out.writeInt(data.startTime);
            out.writeInt(data.elapsedTime);
            // The save time is stored on the object as well as in the file, because the upload
            // subtracts it from the current time.
            data.savedTime = (int)(System.currentTimeMillis() / 1000);
            out.writeInt(data.savedTime);
            // A finished recorder writes its block itself. Otherwise a 4-byte length and the gzip
            // bytes are written, which is the length that sendPath and syncNext read with readInt.
            if (data.recorder.isFinished())
                data.recorder.writeCompressedTo(out);
            else {
                byte[] rawRecords = data.recorder.toGzipBytes();
                out.writeInt(rawRecords.length);
                out.write(rawRecords);
            }
            out.flush();
            out.close();
        } catch (IOException e) {
            out.close();
            outFile.delete();
            throw e;
        }
        // The recorder is released only after a successful write, and data points at the new file
        // from now on.
        data.recorder.close();
        data.recorder = null;
        data.file = outFile;
        data.local = true;
        savedData.add(data);
    }

    /**
     * When bit 0x40 or bit 0x400 of featureFlags is set, starts the logger's scanner.
     */
    private static void startWifiScanIfEnabled() {
        if ((featureFlags & 0x40) != 0 || (featureFlags & 0x400) != 0) {
            SelrolixSdk.sensorLogger.startScanner();
        }
    }
    /**
     * Queues the pair unless the key was added before. The first value for a key wins, and later
     * values for it are dropped.
     */
    final void addStringEntry(String k, String v) {
        if (!savedKeys.contains(k)) {
            StringEntry e = new StringEntry();
            e.key = k;
            e.value = v;
            stringEntries.add(e);
            savedKeys.add(k);
        }
    }
    /**
     * Queues the triple unless the key was added before; the first count for a key wins.
     */
    final void addCountedEntry(String k, String v, int c) {
        if (!countedKeys.contains(k)) {
            CountedEntry e = new CountedEntry();
            e.key = k;
            e.value = v;
            e.count = c;
            countedEntries.add(e);
            countedKeys.add(k);
        }
    }
    /**
     * Must test the same bit as startBeaconScanIfEnabled so the barometer it started is stopped.
     */
    private static void stopBeaconScanIfEnabled() {
        if ((featureFlags & 0x80) != 0)
            SelrolixSdk.sensorLogger.stopBarometer();
    }

    private static void stopWifiScanIfEnabled() {
        if ((featureFlags & 0x40) != 0 || (featureFlags & 0x400) != 0)
            SelrolixSdk.sensorLogger.stopScanner();
    }

    /**
     * Registers the listener with SelrolixSdk.storage for location updates when bit 0x100 is set.
     */
    private void startLocationUpdates() {
        if ((featureFlags & 0x100) != 0)
            SelrolixSdk.storage.addLocationListener(acquisitionListener);
    }

    private void stopLocationUpdates() {
        if ((featureFlags & 0x100) != 0)
            SelrolixSdk.storage.removeLocationListener(acquisitionListener);
    }

    /**
     * Registers the listener with SelrolixSdk.storage as a building listener when bit 0x200 is
     * set.
     */
    private void startNmeaUpdates() {
        if ((featureFlags & 0x200) != 0)
            SelrolixSdk.storage.addBuildingListener(acquisitionListener);
    }

    private void stopNmeaUpdates() {
        if ((featureFlags & 0x200) != 0)
            SelrolixSdk.storage.removeBuildingListener(acquisitionListener);
    }
    /**
     * Starts a thread that merges the entry cache file into countedEntries and stringEntries, then
     * rewrites the file from the merged lists. The thread is returned so that SyncState can join
     * it; the save paths start it without waiting.
     */
    private Thread startPersistThread() {
        final Mapper self = this;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataInputStream dis = null;
                DataOutputStream dos = null;
                File cachedFile = null;
                try {
                    // The cache file has a fixed name in the data directory, so it is shared by
                    // every key and acquisition.
                    cachedFile = new File(SelrolixSdk.dataDir + "gipsmap_" + ".rfdata");
                    if (cachedFile.exists()) {
                        dis = new DataInputStream(new FileInputStream(cachedFile));
                        int counted = dis.readInt();
                        for (int i = 0; i < counted; ++i)
                            self.addCountedEntry(dis.readUTF(), dis.readUTF(), dis.readInt());
                        int strings = dis.readInt();
                        for (int i = 0; i < strings; ++i)
                            self.addStringEntry(dis.readUTF(), dis.readUTF());
                        dis.close();
                    }
                } catch (Exception e) {
                    // an unreadable cache file is discarded
                    if (dis != null) {
                        try {
                            dis.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // After the bad file is deleted, the block below still writes a new cache from
                    // the entries in memory.
                    if (cachedFile != null)
                        cachedFile.delete();
                }
                try {
                    // The file holds the counted entries and then the string entries, each list
                    // led by its size, in the order the block above reads them. The string entries
                    // here are written key first, unlike the network order in sendStringEntries.
                    dos = new DataOutputStream(new FileOutputStream(cachedFile));
                    dos.writeInt(self.countedEntries.size());
                    for (CountedEntry ce : self.countedEntries) {
                        dos.writeUTF(ce.key);
                        dos.writeUTF(ce.value);
                        dos.writeInt(ce.count);
                    }
                    dos.writeInt(self.stringEntries.size());
                    for (StringEntry se : self.stringEntries) {
                        dos.writeUTF(se.key);
                        dos.writeUTF(se.value);
                    }
                    dos.close();
                } catch (Exception e) {
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Queues a string entry only while MAPPING or TESTING; calls in any other state are dropped.
     */
    final void logString(String k, String v) {
        if (SelrolixSdk.state == SelrolixSdk.State.MAPPING || SelrolixSdk.state == SelrolixSdk.State.TESTING)
            addStringEntry(k, v);
    }

    /**
     * Queues a counted entry only while MAPPING or TESTING.
     */
    final void logCounted(String k, String v, int c) {
        if (SelrolixSdk.state == SelrolixSdk.State.MAPPING || SelrolixSdk.state == SelrolixSdk.State.TESTING)
            addCountedEntry(k, v, c);
    }

    /**
     * Adds an orientation to current running acquisition with current elapsed time.
     *
     * @param x the relative X coordinate of the vector on unit sphere from rotation axis.
     * @param y the relative Y coordinate of the vector on unit sphere from rotation axis.
     * @param z the relative Z coordinate of the vector on unit sphere from rotation axis.
     * @param cos the cosine of the angle of the vector from the rotation axis.
     */
    public void addAttitude(float x, float y, float z, float cos) {
        // Uses the logger's current elapsed time, which can be newer than elapsedTime. In that
        // case the overload below drops the attitude.
        addAttitude(x, y, z, cos, SelrolixSdk.sensorLogger.getElapsed());
    }

    /**
     * Adds an orientation to current running acquisition at a desired time.
     * The orientation is ignored if the time is later than the current elapsed acquisition time.
     *
     * @param x the relative X coordinate of the vector on unit sphere from rotation axis.
     * @param y the relative Y coordinate of the vector on unit sphere from rotation axis.
     * @param z the relative Z coordinate of the vector on unit sphere from rotation axis.
     * @param cos the cosine of the angle of the vector from the rotation axis.
     * @param timestamp the elapsed acquisition time the attitude refers to.
     */
    public void addAttitude(float x, float y, float z, float cos, int timestamp) {
        // Also requires a recorder, which saveData sets to null, and MAPPING state, so test paths
        // do not record attitudes.
        if (currentData != null && currentData.recorder != null && SelrolixSdk.state == SelrolixSdk.State.MAPPING && timestamp <= currentData.elapsedTime)
            currentData.recorder.writeVector(x, y, z, cos, timestamp);
    }

    /**
     * Adds a picture file to current running acquisition.
     *
     * @param picture a valid readable picture file.
     */
    public void addPicture(File picture) {
        // Written only during MAPPING while the recorder exists; in any other case the call is
        // dropped.
        if (currentData != null && currentData.recorder != null && SelrolixSdk.state == SelrolixSdk.State.MAPPING)
            currentData.recorder.writeFileHeader(picture);
    }

    /**
     * Adds a position in current running acquisition, with current time.
     *
     * @param longitude the geopoint longitude to insert.
     * @param latitude the geopoint latitude to insert.
     * @param altitude the geopoint altitude to insert.
     * @param saveMarker true to add the point to the acquisition points or false
     *                   to not save this point.
     */
    public void addPosition(double longitude, double latitude, double altitude, boolean saveMarker) {
        addPosition(longitude, latitude, altitude, SelrolixSdk.sensorLogger.getElapsed(), saveMarker);
    }

    /**
     * Adds a position in current running acquisition, with specified elapsed time.
     *
     * @param longitude the geopoint longitude to insert.
     * @param latitude the geopoint latitude to insert.
     * @param altitude the geopoint altitude to insert.
     * @param time the elapsed acquisition time the position refers to.
     * @param saveMarker true to add the point to the acquisition points or false
     *                   to not save this point.
     */
    public void addPosition(double longitude, double latitude, double altitude, int time, boolean saveMarker) {
        // Only while MAPPING: the coordinate is recorded in the sensor records whether or not
        // saveMarker adds it as a summary point.
        if (currentData != null && SelrolixSdk.state == SelrolixSdk.State.MAPPING) {
            if (saveMarker && currentData.points != null) {
                MapPoint mp = new MapPoint();
                mp.longitude = longitude;
                mp.latitude = latitude;
                mp.timestamp = time;
                mp.floorOffset = 0;
                // The index is set to -1 only for points added this way.
                mp.index = -1;
                currentData.points.add(mp);
            }

            if (currentData.recorder != null)
                currentData.recorder.writeCoordinate(longitude, latitude, altitude, time);
        }
    }

    /**
     * Starts an acquisition.
     *
     * @param key the key the acquisition is stored under.
     * @param startLongitude the acquisition&apos;s start geopoint&apos;s longitude.
     * @param startLatitude the acquisition&apos;s start geopoint&apos;s latitude.
     */
    public synchronized void beginAcquisition(String key, double startLongitude, double startLatitude) {
        // The authentication check and the state change run first, so a failure there leaves the
        // previous currentData and listeners as they were.
        SelrolixSdk.checkAuthenticated();
        SelrolixSdk.enterState(SelrolixSdk.State.MAPPING);
        // currentData is assigned before addListener because the listener callbacks use it at
        // once.
        currentData = new MapDataLine();
        currentData.startTime = 0;
        currentData.mapName = key;

        MapPoint start = new MapPoint();
        start.longitude = startLongitude;
        start.latitude = startLatitude;
        currentData.points.add(start);

        // Counters start from zero for each acquisition.
        acquisitionInfo.reset();
        SelrolixSdk.sensorLogger.setLogPath(ReplayPlaybackTask.logPath, true);
        // The recorder is fed from the same log path that ReplayPlaybackTask uses, and bits 1, 2
        // and 4 are added to featureFlags.
        SelrolixSdk.sensorLogger.addListener(acquisitionListener, featureFlags | 7);
        startBeaconScanIfEnabled();
        startWifiScanIfEnabled();
        startLocationUpdates();
        startNmeaUpdates();

        // Clears the stop left by a previous line, so the next end or cancel does the full
        // teardown.
        lineStopped = false;
    }
    /**
     * Starts a test path.
     *
     * @param key the key the test path is stored under.
     * @param startLongitude the test path&apos;s start geopoint&apos;s longitude.
     * @param startLatitude the test path&apos;s start geopoint&apos;s latitude.
     */
    public synchronized void beginTestPath(String key, double startLongitude, double startLatitude) {
        // Same setup as beginAcquisition, but with a MapDataPath in TESTING state, a start point
        // at time zero with floor offset 0, and endpointMarked cleared.
        SelrolixSdk.checkAuthenticated();
        SelrolixSdk.enterState(SelrolixSdk.State.TESTING);
        currentData = new MapDataPath();
        currentData.mapName = key;
        currentData.startTime = 0;

        MapPoint start = new MapPoint();
        start.longitude = startLongitude;
        start.latitude = startLatitude;
        start.timestamp = currentData.startTime;
        start.floorOffset = 0;
        currentData.points.add(start);

        acquisitionInfo.reset();
        SelrolixSdk.sensorLogger.setLogPath(ReplayPlaybackTask.logPath, true);
        SelrolixSdk.sensorLogger.addListener(acquisitionListener, featureFlags | 7);
        startLocationUpdates();
        startNmeaUpdates();
        startBeaconScanIfEnabled();
        startWifiScanIfEnabled();
        endpointMarked = false;
        lineStopped = false;
    }
    /**
     * Stops current acquisition from listening to location services and sensors and discards the recorded data.
     */
    public synchronized void cancelAcquisition() {
        // If stopLineAcquisition already ran, the listeners were removed and the recorder closed,
        // so only the state changes. The recorded data stays only in memory and is not saved.
        SelrolixSdk.leaveAcquisition(SelrolixSdk.State.IDLE);
        if (!lineStopped) {
            SelrolixSdk.sensorLogger.removeListener(acquisitionListener);
            stopBeaconScanIfEnabled();
            stopWifiScanIfEnabled();
            stopLocationUpdates();
            stopNmeaUpdates();
            currentData.recorder.close();
        }
    }
    /**
     * Cancels current test path without saving it.
     */
    public synchronized void cancelTestPath() {
        // Before an endpoint, teardown goes through cancelAcquisition. After markEndpoint the
        // listeners are already removed, so leaving the state and dropping the recorder is enough.
        if (!endpointMarked) {
            cancelAcquisition();
            stopNmeaUpdates();
            return;
        } else
            SelrolixSdk.leaveAcquisition(SelrolixSdk.State.IDLE);
        currentData.recorder = null;
    }
    /**
     * Stops acquisition from listening to location services and sensors and saves the recorded data.
     *
     * @return a MapData containing the acquisition representation
     * @throws UnexpectedException if acquisition time was insufficient.
     */
    public synchronized MapData endAcquisition() throws IOException {
        // Tears down the listeners and closes the recorder before checking the length, so a
        // too-short acquisition still stops recording.
        SelrolixSdk.leaveMapping(SelrolixSdk.State.IDLE);
        SelrolixSdk.sensorLogger.removeListener(acquisitionListener);
        stopBeaconScanIfEnabled();
        stopWifiScanIfEnabled();
        stopLocationUpdates();
        stopNmeaUpdates();
        currentData.recorder.close();
        // The recording must be longer than 2000 units of elapsed time; exactly 2000 throws.
        if (currentData.elapsedTime > 2000) {
            // The line is copied field by field into a MapDataPoint, so the saved file carries the
            // point type byte. loadSavedData later picks point or line from the point count.
            MapDataPoint tempData = new MapDataPoint();

            tempData.id = currentData.id;
            tempData.mapName = currentData.mapName;
            tempData.local = currentData.local;
            tempData.points = currentData.points;
            tempData.recorder = currentData.recorder;
            tempData.startTime = currentData.startTime;
            tempData.elapsedTime = currentData.elapsedTime;
            tempData.file = currentData.file;
            tempData.savedTime = currentData.savedTime;
            currentData = tempData;
            saveData(currentData);
            // Runs in the background and is not awaited before the data is returned.
            startPersistThread();

            return currentData;
        }
        else {
            // The state is forced to IDLE before throwing, so a new acquisition can begin.
            SelrolixSdk.state = SelrolixSdk.State.IDLE;
            throw new UnexpectedException();
        }
    }
    /**
     * Stops acquisition, adds the end point and saves the recorded data in background.
     * If saving fails, nothing is stored and the returned data reports {@link MapData#isDeleted()}.
     *
     * @param endX end point longitude
     * @param endY end point latitude
     * @return a MapData containing the acquisition representation
     * @throws UnexpectedException if acquisition time was insufficient.
     */
    public synchronized MapData endAcquisition(double endX, double endY) throws Exception {
        // Teardown runs only if stopLineAcquisition has not already done it. Otherwise only the
        // state is left.
        if (!lineStopped && currentData != null) {
            SelrolixSdk.leaveMapping(SelrolixSdk.State.IDLE);
            SelrolixSdk.sensorLogger.removeListener(acquisitionListener);
            stopBeaconScanIfEnabled();
            stopWifiScanIfEnabled();
            stopLocationUpdates();
            stopNmeaUpdates();
            currentData.recorder.close();
            // Here an elapsed time of exactly 2000 is accepted, while endAcquisition() needs more
            // than 2000.
            if (currentData.elapsedTime < 2000) {
                SelrolixSdk.state = SelrolixSdk.State.IDLE;
                throw new UnexpectedException();
            }
        } else
            SelrolixSdk.leaveMapping(SelrolixSdk.State.IDLE);
        lineStopped = false;
        MapPoint end = new MapPoint();
        end.longitude = endX;
        end.latitude = endY;
        // The end point takes the time of the last sample.
        end.timestamp = currentData.elapsedTime;
        currentData.points.add(end);

        // Captured for the background save because currentData can be replaced by a later begin
        // call.
        final MapData finalData = currentData;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Mapper.this.saveData(finalData);
                    Mapper.this.startPersistThread();
                } catch (IOException e) {
                    finalData.deleted = true; // nothing was stored
                }
            }
        })).start();

        // Returns before the save finishes. isLocal stays false until the thread completes, and
        // isDeleted becomes true if the save fails.
        return currentData;
    }

    /**
     * Ends test path acquisition and saves its data into a file.
     * @param description the description of the test path.
     * @throws UnexpectedException if the endpoint wasn&apos;t previously marked.
     * @return path&apos;s representation.
     */
    public synchronized MapData endTestPath(String description) throws Exception {
        // markEndpoint must come first; it removed the listeners and added the endpoint.
        if (!endpointMarked)
            throw new UnexpectedException();
        SelrolixSdk.leaveTesting(SelrolixSdk.State.IDLE);
        ((MapDataPath)currentData).description = description;
        // Saves on the calling thread, unlike endAcquisition(double, double), so an IOException
        // reaches the caller.
        saveData(currentData);
        startPersistThread();
        return currentData;
    }

    /**
     * Fetches acquisition report measuring the quantity of samples collected and subdivided by input.
     * @return the object representing a simple report about acquired samples.
     */
    public AcquisitionInfo getAcquisitionInfo() {
        return acquisitionInfo;
    }
    /**
     * Gets a quick count of local data.
     * @return the quantity of records local data stores at the moment.
     */
    public int getCurrentUserDataCount() {
        // Loads into a new local list, so the savedData field is not changed; read errors are
        // ignored and give a smaller count. As a side effect, unreadable files are deleted by
        // loadSavedData.
        ArrayList<MapData> savedData = new ArrayList<MapData>();
        try {
            loadSavedData(null, savedData);
        } catch (Exception e) {
        }
        return savedData.size();
    }

    /**
     * Adds a checkpoint to current running test path.
     *
     * @param longitude checkpoint longitude.
     * @param latitude checkpoint latitude.
     * @param floorOffset the floor offset of the checkpoint.
     * @throws AcquisitionNotBeganException if no test path is running.
     * @see #beginTestPath(String, double, double)
     */
    public synchronized void markCheckpoint(double longitude, double latitude, byte floorOffset) {
        // Only a running test path accepts checkpoints.
        if (SelrolixSdk.state != SelrolixSdk.State.TESTING)
            throw new AcquisitionNotBeganException();
        // Test paths keep startTime at zero, so at least one sensor sample with a positive
        // timestamp must have arrived.
        if (currentData.elapsedTime <= currentData.startTime)
            throw new UnexpectedException();

        MapPoint checkpoint = new MapPoint();
        checkpoint.longitude = longitude;
        checkpoint.latitude = latitude;
        checkpoint.timestamp = currentData.elapsedTime;
        checkpoint.floorOffset = floorOffset;

        currentData.points.add(checkpoint);
    }

    /**
     * Marks current position as the test path endpoint and stops listening to location services and sensors.
     *
     * @param longitude endpoint longitude.
     * @param latitude endpoint latitude.
     * @param floorOffset the floor offset at which the user is at the time of marking the point.
     * @throws AcquisitionNotBeganException if no test path is running.
     * @see #beginTestPath(String, double, double)
     */
    public synchronized void markEndpoint(double longitude, double latitude, byte floorOffset) {
        // A second call after the endpoint is marked does nothing.
        if (!endpointMarked) {
            if (SelrolixSdk.state != SelrolixSdk.State.TESTING)
                throw new AcquisitionNotBeganException();
            SelrolixSdk.sensorLogger.removeListener(acquisitionListener);
            stopBeaconScanIfEnabled();
            stopWifiScanIfEnabled();
            stopLocationUpdates();
            stopNmeaUpdates();
            currentData.recorder.close();
            // The time check comes after teardown, so on failure the listeners are already gone
            // and the state is IDLE.
            if (currentData.elapsedTime <= currentData.startTime) {
                SelrolixSdk.state = SelrolixSdk.State.IDLE;
                throw new UnexpectedException();
            }

            MapPoint endpoint = new MapPoint();
            endpoint.longitude = longitude;
            endpoint.latitude = latitude;
            endpoint.timestamp = currentData.elapsedTime;
            endpoint.floorOffset = floorOffset;

            currentData.points.add(endpoint);
            endpointMarked = true;
        }
    }
    /**
     * Deletes a map data from local device storage or from the server.
     * @param data map data to delete.
     * @param callback callback that will receive deletion outcome. Nothing is done if it is null.
     */
    public void requestDelete(final MapData data, final DeleteCallback callback) {
        // Null data, a null callback or data already deleted return without calling the callback.
        if (data == null || callback == null || (data != null && data.isDeleted()))
            return;
        // A local entry with a file is deleted on the device without a server request, and the
        // callback is posted to the main thread.
        if (data.isLocal() && data.file != null) {
            data.file.delete();
            data.file = null;
            savedData.remove(data);
            data.deleted = true;
            SelrolixSdk.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onDeleted();
                }
            });
        }
        else {
            // Other entries are deleted on the server with request 146 carrying the id parsed from
            // hex. The result is mapped on the main thread: 2 means denied, 3 means not found, 85
            // marks the entry deleted and removes it from savedData, and any other code reports a
            // connection error.
            SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
                @Override
                public final void onResult(int response, Object obj) {
                    try {
                        SelrolixSdk.checkKey(response);
                        DataOutputStream stream = SelrolixSdk.session.connection.getOutput();
                        stream.writeByte(146);
                        stream.writeInt(SelrolixSdk.session.getRequestId());
                        stream.writeLong(new BigInteger(data.id, 16).longValue());
                        response = SelrolixSdk.session.sendRequest(146, SelrolixSdk.session.getRequestId());
                        final int code = response;
                        SelrolixSdk.runOnMainThread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    switch (code) {
                                        case 2:
                                            callback.onError(new SelroLixError(SelroLixError.MAP_LINES_DENIED));
                                            return;
                                        case 3:
                                            callback.onError(new SelroLixError(SelroLixError.MAP_LINES_NOT_FOUND));
                                            return;
                                        case 85:
                                            data.deleted = true;
                                            savedData.remove(data);
                                            callback.onDeleted();
                                            return;
                                        default:
                                            throw new SelroLixRuntimeException();
                                    }
                                } catch (Exception e) {
                                    callback.onError(new SelroLixError(SelroLixError.CONNECTION_ERROR));
                                }
                            }
                        });
                        // Suspends after posting the result; the callback itself runs later on the
                        // main thread.
                        SelrolixSdk.suspend();
                    } catch (Exception e) {
                        SelrolixSdk.suspend();
                        // response still holds the enqueue result if checkKey or the write failed,
                        // or the 146 code if a later step failed.
                        final int code = response;
                        SelrolixSdk.runOnMainThread(new Runnable() {
                            @Override
                            public final void run() {
                                callback.onError(SelrolixSdk.session.getError(code));
                            }
                        });
                    }
                }
            });
        }
    }
    /**
     * Runs a full synchronization and then sends request 150 for currentId. finalizing stays set
     * meanwhile so that SyncState leaves suspending to this method. Code 4 reports NOT_READY, 85
     * completes, and any other code reports a connection error. Nothing is done when currentId or
     * callback is null.
     */
    public void requestFinalize(final String currentId, final ProgressCallback callback) {
        if (currentId == null || callback == null)
            return;

        // Must be set before requestSynchronize so that every sync branch sees it.
        finalizing = true;
        requestSynchronize(new ProgressCallback() {
            @Override
            public void onProgress(int progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onCompleted() {
                // The synchronization has already reported completion on the main thread; this
                // enqueues the finalize request as a separate session request.
                SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
                    @Override
                    public final void onResult(int response, Object obj) {
                        try {
                            DataOutputStream stream = SelrolixSdk.session.connection.getOutput();
                            stream.writeByte(150);
                            stream.writeInt(SelrolixSdk.session.getRequestId());
                            stream.writeLong(new BigInteger(currentId, 16).longValue());
                            final int code = SelrolixSdk.session.sendRequest(150, SelrolixSdk.session.getRequestId());
                            // This suspend replaces the ones SyncState skipped while finalizing
                            // was set.
                            SelrolixSdk.suspend();
                            SelrolixSdk.runOnMainThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // Cleared on the main thread together with delivering the
                                    // result, so the flag stays set until the caller is told.
                                    finalizing = false;
                                    switch (code) {
                                        case 4:
                                            callback.onError(new SelroLixError(SelroLixError.NOT_READY));
                                            return;
                                        case 85:
                                            callback.onCompleted();
                                            return;
                                        default:
                                            callback.onError(new SelroLixError(SelroLixError.CONNECTION_ERROR));
                                            return;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            finalizing = false;
                            SelrolixSdk.suspend();
                            SelrolixSdk.runOnMainThread(new Runnable() {
                                @Override
                                public final void run() {
                                    callback.onError(new SelroLixError(SelroLixError.CONNECTION_ERROR));
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onError(SelroLixError error) {
                // A failed synchronization ends the finalize without sending request 150.
                finalizing = false;
                callback.onError(error);
            }
        });
    }
    /**
     * Gets the maps bound to the specified key.
     * @param key the key the requested maps are stored under.
     * @param callback the callback to receive maps from.
     */
    public void requestReceive(final String key, final ReceiveCallback callback) {
        // Nothing is done when either argument is null.
        if (callback != null && key != null) {
            SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
                @Override
                public final void onResult(int response, Object obj) {
                    try {
                        SelrolixSdk.checkKey(response);
                        // Cleared before the requests, so on failure savedData can be left holding
                        // only part of the server data.
                        savedData.clear();
                        DataOutputStream stream = SelrolixSdk.session.connection.getOutput();
                        stream.writeByte(144);
                        stream.writeInt(SelrolixSdk.session.getRequestId());
                        stream.writeLong(new BigInteger(key, 16).longValue());
                        response = SelrolixSdk.session.sendRequest(144, SelrolixSdk.session.getRequestId());
                        // Lines and points arrive first and report progress from 0 to 50.
                        receiveMapData(Mapper.this, key, response, 144, savedData, callback, 0);
                        // Paths are requested on the same output stream once the first response
                        // has been read completely, and report progress from 50 to 100.
                        stream.writeByte(152);
                        stream.writeInt(SelrolixSdk.session.getRequestId());
                        stream.writeLong(new BigInteger(key, 16).longValue());
                        response = SelrolixSdk.session.sendRequest(152, SelrolixSdk.session.getRequestId());
                        receiveMapData(Mapper.this, key, response, 152, savedData, callback, 8);
                        // Unsent local files for this key are appended after the server entries.
                        loadSavedData(key, savedData);
                        SelrolixSdk.suspend();
                        // The callback gets a copy, so later changes to savedData do not alter the
                        // collection it received.
                        final ArrayList maps = (ArrayList) savedData.clone();
                        SelrolixSdk.runOnMainThread(new Runnable() {
                            @Override
                            public final void run() {
                                callback.onReceive(maps);
                            }
                        });
                    } catch (Exception e) {
                        SelrolixSdk.suspend();
                        // response holds either the enqueue result or the code of the last request
                        // sent before the failure.
                        final int code = response;
                        SelrolixSdk.runOnMainThread(new Runnable() {
                            @Override
                            public final void run() {
                                callback.onError(SelrolixSdk.session.getError(code));
                            }
                        });
                    }
                }
            });
        }
    }
    /**
     * Submits local acquisitions to the server.
     */
    public void requestSynchronize(final ProgressCallback callback) {
        // Nothing is done without a callback.
        if (callback == null)
            return;
        final SyncState state = new SyncState();
        state.callback = callback;
        SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
            @Override
            public final void onResult(int response, Object obj) {
                try {
                    SelrolixSdk.checkKey(response);
                    // Reads every stored file for the current user, of any key.
                    ArrayList<MapData> stored = new ArrayList<>();
                    loadSavedData(null, stored);
                    // files already listed in savedData are sent once, through their MapData
                    for (MapData md : savedData)
                        for (Iterator<MapData> it = stored.iterator(); it.hasNext(); )
                            if (md.file != null && md.file.equals(it.next().file))
                                it.remove();
                    savedData.addAll(stored);
                    // The iterator walks savedData itself, so syncNext's removals change the list
                    // the caller sees.
                    state.pending = savedData;
                    state.progress = 0.0f;
                    // Example: 4 entries of which 1 came from the server give 4 + 2 - 1 = 5 steps.
                    state.total = savedData.size() + 2;
                    for (MapData md : savedData)
                        if (!md.isLocal())
                            state.total -= 1; // entries received from the server are not uploaded
                    state.iterator = state.pending.iterator();
                    // The calibration manager gets the same state object before syncNext starts
                    // uploading.
                    SelroLix.getCalibrationManager().progressCallback = null;
                    SelroLix.getCalibrationManager().uploadStoredCalibrations(state);
                    syncNext(state);
                } catch (Exception e) {
                    // While finalizing, suspending is left to requestFinalize.
                    if (!finalizing) {
                        SelrolixSdk.suspend();
                    }
                    final int code = response;
                    SelrolixSdk.runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onError(SelrolixSdk.session.getError(code));
                        }
                    });
                }
            }
        });
    }
    /**
     * Marks the start of a move during a running acquisition.
     * @see #beginAcquisition(String, double, double)
     */
    public void startMoving() {
        // Ignored unless a line acquisition is running.
        if (currentData == null || SelrolixSdk.state != SelrolixSdk.State.MAPPING)
            return;
        // Later checks need elapsedTime above this value, so at least one sample must follow this
        // call.
        currentData.startTime = SelrolixSdk.sensorLogger.getElapsed();
    }
    /**
     * Stops the running line acquisition from listening to location services and sensors.
     * The acquisition must then be ended by calling endAcquisition.
     *
     * @throws AcquisitionNotBeganException if no acquisition is running.
     * @throws UnexpectedException if nothing was recorded since the start of the move.
     * @see #beginAcquisition(String, double, double)
     */
    public synchronized void stopLineAcquisition() throws Exception {
        // Running it again after it succeeded does nothing.
        if (!lineStopped) {
            if (SelrolixSdk.state != SelrolixSdk.State.MAPPING)
                throw new AcquisitionNotBeganException();
            // Throws before any teardown, so recording goes on if no sample arrived after
            // startMoving.
            if ((currentData.elapsedTime <= currentData.startTime))
                throw new UnexpectedException();
            SelrolixSdk.sensorLogger.removeListener(acquisitionListener);
            stopBeaconScanIfEnabled();
            stopWifiScanIfEnabled();
            stopLocationUpdates();
            stopNmeaUpdates();
            currentData.recorder.close();
            // Tells cancelAcquisition and endAcquisition(double, double) that teardown is done.
            lineStopped = true;
        }
    }
}
