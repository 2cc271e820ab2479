package com.selrolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the Mapper's jobs rest on: the .mapdata layout, its state transitions and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class MapperRulesTest {
    MapperJobsTest jobs = new MapperJobsTest();
    Mapper mapper;

    @Before
    public void setUp() throws Exception {
        jobs.setUp();
        mapper = jobs.mapper;
    }

    @After
    public void tearDown() {
        SelroLix.releaseAll();
    }

    @Test
    public void mapdataFileHoldsHeaderPointsAndRecords() throws Exception {
        File picture = new File(SelrolixSdk.dataDir, "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {1, 2, 3, 4, 5});
        }
        mapper.beginAcquisition(jobs.key, 12.5, 41.9);
        jobs.feed.start();
        jobs.feed.run(1000, SensorFeed.STILL);
        mapper.startMoving();
        jobs.feed.run(2000, SensorFeed.STILL);
        mapper.addPosition(12.6, 41.95, 30, true);
        mapper.addAttitude(0, 0, 1, 1);
        mapper.addPicture(picture);
        Mapper.MapData line = mapper.endAcquisition(12.7, 42.0);
        for (int i = 0; i < 100 && line.file == null; i++) {
            Thread.sleep(10);
        }

        DataInputStream in = new DataInputStream(new FileInputStream(line.file));
        assertEquals("GiPS@Mapper", in.readUTF());
        assertEquals(2, in.readShort());
        assertEquals("demo", in.readUTF());
        assertEquals(Mapper.MapData.LINE, in.readByte());
        assertEquals(3, in.readShort());
        int[][] points = {{125000000, 419000000}, {126000000, 419500000}, {127000000, 420000000}};
        for (int[] point : points) {
            assertArrayEquals(point, new int[] {in.readInt(), in.readInt()});
            in.readInt();
            assertEquals(0, in.readByte());
        }
        int start = in.readInt(), elapsed = in.readInt();
        assertTrue(start > 900 && elapsed > start + 1900);
        in.readInt();
        byte[] blob = new byte[in.readInt()];
        in.readFully(blob);
        assertEquals(-1, in.read());
        in.close();

        // the records: u8 type, i32 time, then a body fixed by the type
        DataInputStream records = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(blob)));
        int[] counts = new int[22];
        for (int type; (type = records.read()) >= 0; counts[type]++) {
            int time = records.readInt();
            assertTrue(time >= 0 && time <= elapsed);
            if (type <= 2) {
                records.skipBytes(12);
            } else if (type == 20) {
                assertArrayEquals(new int[] {419500000, 126000000}, new int[] {records.readInt(), records.readInt()});
                assertEquals(30f, records.readFloat(), 0);
            } else if (type == 17) {
                assertArrayEquals(new float[] {0, 0, 1, 1}, new float[] {records.readFloat(), records.readFloat(),
                        records.readFloat(), records.readFloat()}, 0);
            } else if (type == 21) {
                byte[] embedded = new byte[records.readInt()];
                records.readFully(embedded);
                assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, embedded);
            } else {
                fail("record type " + type);
            }
        }
        assertTrue(counts[0] > 100 && counts[0] == counts[1] && counts[1] == counts[2]);
        assertArrayEquals(new int[] {1, 1, 1}, new int[] {counts[20], counts[17], counts[21]});
        assertFalse(picture.exists());
    }

    @Test
    public void acquisitionStatesFollowTheJobs() throws Exception {
        SelroLix.setAuthentication("", "");
        try {
            mapper.beginAcquisition(jobs.key, 12.5, 41.9);
            fail("not authenticated");
        } catch (RuntimeException expected) {
        }
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
        SelroLix.setAuthentication("demo", "secret");
        mapper.beginAcquisition(jobs.key, 12.5, 41.9);
        assertEquals(SelrolixSdk.State.MAPPING, SelrolixSdk.state);
        try {
            mapper.beginTestPath(jobs.key, 12.5, 41.9);
            fail("nested");
        } catch (NestedActionException expected) {
        }
        try {
            mapper.markCheckpoint(12.5, 41.9, (byte) 0);
            fail("no test path");
        } catch (AcquisitionNotBeganException expected) {
        }
        jobs.feed.start();
        jobs.feed.run(1000, SensorFeed.STILL);
        try {
            mapper.endAcquisition();
            fail("shorter than 2 s");
        } catch (UnexpectedException expected) {
        }
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
        try {
            mapper.stopLineAcquisition();
            fail("no acquisition");
        } catch (AcquisitionNotBeganException expected) {
        }

        mapper.beginTestPath(jobs.key, 12.5, 41.9);
        assertEquals(SelrolixSdk.State.TESTING, SelrolixSdk.state);
        try {
            mapper.endTestPath("no endpoint");
            fail("endpoint not marked");
        } catch (UnexpectedException expected) {
        }
        mapper.cancelTestPath();
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
    }

    @Test
    public void serverRefusalsReachTheCallbacks() throws Exception {
        Mapper.MapData point = jobs.point();
        MapperJobsTest.synchronize(mapper);
        MapperJobsTest.Received listed = new MapperJobsTest.Received();
        mapper.requestReceive(jobs.key, listed);
        SensorFeed.await(listed.done);
        MapperJobsTest.Received deleted = new MapperJobsTest.Received();
        mapper.requestDelete(listed.maps.get(0), deleted);
        SensorFeed.await(deleted.done);
        assertTrue(deleted.deleted);

        MapperJobsTest.Received gone = new MapperJobsTest.Received();
        mapper.requestDelete(point, gone);
        SensorFeed.await(gone.done);
        assertEquals(SelroLixError.MAP_LINES_NOT_FOUND, gone.error.getCode());
        assertFalse(point.isDeleted());

        MapperJobsTest.Progress finalized = new MapperJobsTest.Progress();
        mapper.requestFinalize(jobs.pathKey, finalized);
        SensorFeed.await(finalized.done);
        assertEquals(SelroLixError.NOT_READY, finalized.error.getCode());
    }

    @Test
    public void uploadedPathKeepsItsDescription() throws Exception {
        jobs.path("hall \u2192 caf\u00e9");
        assertEquals(null, MapperJobsTest.synchronize(mapper).error);
        MapperJobsTest.Received listed = new MapperJobsTest.Received();
        mapper.requestReceive(jobs.pathKey, listed);
        SensorFeed.await(listed.done);
        assertEquals("hall \u2192 caf\u00e9", ((Mapper.MapDataPath) listed.maps.get(0)).getDescription());
        assertEquals(3, listed.maps.get(0).getPoints().length);
    }

    @Test
    public void countedEntriesOfAnAcquisitionAreUploadedOnce() throws Exception {
        mapper.beginAcquisition(jobs.key, 12.5, 41.9);
        mapper.logCounted("floor", "2", 3);
        mapper.logCounted("floor", "3", 1);
        mapper.cancelAcquisition();
        mapper.logCounted("late", "1", 1);
        assertEquals(1, mapper.countedEntries.size());
        MapperJobsTest.Progress sync = MapperJobsTest.synchronize(mapper);
        assertEquals(1, sync.completed);
        assertTrue(mapper.countedEntries.isEmpty());
    }

    @Test
    public void synchronizeUploadsTheCachedEntries() throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(SelrolixSdk.dataDir + "gipsmap_.rfdata"))) {
            out.writeInt(1); // counted entries
            out.writeUTF("floor");
            out.writeUTF("2");
            out.writeInt(3);
            out.writeInt(0); // string entries
        }
        assertEquals(1, MapperJobsTest.synchronize(mapper).completed);
        Thread.sleep(100); // a persist thread still running would add the entry after the upload
        assertTrue(mapper.countedEntries.isEmpty());
    }

    @Test
    public void aTooShortLineStopsTheSensorsWhenEnded() throws Exception {
        mapper.beginAcquisition(jobs.key, 12.5, 41.9);
        jobs.feed.start();
        jobs.feed.run(1000, SensorFeed.STILL);
        try {
            mapper.endAcquisition(12.7, 42.0);
            fail("shorter than 2 s");
        } catch (UnexpectedException expected) {
        }
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
        assertTrue(SelrolixSdk.sensorLogger.listeners.isEmpty());
    }

    @Test
    public void aFailedSaveIsReportedAndLeavesNoFile() throws Exception {
        File picture = new File(SelrolixSdk.dataDir, "shot.jpg");
        new FileOutputStream(picture).close();
        new File(SelrolixSdk.dataDir, "mapdata.tmp/busy").mkdirs(); // the compression's temporary file cannot be made
        mapper.beginAcquisition(jobs.key, 12.5, 41.9);
        jobs.feed.start();
        jobs.feed.run(3000, SensorFeed.STILL);
        mapper.addPicture(picture);
        try {
            mapper.endAcquisition();
            fail("not saved");
        } catch (IOException expected) {
        }
        assertEquals(0, mapper.getCurrentUserDataCount());

        mapper.beginAcquisition(jobs.key, 12.5, 41.9);
        jobs.feed.start();
        jobs.feed.run(3000, SensorFeed.STILL);
        mapper.addPicture(picture);
        Mapper.MapData line = mapper.endAcquisition(12.7, 42.0); // saved in the background
        for (int i = 0; i < 100 && !line.isDeleted(); i++) {
            Thread.sleep(10);
        }
        assertTrue(line.isDeleted());
        assertEquals(0, mapper.getCurrentUserDataCount());
    }
}
