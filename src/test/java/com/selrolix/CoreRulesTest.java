package com.selrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the facade's jobs rest on: SelrolixSdk's states, RequestQueue's requests and errors, option parsing. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @After
    public void release() {
        SelroLix.setConnectionListener(null);
        if (SelroLix.isInitialized()) {
            SelroLix.releaseAll();
        }
    }

    private static void nested(int from, int to) {
        SelrolixSdk.state = from;
        try {
            SelrolixSdk.changeState(to);
            fail("state " + from + " entered " + to);
        } catch (NestedActionException expected) {
        }
    }

    @Test
    public void stateTransitions() throws Exception {
        TestSdk.init();
        // indoor (1) and outdoor (2) localization run alone or together and leave in any order
        SelrolixSdk.changeState(SelrolixSdk.Mode.INDOOR);
        assertEquals(SelrolixSdk.State.INDOOR_LOCALIZING, SelrolixSdk.state);
        SelrolixSdk.changeState(SelrolixSdk.Mode.OUTDOOR);
        assertEquals(SelrolixSdk.State.BOTH_LOCALIZING, SelrolixSdk.state);
        SelrolixSdk.releaseState(SelrolixSdk.Mode.INDOOR);
        assertEquals(SelrolixSdk.State.OUTDOOR_LOCALIZING, SelrolixSdk.state);
        SelrolixSdk.changeState(SelrolixSdk.Mode.INDOOR);
        SelrolixSdk.releaseState(SelrolixSdk.Mode.OUTDOOR);
        assertEquals(SelrolixSdk.State.INDOOR_LOCALIZING, SelrolixSdk.state);
        SelrolixSdk.releaseState(SelrolixSdk.Mode.INDOOR);
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
        nested(SelrolixSdk.State.INDOOR_LOCALIZING, SelrolixSdk.Mode.INDOOR);
        nested(SelrolixSdk.State.OUTDOOR_LOCALIZING, SelrolixSdk.Mode.OUTDOOR);
        for (int busy : new int[] {SelrolixSdk.State.CALIBRATING, SelrolixSdk.State.MAPPING, SelrolixSdk.State.TESTING}) {
            nested(busy, SelrolixSdk.Mode.INDOOR);
        }
        // calibration, mapping and testing are entered only from IDLE and ended only from themselves
        SelrolixSdk.state = SelrolixSdk.State.INDOOR_LOCALIZING;
        try {
            SelrolixSdk.enterState(SelrolixSdk.State.MAPPING);
            fail();
        } catch (NestedActionException expected) {
        }
        SelrolixSdk.state = SelrolixSdk.State.IDLE;
        SelrolixSdk.enterState(SelrolixSdk.State.MAPPING);
        try {
            SelrolixSdk.leaveTesting(SelrolixSdk.State.IDLE);
            fail();
        } catch (AcquisitionNotBeganException expected) {
        }
        try {
            SelrolixSdk.leaveCalibration(SelrolixSdk.State.IDLE);
            fail();
        } catch (CalibrationNotStartedException expected) {
        }
        SelrolixSdk.leaveAcquisition(SelrolixSdk.State.TESTING);
        SelrolixSdk.leaveTesting(SelrolixSdk.State.IDLE);
        assertEquals(SelrolixSdk.State.IDLE, SelrolixSdk.state);
        try {
            SelrolixSdk.leaveAcquisition(SelrolixSdk.State.MAPPING);
            fail();
        } catch (AcquisitionNotBeganException expected) {
        }
    }

    @Test
    public void connectionEventsAreCountedAndRepeatsDropped() {
        final List<ConnectionEvent> seen = new ArrayList<>();
        SelroLix.setConnectionListener(new ConnectionListener() {
            @Override
            public void onConnectionEvent(ConnectionEvent event) {
                seen.add(event);
            }
        });
        SelrolixSdk.dispatchConnectionEvent(ConnectionEvent.LOST); // resets the count
        seen.clear();
        ConnectionEvent[] events = {ConnectionEvent.ESTABLISHED, ConnectionEvent.ESTABLISHED,
                ConnectionEvent.DOWNLOAD_BEGIN, ConnectionEvent.DOWNLOAD_BEGIN, ConnectionEvent.DOWNLOAD_END,
                ConnectionEvent.CLOSED, ConnectionEvent.CLOSED, ConnectionEvent.ESTABLISHED, ConnectionEvent.LOST,
                ConnectionEvent.ESTABLISHED, ConnectionEvent.OFFLINE, ConnectionEvent.OFFLINE};
        for (ConnectionEvent event : events) {
            SelrolixSdk.dispatchConnectionEvent(event);
        }
        assertEquals("[ESTABLISHED, DOWNLOAD_BEGIN, DOWNLOAD_END, CLOSED, ESTABLISHED, LOST, ESTABLISHED, OFFLINE]",
                seen.toString());
    }

    private static int[] run(boolean connect) throws InterruptedException {
        final int[] result = {-1, -1, -1};
        final CountDownLatch done = new CountDownLatch(1);
        SelrolixSdk.session.enqueue(connect, new RequestQueue.RequestCallback() {
            @Override
            public void onResult(int code, Object data) {
                result[0] = code;
                try {
                    // two requests in a row on the session's connection: the id names the reply to come
                    for (int i = 1; i <= 2; i++) {
                        DataOutputStream out = SelrolixSdk.session.connection.getOutput();
                        int id = SelrolixSdk.session.getRequestId();
                        out.writeByte(0x8F);
                        out.writeInt(SelrolixSdk.session.getRequestId());
                        SelrolixSdk.checkKey(SelrolixSdk.session.sendRequest(0x8F, id));
                        DataInputStream in = SelrolixSdk.session.connection.getInput();
                        assertEquals(ServerConnection.deviceId, SelrolixSdk.toHex16(in.readLong()));
                        result[i] = SelrolixSdk.session.getRequestId() - id;
                    }
                } catch (Exception ignored) {
                }
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result;
    }

    private static List<Thread> connectors() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("connector")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void requestQueueConnectsFramesRequestsAndMapsErrors() throws Exception {
        TestSdk.init();
        assertEquals(SelroLixError.CONNECTION_ERROR, run(false)[0]); // no connection, none asked for
        assertEquals("[85, 1, 1]", Arrays.toString(run(true)));
        assertTrue(SelrolixSdk.session.isConnected());
        SelrolixSdk.session.disconnect();
        assertFalse(SelrolixSdk.session.isConnected());
        SelrolixSdk.port = 1; // nothing listens there
        List<Thread> connectors = connectors();
        assertEquals(SelroLixError.CONNECTION_ERROR, run(true)[0]);
        for (int i = 0; i < 500 && !connectors.containsAll(connectors()); i++) {
            Thread.sleep(10);
        }
        assertTrue(connectors.containsAll(connectors())); // the failed connection's thread ended too
        SelroLixError error = SelrolixSdk.session.getError(SelroLixError.CONNECTION_ERROR);
        assertEquals("The Selrolix server is not reachable", error.getMessage());
        assertEquals(SelroLixError.ACTIVATION_REQUIRED, SelrolixSdk.session.getError(18).getCode());
    }

    @Test
    public void optionParsing() throws Exception {
        TestSdk.init();
        // handshake options: "name:v1:v2" entries split by ';', found only at an entry's start
        assertEquals("[30]", Arrays.toString(SelrolixSdk.parseValues("usage:ff;idle:30", "idle:")));
        assertNull(SelrolixSdk.parseValues("noidle:30", "idle:"));
        ChunkTracker tracker = ChunkTracker.getInstance();
        try {
            tracker.parseConfig("usage:1;tracking-on:0:5:w:-20%:0:0:shop|room:60:250:10:indoor:outdoor");
            assertTrue(tracker.trackingEnabled);
            assertEquals("w", tracker.uploadMode);
            assertEquals(5, tracker.uploadIntervalMinutes);
            assertTrue(tracker.usePercentLimit && tracker.evictOnFull);
            assertEquals(20, tracker.storageLimit);
            assertEquals(new HashSet<>(Arrays.asList("shop", "room")), tracker.allowedCategories);
            assertEquals(new HashSet<>(Arrays.asList("indoor", "outdoor")), tracker.allowedSources);
            tracker.parseConfig("tracking-on:0:5:a:10240");
            assertFalse(tracker.trackingEnabled);
            tracker.parseConfig("tracking-on:0:x:a:10240:0:0::60:250:10");
            assertFalse(tracker.trackingEnabled);
        } finally {
            tracker.parseConfig(CoreJobsTest.TRACKING); // the defaults, then off
            tracker.parseConfig("");
        }
        // configuration values: a bad number is handled locally, a negative one ignored; flags wait for mapping's end
        SelroLix.setConfigurationParameter(1921115515, "2");
        SelroLix.setConfigurationParameter(1921115515, "-1");
        SelroLix.setConfigurationParameter(1921115515, "two");
        assertEquals(2, IndoorLocalizer.mode);
        SelroLix.setConfigurationParameter(1921115515, null);
        int flags = Mapper.featureFlags;
        SelrolixSdk.state = SelrolixSdk.State.MAPPING;
        SelroLix.setConfigurationParameter(1130550431, "1");
        SelrolixSdk.state = SelrolixSdk.State.IDLE;
        assertEquals(flags, Mapper.featureFlags);
        assertFalse(SelrolixSdk.session.isConnected());
    }
}
