/*
 * Keeps a local cache of building maps on top of BuildingManager, answering requests from files in
 * SelrolixSdk.dataDir when it can and going to the server otherwise. loadNearbyBuildings rebuilds
 * the static indexes floorsById and buildingsById from every ".gips" file, and most request
 * methods call it before they look anything up. Each public request first waits for
 * SelroLix.ensureActivated, reports an activation error as is, and delivers results through
 * SelrolixSdk.runOnMainThread. requestSaveOnCache downloads maps one at a time: sendIdRequest
 * handles one id and then calls itself for the next id through a shared SaveState. Building
 * metadata fetched by id is also written to ".sb" files and read back once per instance.
 */
package com.selrolix;

import android.content.Context;
import android.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

//! \cond
final class CachingBuildingManager extends BuildingManager
{
    /**
     * Progress of one requestSaveOnCache run, handed from each sendIdRequest step to the next;
     * pendingIds is consumed one id per step.
     */
    final class SaveState
    {
        Iterator<String> pendingIds;
        /**
         * Holds the floors of the map just downloaded, and is null after a skip or a failure.
         */
        Iterator<Floor>  pendingFloors;
        /**
         * Passed into and returned from SelrolixSdk.downloadFile for each map, so the count keeps
         * growing across the whole chain.
         */
        int bytesDone;
        /**
         * Set once to eight per requested id, e.g. 3 ids give 24.
         */
        int totalBytes;
        ProgressCallback progressCallback;

        private SaveState()
        {
            bytesDone  = 0;
            totalBytes = 0;
            progressCallback = null;
        }
    }

    /**
     * Building metadata read from ".sb" files, keyed by building id; it is filled lazily on the
     * first lookup miss in requestBuildingByID.
     */
    HashMap<String, Building> cachedBuildings;
    /**
     * Rebuilt from scratch by each loadNearbyBuildings call, and replaced when an instance is
     * constructed, so it is shared by every instance.
     */
    static HashMap<String, Floor> floorsById;
    /**
     * Holds both building ids and floor ids as keys, each mapping to the owning building, so a
     * floor id also leads to its building.
     */
    static HashMap<String, Building> buildingsById;
    /**
     * Set true after requestNearestBuildings and false after requestUserBuildings;
     * listCallback.onError reads it to decide whether the fallback list is filtered by location.
     */
    static boolean usingNearest;
    boolean cacheLoaded = false;
    /**
     * The local fallback list built in listCallback.onError and sent to pendingCallback in place
     * of a server answer.
     */
    ArrayList<Building> nearestBuildings;

    /**
     * Resolves a floor id or building id to the file of its building, e.g. a floor of building B
     * gives dataDir + "Map_" + B.getId() + ".gips"; an id missing from the index is used as given.
     */
    static String getCacheFilePath(String id)
    {
        String path = SelrolixSdk.dataDir + "Map_";
        Building b = buildingsById.get(id);
        path += (b != null) ? b.getId() : id;
        path += ".gips";
        return path;
    }

    /**
     * Clears both indexes before it scans, so each call gives a fresh snapshot of the files on
     * disk. Any exception ends the scan quietly and returns the buildings gathered so far. With a
     * location, only buildings within the native search radius are returned; with null, all are.
     */
    static ArrayList<Building> loadNearbyBuildings(Location fromLocation)
    {
        ArrayList<Building> nearest = new ArrayList<Building>();
        try
        {
            File folder = new File(SelrolixSdk.dataDir);
            // Creating the folder first lets listFiles return an array; if that still fails, the
            // null array throws, the outer catch takes it and the result is an empty list.
            if (!folder.exists()) folder.mkdir();
            File[] files = folder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".gips");
                }
            });

            float[] locationResults = new float[5];
            int radius = SelroLixCore.jniGetParameter(SelroLixCore.PARAM_GET_MAP_SEARCH_RAY);
            floorsById.clear();
            buildingsById.clear();

            for (File f : files)
            {
                // A file for which SelrolixSdk.deleteIfZipExists returns true is left out of the
                // index.
                if (SelrolixSdk.deleteIfZipExists(f))
                    continue;

                BuildingHolder bh = new BuildingHolder();
                try {
                    SelroLixCore.jniLoadBuilding(bh, f.getPath());
                } catch (Exception e) {
                    // A file the native loader rejects is deleted, so later scans don't try it
                    // again.
                    f.delete();
                    continue;
                }

                Building b = bh.building;
                b.mapData = f.getPath();
                // The position is recomputed here, from zero, on every scan.
                b.latitude = 0.0;
                b.longitude = 0.0;
                buildingsById.put(b.id, b);
                if (b.floors.length > 0)
                {
                    for (Floor fl : b.floors) {
                        floorsById.put(fl.getId(), fl);
                        // Indexing the floor id as well lets getCacheFilePath and touchCacheFiles
                        // resolve a floor id to its building's file.
                        buildingsById.put(fl.getId(), b);
                        // Each floor adds the mean of its three coordinate pairs (latitude at 0,
                        // 2, 4, longitude at 1, 3, 5); two floors with means 45.0 and 45.2 give a
                        // building latitude of 45.1 after the division below.
                        b.latitude += (fl.getCoordinates()[0] + fl.getCoordinates()[2] + fl.getCoordinates()[4]) / 3.0;
                        b.longitude += (fl.getCoordinates()[1] + fl.getCoordinates()[3] + fl.getCoordinates()[5]) / 3.0;
                    }

                    // Only reached with at least one floor, so this never divides by zero; a
                    // building with no floors stays at 0,0.
                    b.latitude /= b.floors.length;
                    b.longitude /= b.floors.length;
                }

                if (fromLocation != null) {
                    // distanceBetween writes the distance in meters into locationResults[0].
                    Location.distanceBetween(fromLocation.getLatitude(), fromLocation.getLongitude(), b.latitude, b.longitude, locationResults);
                    // A radius of 0 turns the filter off, so every building is kept.
                    if (radius == 0 || locationResults[0] <= radius)
                        nearest.add(b);
                }
                else
                    nearest.add(b);
            }
        } catch(Exception e)
        {
        }
        return nearest;
    }

    static void touchCacheFile(Building b)
    {
        // Changes only the file's modification time, which isCacheStale reads: the file grows by
        // one byte and is cut back to its old length, so its contents stay the same. A missing
        // file or any I/O error is ignored.
        if (b == null) return;
        try
        {
            String path = getCacheFilePath(b.getId());
            File f = new File(path);
            if (f.exists()) {
                RandomAccessFile raf = new RandomAccessFile(path, "rw");
                try {
                    long offset = raf.length();
                    raf.setLength(offset + 1);		// Grow and shrink the file
                    raf.setLength(offset);
                } finally {
                    raf.close();
                }
            }
        } catch(Exception e) {
        }
    }

    static void touchCacheFiles(ArrayList<String> maps)
    {
        // An id not in buildingsById gives null, which touchCacheFile ignores.
        for (String s : maps) {
            Building b = buildingsById.get(s);
            touchCacheFile(b);
        }
    }

    /**
     * Age is counted in whole seconds since the last change; a missing file keeps -1 and counts as
     * stale. Example: changed 90 s ago with maxSeconds 60 gives 90 > 60, so it is stale. A time
     * more than a second in the future gives a negative age and is also stale.
     */
    static boolean isCacheStale(String mapId, int maxSeconds)
    {
        String path = getCacheFilePath(mapId);
        File f = new File(path);
        long updated = -1;
        if (f.exists())
            updated = (System.currentTimeMillis() - f.lastModified()) / 1000;

        return (updated < 0 || updated > maxSeconds);
    }

    // Asks the server for the current version of a map, -255 on failure
    static int requestVersion(String mapId, int key) {
        // The request is opcode 151, then a request id, then the map id; the key is checked before
        // writing and again after sendRequest. Any exception, including a non-hex id, gives -255.
        try
        {
            SelrolixSdk.checkKey(key);
            DataOutputStream out = SelrolixSdk.session.connection.getOutput();
            DataInputStream in = SelrolixSdk.session.connection.getInput();

            out.writeByte(151);
            out.writeInt(SelrolixSdk.session.getRequestId());
            // The hex id is parsed with BigInteger and only its low 64 bits are sent, e.g. "1f" is
            // sent as 31.
            out.writeLong(new BigInteger(mapId, 16).longValue());

            key = SelrolixSdk.session.sendRequest(151, SelrolixSdk.session.getRequestId());
            SelrolixSdk.checkKey(key);

            int version = in.readInt();
            // The byte after the version is read and dropped so the stream stays aligned for the
            // next response.
            in.readByte();
            return version;
        }
        catch (Exception e) {
            return -255;
        }
    }

    CachingBuildingManager(Context context)
    {
        super(context);
        // Routing superclass list results through listCallback is what lets server errors fall
        // back to locally stored buildings.
        userBuildingsCallback = listCallback;
        // Replacing the shared maps drops any index another instance had built, until the next
        // scan.
        floorsById = new HashMap<String, Floor>();
        buildingsById = new HashMap<String, Building>();
    }

    private BuildingListCallback listCallback = new BuildingListCallback()
    {   // override
        // Forwards the list to pendingCallback at most once and then clears it, so a later answer
        // is not delivered twice.
        public synchronized void onBuildingListReceived(final Collection<Building> list)
        {
            SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                if (pendingCallback != null)
                {
                    pendingCallback.onBuildingListReceived(list);
                    pendingCallback = null;
                }
            }});
        }
        // override
        public synchronized void onError(final SelroLixError e)
        {
            Location location = null;

            // After a nearest-buildings request the fallback is filtered around the last stored
            // location; otherwise location stays null and every local building is listed.
            if (usingNearest)
                location = SelrolixSdk.storage.getLastLocation();
            // The disk scan runs on the calling thread, before switching to the main thread.
            nearestBuildings = loadNearbyBuildings(location);

            SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                if (pendingCallback != null)
                {
                    // Only these two errors reach the caller; any other error is answered with the
                    // local list, so callers still get buildings while offline.
                    if (e.getCode() == SelroLixError.LOCATION_PROVIDER_DISABLED
                        || e.getCode() == SelroLixError.INVALID_HOST)
                    {
                        pendingCallback.onError(e);
                        pendingCallback = null;
                    }
                    else
                    {
                        pendingCallback.onBuildingListReceived(nearestBuildings);
                        pendingCallback = null;
                    }
                }
            }});
        }
    };

    private void sendIdRequest(final String mapId, final SaveState state)
    {
        // Runs on the session queue. It refreshes the index, asks the server for the version of
        // the locally stored map, downloads when needed, and then moves on to the next id or
        // finishes. A failure reports onError and leaves the rest of the ids unprocessed.
        SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() { public void onResult(int key, Object obj)
        {
            // Refresh the index of locally stored maps
            loadNearbyBuildings(null);
            Building building = buildingsById.get(mapId);

            int version = -255;
            if (building != null)
                version = requestVersion(building.id, key);

            // Downloads when the map isn't stored locally, or when the server gave a version that
            // differs. If the version query failed (-255), the local copy is kept: local 3 and
            // server 4 downloads, while local 3 and -255 skips.
            if (building == null || (version != -255 && building.version != version))
            {
                try
                {
                    SelrolixSdk.dispatchConnectionEvent(ConnectionEvent.DOWNLOAD_BEGIN);

                    DataOutputStream out = SelrolixSdk.session.connection.getOutput();
                    DataInputStream in = SelrolixSdk.session.connection.getInput();

                    SelrolixSdk.checkKey(key);
                    // Opcode 142 asks for the map file, using the same header layout as
                    // requestVersion.
                    out.writeByte(142);
                    out.writeInt(SelrolixSdk.session.getRequestId());
                    out.writeLong(new BigInteger(mapId, 16).longValue());

                    key = SelrolixSdk.session.sendRequest(142, SelrolixSdk.session.getRequestId());
                    SelrolixSdk.checkKey(key);

                    // The file name comes from the id the server returns, read as a long and
                    // turned into hex, not from the requested id.
                    String cachePath = getCacheFilePath(SelrolixSdk.toHex16(in.readLong()));
                    state.bytesDone = SelrolixSdk.downloadFile(cachePath, state.totalBytes, state.bytesDone, true, state.progressCallback);
                    // The chain goes on only when downloadFile returns a positive count.
                    if (state.bytesDone > 0)
                    {
                        BuildingHolder bh = new BuildingHolder();
                        SelroLixCore.jniLoadBuilding(bh, cachePath);

                        Building loaded = bh.building;
                        // The downloaded file is loaded with the native loader to get its floors.
                        state.pendingFloors = Arrays.asList(loaded.floors).iterator();

                        SelrolixSdk.dispatchConnectionEvent(ConnectionEvent.DOWNLOAD_END);

                        if (state.pendingIds != null && state.pendingIds.hasNext())
                        {
                            // Later ids are lower-cased in the same way as the first one in
                            // requestSaveOnCache.
                            String nextMapId = state.pendingIds.next().toLowerCase();
                            sendIdRequest(nextMapId, state);
                        }
                        else	// All done
                        {
                            // The index is rescanned so newly saved maps can be looked up before
                            // onCompleted runs.
                            loadNearbyBuildings(null);
                            SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                                state.progressCallback.onCompleted();
                            }});
                        }
                    }
                }
                catch(Exception e) {
                    SelrolixSdk.dispatchConnectionEvent(ConnectionEvent.LOST);
                    // The key is copied into a final variable so the main-thread Runnable can turn
                    // it into the session's error.
                    final int code = key;
                    SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                        state.pendingFloors = null;
                        state.progressCallback.onError(SelrolixSdk.session.getError(code));
                    }});
                }
            }
            else
            {
                // This map is already current, so nothing is downloaded and the chain moves
                // straight on.
                state.pendingFloors = null;
                if (state.pendingIds != null && state.pendingIds.hasNext())
                {
                    String nextMapId = state.pendingIds.next().toLowerCase();
                    sendIdRequest(nextMapId, state);
                }
                else	// All done
                {
                    loadNearbyBuildings(null);
                    SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                        state.progressCallback.onCompleted();
                    }});
                }
            }
        }});
    }

    @Override
    public final void requestBuildingByID(final String mapId, final BuildingCallback callback)
    {
        // A null callback means the request is dropped without contacting anything.
        if (callback == null) return;

        SelroLix.ensureActivated(new RequestQueue.RequestCallback()
        {   // override
            public void onResult(int key, Object obj)
            {
                // A non-null obj is the activation error; nothing from the cache is returned in
                // that case.
                if (obj != null)	// Connect error, don't send cached result
                {
                    final Object error = obj;
                    SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                        callback.onError((SelroLixError)error);
                    }});
                    return;
                }

                // Rescanning on every call makes maps saved since the last call visible.
                loadNearbyBuildings(null);
                // Lookups use the lower-cased id.
                String id = mapId.toLowerCase();
                final Building b = buildingsById.get(id);
                if (b != null) {
                    SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                        callback.onBuildingReceived(b);
                    }});
                    return;
                }

                // The ".sb" files are read once per instance; after that, new fetches update
                // cachedBuildings directly.
                if (!cacheLoaded)
                {
                    cachedBuildings = new HashMap<String, Building>();
                    File folder = new File(SelrolixSdk.dataDir);
                    if (!folder.exists()) folder.mkdir();
                    File[] files = folder.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".sb");
                        }
                    });
                    for (File f : files) {
                        // try-with-resources closes each file; an unreadable file is logged and
                        // skipped.
                        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                            Building building = readBuilding(in);
                            cachedBuildings.put(building.id, building);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    cacheLoaded = true;
                }

                final Building cachedBuilding = cachedBuildings.get(id);
                if (cachedBuilding != null)
                {
                    SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() { public void onResult(int key, Object obj)
                    {
                        // A failed version query (-255) keeps the cached metadata; a different
                        // version fetches fresh data through the superclass and rewrites the ".sb"
                        // file.
                        int version = requestVersion(cachedBuilding.id, key);
                        SelrolixSdk.runOnMainThread((cachedBuilding != null &&
                                (version == -255 || cachedBuilding.version == version)) ?
                                new Runnable() { public void run() {
                                    callback.onBuildingReceived(cachedBuilding);
                                }} :
                                new Runnable() { public void run() {
                                    CachingBuildingManager.super.requestBuildingByID(cachedBuilding.id, new BuildingCallback() {
                                        public void onBuildingReceived(final Building b)
                                        {
                                            cachedBuildings.put(b.id, b);
                                            File f = new File(SelrolixSdk.dataDir + b.getId() + ".sb");
                                            try {
                                                DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
                                                // The ".sb" layout is: long id, byte type, UTF name,
                                                // int version, int floor count, then for each floor
                                                // a long id, byte type, byte level, UTF name, float
                                                // width, float height, and each coordinate as an int
                                                // of the value times 1e7. For example, 45.1234567 is
                                                // stored as 451234567; values whose product falls
                                                // outside the int range are clamped by the cast.
                                                out.writeLong(new BigInteger(b.id, 16).longValue());
                                                out.writeByte(b.type);
                                                out.writeUTF(b.name);
                                                out.writeInt(b.version);
                                                out.writeInt(b.floors.length);
                                                for (Floor fl : b.floors)
                                                {
                                                    out.writeLong(new BigInteger(fl.getId(), 16).longValue());
                                                    out.writeByte(fl.getType());
                                                    out.writeByte(fl.getLevel());
                                                    out.writeUTF(fl.getName());
                                                    out.writeFloat((float)fl.getWidth());
                                                    out.writeFloat((float)fl.getHeight());
                                                    for (double c : fl.getCoordinates())
                                                        out.writeInt((int)(c * 1e7));
                                                }
                                                out.close();
                                            } catch(Exception e) {
                                                e.printStackTrace();
                                            }

                                            // The callback is called directly on the thread the
                                            // superclass answers on, not through runOnMainThread.
                                            callback.onBuildingReceived(b);
                                        }
                                        public void onError(final SelroLixError e)
                                        {
                                            callback.onError(e);
                                        }
                                    });
                                }});
                    }});
                }
                else
                {
                    // With no cached metadata, the superclass is asked with mapId as the caller
                    // gave it, not lower-cased.
                    CachingBuildingManager.super.requestBuildingByID(mapId, new BuildingCallback() {
                        public void onBuildingReceived(final Building b)
                        {
                            cachedBuildings.put(b.id, b);
                            // The same ".sb" layout as the version-mismatch branch above.
                            File f = new File(SelrolixSdk.dataDir + b.getId() + ".sb");
                            try {
                                DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
                                out.writeLong(new BigInteger(b.id, 16).longValue());
                                out.writeByte(b.type);
                                out.writeUTF(b.name);
                                out.writeInt(b.version);
                                out.writeInt(b.floors.length);
                                for (Floor fl : b.floors)
                                {
                                    out.writeLong(new BigInteger(fl.getId(), 16).longValue());
                                    out.writeByte(fl.getType());
                                    out.writeByte(fl.getLevel());
                                    out.writeUTF(fl.getName());
                                    out.writeFloat((float)fl.getWidth());
                                    out.writeFloat((float)fl.getHeight());
                                    for (double c : fl.getCoordinates())
                                        out.writeInt((int)(c * 1e7));
                                }
                                out.close();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                            // Like the branch above, this answers on the superclass's thread.
                            callback.onBuildingReceived(b);
                        }
                        public void onError(final SelroLixError e)
                        {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    @Override
    public final void requestCachedBuildings(final BuildingListCallback callback)
    {
        if (callback == null) return;

        SelroLix.ensureActivated(new RequestQueue.RequestCallback() {
            public void onResult(int key, Object obj)
            {
                if (obj == null)
                {
                    try {
                        // Lists every local building without a distance filter, because the
                        // location is null.
                        final ArrayList<Building> nearest = loadNearbyBuildings(null);
                        SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                            callback.onBuildingListReceived(nearest);
                        }});
                    } catch(Exception e) {
                        SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                            // Code 1 is reported if building the list throws.
                            callback.onError(new SelroLixError(1));
                        }});
                    }
                }
                else	// Connect error, return the error
                {
                    final Object error = obj;
                    SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                        callback.onError((SelroLixError)error);
                    }});
                }
            }
        });
    }

    @Override
    public final void requestFloorByID(final String floorId, final FloorCallback callback)
    {
        if (callback == null) return;

        SelroLix.ensureActivated(new RequestQueue.RequestCallback() {
            public void onResult(int key, Object obj)
            {
                if (obj != null)	// Connect error, don't send cached result
                {
                    final Object error = obj;
                    SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                        callback.onError((SelroLixError)error);
                    }});
                    return;
                }

                // Floors found in local map files are answered without any network request; other
                // ids go to the superclass.
                loadNearbyBuildings(null);
                String id = floorId.toLowerCase();
                final Floor floor = floorsById.get(id);
                if (floor != null) {
                    SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                        callback.onFloorReceived(floor);
                    }});
                    return;
                }
                CachingBuildingManager.super.requestFloorByID(floorId, callback);
            }
        });
    }

    @Override
    public final void requestNearestBuildings(final BuildingListCallback callback)
    {
        if (callback == null) return;

        SelroLix.ensureActivated(new RequestQueue.RequestCallback() {
            public void onResult(int key, Object obj)
            {
                if (obj != null)	// Connect error, don't send cached result
                {
                    final Object error = obj;
                    SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                        callback.onError((SelroLixError)error);
                    }});
                    return;
                }
                CachingBuildingManager.super.requestNearestBuildings(callback);
                // The flag is set only after an activation that succeeded, and
                // listCallback.onError reads it when choosing a fallback.
                usingNearest = true;
            }
        });
    }

    @Override
    public final void requestSaveOnCache(final Collection<String> mapIdList, final ProgressCallback callback)
    {
        if (callback == null || mapIdList == null) return;

        SelroLix.ensureActivated(new RequestQueue.RequestCallback() {
            public void onResult(int key, Object obj)
            {
                if (obj != null)	// Connect error, report it
                {
                    final Object error = obj;
                    SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                        callback.onError((SelroLixError)error);
                    }});
                    return;
                }
                SaveState state = new SaveState();
                state.progressCallback = callback;
                // Eight per id, e.g. 3 ids give 24; this is the total passed to each download.
                state.totalBytes  = mapIdList.size() << 3;
                state.bytesDone	  = 0;
                state.pendingIds  = mapIdList.iterator();
                state.pendingFloors = null;

                boolean started = false;
                // An empty id collection never starts the chain and completes at once below.
                if (state.pendingIds.hasNext())
                {
                    started = true;
                    // Only the first id is taken here; sendIdRequest takes the rest from
                    // pendingIds one by one.
                    String mapId = state.pendingIds.next().toLowerCase();
                    sendIdRequest(mapId, state);
                }
                if (!started) {	// All done
                    SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                        callback.onCompleted();
                    }});
                }
            }
        });
    }

    @Override
    public final void requestUserBuildings(final BuildingListCallback callback)
    {
        if (callback == null) return;

        SelroLix.ensureActivated(new RequestQueue.RequestCallback() {
            public void onResult(int key, Object obj)
            {
                if (obj != null)	// Connect error, don't send cached result
                {
                    final Object error = obj;
                    SelrolixSdk.runOnMainThread(new Runnable() { public void run() {
                        callback.onError((SelroLixError)error);
                    }});
                    return;
                }
                CachingBuildingManager.super.requestUserBuildings(callback);
                // With this flag false, a later list error falls back to every local building,
                // unfiltered.
                usingNearest = false;
            }
        });
    }
}
//! \endcond
