package com.selrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Mapper's jobs as an app runs them: acquisitions and test paths fed by sensor events, and their synchronisation. */
@RunWith(RobolectricTestRunner.class)
public class MapperJobsTest {
    static long ids = System.nanoTime() & 0xffffffffffffL; // the server stand-in keeps uploads across tests
    final String key = String.format("%016x", ids += 2), pathKey = String.format("%016x", ids + 1); // files: key + second
    SensorFeed feed;
    Mapper mapper;

    @Before
    public void setUp() throws Exception {
        feed = new SensorFeed(RuntimeEnvironment.getApplication());
        TestSdk.init();
        SelroLix.setAuthentication("demo", "secret");
        mapper = SelroLix.getMapper();
    }

    @After
    public void tearDown() {
        SelroLix.releaseAll();
    }

    /** Records a point acquisition of 3 s and saves it. */
    Mapper.MapData point() throws Exception {
        mapper.beginAcquisition(key, 12.5, 41.9);
        feed.start();
        feed.run(3000, SensorFeed.STILL);
        return mapper.endAcquisition();
    }

    /** Records a test path with a checkpoint and saves it. */
    Mapper.MapData path(String description) throws Exception {
        mapper.beginTestPath(pathKey, 12.5, 41.9);
        feed.start();
        feed.run(1000, SensorFeed.STILL);
        mapper.markCheckpoint(12.501, 41.901, (byte) 0);
        feed.run(1000, SensorFeed.STILL);
        mapper.markEndpoint(12.502, 41.902, (byte) 1);
        return mapper.endTestPath(description);
    }

    static final class Progress implements ProgressCallback {
        final CountDownLatch done = new CountDownLatch(1);
        final List<Integer> progress = new ArrayList<>();
        int completed;
        SelroLixError error;

        public void onCompleted() {
            completed++;
            done.countDown();
        }

        public void onError(SelroLixError e) {
            error = e;
            done.countDown();
        }

        public void onProgress(int i) {
            progress.add(i);
        }
    }

    static final class Received implements Mapper.ReceiveCallback, Mapper.DeleteCallback {
        final CountDownLatch done = new CountDownLatch(1);
        List<Mapper.MapData> maps;
        boolean deleted;
        SelroLixError error;

        public void onReceive(Collection<Mapper.MapData> received) {
            maps = new ArrayList<>(received);
            done.countDown();
        }

        public void onDeleted() {
            deleted = true;
            done.countDown();
        }

        public void onProgress(int progress) {
        }

        public void onError(SelroLixError e) {
            error = e;
            done.countDown();
        }
    }

    static Progress synchronize(Mapper mapper) throws InterruptedException {
        Progress sync = new Progress();
        mapper.requestSynchronize(sync);
        SensorFeed.await(sync.done);
        return sync;
    }

    @Test
    public void lineAcquisitionIsRecordedAndSaved() throws Exception {
        SelroLix.setConfigurationParameter(1130550431, "384"); // Mapper flags: beacons and location fixes
        mapper.beginAcquisition(key, 12.5, 41.9);
        feed.start();
        feed.run(1000, SensorFeed.STILL);
        mapper.startMoving();
        feed.run(2000, SensorFeed.STILL);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.95);
        fix.setLongitude(12.6);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        mapper.addPosition(12.6, 41.95, 30, true);
        mapper.addAttitude(0, 0, 1, 1);
        mapper.stopLineAcquisition();
        Mapper.MapData line = mapper.endAcquisition(12.7, 42.0);

        assertEquals(Mapper.MapData.LINE, line.getDataType());
        assertEquals(3, line.getPoints().length);
        assertEquals(1, mapper.getAcquisitionInfo().getGpsScanSamples());
        SelroLix.setConfigurationParameter(1130550431, "128");
        for (int i = 0; i < 100 && line.file == null; i++) {
            Thread.sleep(10);
        }
        assertTrue(line.isLocal() && line.file.getName().endsWith("_" + key + ".mapdata"));
        assertEquals(1, mapper.getCurrentUserDataCount());
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
    }

    @Test
    public void pointAcquisitionIsSaved() throws Exception {
        Mapper.MapData point = point();
        assertEquals(Mapper.MapData.POINT, point.getDataType());
        assertTrue(point.file.exists());
        assertEquals(1, mapper.getCurrentUserDataCount());
    }

    @Test
    public void cancelAcquisitionSavesNothing() throws Exception {
        mapper.beginAcquisition(key, 12.5, 41.9);
        feed.start();
        feed.run(3000, SensorFeed.STILL);
        mapper.cancelAcquisition();
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
        assertEquals(0, mapper.getCurrentUserDataCount());
    }

    @Test
    public void testPathIsSavedWithItsCheckpoints() throws Exception {
        Mapper.MapData path = path("lobby to lift");
        assertEquals(Mapper.MapData.PATH, path.getDataType());
        assertEquals("lobby to lift", ((Mapper.MapDataPath) path).getDescription());
        assertEquals(3, path.getPoints().length);
        assertEquals(1, path.getPoints()[2].getFloorOffset());
        assertEquals(1, mapper.getCurrentUserDataCount());
    }

    @Test
    public void cancelTestPathSavesNothing() throws Exception {
        mapper.beginTestPath(key, 12.5, 41.9);
        feed.start();
        feed.run(1000, SensorFeed.STILL);
        mapper.cancelTestPath();
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
        assertEquals(0, mapper.getCurrentUserDataCount());
    }

    @Test
    public void synchronizeUploadsLocalDataAndRemovesItsFiles() throws Exception {
        Mapper.MapData point = point();
        Mapper.MapData path = path("lobby to lift");
        Progress sync = synchronize(mapper);
        assertEquals(null, sync.error);
        assertEquals(1, sync.completed);
        assertEquals(4, sync.progress.size()); // two uploads, counted and string entries
        assertFalse(point.isLocal() || path.isLocal());
        assertNotNull(point.getId());
        assertNotNull(path.getId());
        assertEquals(0, mapper.getCurrentUserDataCount());
    }

    @Test
    public void receiveListsServerAndLocalData() throws Exception {
        Mapper.MapData uploaded = point();
        synchronize(mapper);
        point();
        Received received = new Received();
        mapper.requestReceive(key, received);
        SensorFeed.await(received.done);
        assertEquals(2, received.maps.size());
        Mapper.MapData server = received.maps.get(0), local = received.maps.get(1);
        assertEquals(uploaded.getId(), server.getId());
        assertFalse(server.isLocal());
        assertTrue(local.isLocal() && local.getDataType() == Mapper.MapData.POINT);
    }

    @Test
    public void deleteRemovesLocalFileOrServerData() throws Exception {
        Mapper.MapData local = point();
        Received deleted = new Received();
        mapper.requestDelete(local, deleted);
        SensorFeed.await(deleted.done);
        assertTrue(deleted.deleted && local.isDeleted());
        assertEquals(0, mapper.getCurrentUserDataCount());

        Mapper.MapData uploaded = point();
        synchronize(mapper);
        Received deletedOnServer = new Received();
        mapper.requestDelete(uploaded, deletedOnServer);
        SensorFeed.await(deletedOnServer.done);
        assertTrue(deletedOnServer.deleted && uploaded.isDeleted());
        Received listed = new Received();
        mapper.requestReceive(key, listed);
        SensorFeed.await(listed.done);
        assertEquals(0, listed.maps.size());
    }

    @Test
    public void finalizeSynchronizesThenFinalizes() throws Exception {
        Mapper.MapData point = point();
        Progress finalized = new Progress();
        mapper.requestFinalize(key, finalized);
        SensorFeed.await(finalized.done);
        assertEquals(null, finalized.error);
        assertEquals(1, finalized.completed);
        assertFalse(point.isLocal());
        assertFalse(mapper.finalizing);
    }
}
