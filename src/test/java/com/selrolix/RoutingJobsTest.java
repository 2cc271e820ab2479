package com.selrolix;

import static com.selrolix.MapsJobsTest.HQ;
import static com.selrolix.MapsJobsTest.LIBRARY;
import static com.selrolix.MapsJobsTest.saveMaps;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrolix.MapsJobsTest.Got;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Indoor and universal routing against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RoutingJobsTest {
    final RouteFinder finder = new RouteFinder();

    @Before
    public void setUp() throws Exception {
        TestSdk.init();
    }

    @After
    public void tearDown() {
        SelroLix.releaseAll();
    }

    static float[] node(Route.Node node) {
        return new float[] {node.getFloorLevel(), node.getX(), node.getY()};
    }

    /** A route callback that also notes through which classes the result came. */
    static RoutingsManager.RouteCallback via(final Got got, final List<String> classes) {
        return new RoutingsManager.RouteCallback() {
            public void onError(SelroLixError error) {
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    classes.add(frame.getClassName());
                }
                got.onError(error);
            }

            public void onRouteFound(RoutingResult result) {
                got.onRouteFound(result);
            }
        };
    }

    @Test
    public void routesAreRefusedWithoutActivation() throws Exception {
        saveMaps(HQ);
        new File(SelrolixSdk.dataDir + "Map_" + HQ + ".gips").setLastModified(System.currentTimeMillis() - 60000);
        Got got = new Got();
        List<String> classes = new ArrayList<>();
        SelroLix.getRoutingsManager().findRoute(HQ.toUpperCase(), 0, 100f, 100f, 1, 900f, 700f, null, via(got, classes));
        assertEquals(SelroLixError.ACTIVATION_REQUIRED, got.error());
        assertTrue("the fresh map is used, whatever the id's case", classes.contains(RouteRequestErrorRunnable.class.getName()));

        got = new Got();
        SelroLix.getRoutingsManager().findRoute(LIBRARY, 0, 100f, 100f, 0, 200f, 200f, null, got);
        assertEquals("a missing map is asked for first", SelroLixError.ACTIVATION_REQUIRED, got.error());
        got = new Got();
        SelroLix.getRoutingsManager().findRoute(HQ, 1, 45.4608, 9.1905, null, 0, 45.4610, 9.1944, null, got);
        assertEquals(SelroLixError.ACTIVATION_REQUIRED, got.error());
    }

    // behind the check: jniFindRoute on the saved map, through the stairs point (500,400) between the floors
    @Test
    public void indoorRouteBetweenFloors() throws Exception {
        saveMaps(HQ);
        Got got = new Got();
        new RouteRequestCallback(finder, got, HQ, 0, 100f, 100f, 1, 900f, 700f, null).onResult(85, null);
        RoutingResult result = (RoutingResult) got.await();
        assertEquals(1, result.getAvailableRoutes().size());
        assertTrue(result.getInvalidPointsIDs().isEmpty());
        Route route = result.getAvailableRoutes().iterator().next();
        assertEquals(4, route.getNodeCount());
        assertArrayEquals(new float[] {0, 100, 100}, node(route.getNode(0)), 0);
        assertArrayEquals(new float[] {0, 500, 400}, node(route.getNode(1)), 0);
        assertArrayEquals(new float[] {1, 500, 400}, node(route.getNode(2)), 0);
        assertArrayEquals(new float[] {1, 900, 700}, node(route.getNode(3)), 0);
        double[] end = CachingBuildingManager.buildingsById.get(HQ).getFloors()[1].getGeodeticCoordinates(900, 700);
        assertEquals(end[0], route.getNode(3).getLatitude(), 1e-6);
        assertEquals(end[1], route.getNode(3).getLongitude(), 1e-6);
        assertTrue(route.getCost() > 4);
    }

    @Test
    public void indoorRouteFailures() throws Exception {
        saveMaps(HQ);
        Got got = new Got();
        new RouteRequestCallback(finder, got, HQ, 0, 100f, 100f, 2, 900f, 700f, null).onResult(85, null);
        assertEquals("no such floor", SelroLixError.ROUTING_FAILURE, got.error());
        got = new Got();
        new RouteRequestCallback(finder, got, LIBRARY, 0, 100f, 100f, 0, 200f, 200f, null).onResult(85, null);
        assertEquals("no map of the building", SelroLixError.ROUTING_FAILURE, got.error());
        got = new Got();
        new RouteRequestCallback(finder, got, HQ, 0, 100f, 100f, 1, 1900f, 700f, null).onResult(85, null);
        RoutingResult result = (RoutingResult) got.await();
        assertTrue(result.getAvailableRoutes().isEmpty());
        assertEquals(Collections.singletonList(1), new ArrayList<>(result.getInvalidPointsIDs()));
        got = new Got();
        new RouteRequestCallback(finder, got, HQ, 0, 100f, 100f, 1, 900f, 700f, null).onResult(1, new SelroLixError(SelroLixError.ACTIVATION_REQUIRED));
        assertEquals(SelroLixError.ACTIVATION_REQUIRED, got.error());
    }

    // behind the check: the tiles of both ends (0xAC/0xAB), then both maps and jniFindUniversalRoute
    @Test
    public void universalRouteBetweenBuildings() throws Exception {
        saveMaps(HQ, LIBRARY);
        double[] a = CachingBuildingManager.buildingsById.get(HQ).getFloors()[1].getGeodeticCoordinates(600, 300);
        double[] b = CachingBuildingManager.buildingsById.get(LIBRARY).getFloors()[0].getGeodeticCoordinates(100, 100);
        Got got = new Got();
        new PairRouteRequestCallback(finder, got, HQ, 1, a[0], a[1], LIBRARY, 0, b[0], b[1], null).onResult(85, null);
        RoutingResult result = (RoutingResult) got.await();
        assertTrue(result.getInvalidPointsIDs().isEmpty());
        Route route = result.getAvailableRoutes().iterator().next();
        assertArrayEquals(new float[] {1, 600, 300}, node(route.getNode(0)), 0.01f);
        assertArrayEquals(new float[] {0, 500, 400}, node(route.getNode(2)), 0);
        assertArrayEquals(new float[] {0, 300, 200}, node(route.getNode(3)), 0);
        Route.Node end = route.getNode(route.getNodeCount() - 1);
        assertEquals(b[0], end.getLatitude(), 1e-6);
        assertEquals(b[1], end.getLongitude(), 1e-6);
        assertTrue(new File(SelrolixSdk.dataDir).list((dir, name) -> name.endsWith(".tile")).length > 0);
    }

    // the builder hands each tile the core asks for to TileDownloader and completes once all are in, failed ones too
    @Test
    public void tilesAreFetchedOnceAndCompletedTogether() throws Exception {
        final Got got = new Got();
        got.mainThreadOnly = false;
        RouteResultBuilder builder = new RouteResultBuilder(got);
        builder.onTileRequest(17, 68882, 46911);
        builder.onTileRequest(5, 16, 11);
        assertEquals("completed", got.await());
        File tile = new File(SelrolixSdk.dataDir + "17-68882x46911.tile");
        assertTrue(tile.isFile());
        assertEquals(Collections.singletonList("completed"), got.values);
        assertTrue(!new File(SelrolixSdk.dataDir + "5-16x11.tile").exists());

        tile.setLastModified(1000000);
        Got again = new Got();
        again.mainThreadOnly = false;
        new RouteResultBuilder(again).onTileRequest(17, 68882, 46911);
        assertEquals("completed", again.await());
        assertEquals("same version: the local tile is kept", 1000000, tile.lastModified());
    }

    @Test
    public void tilesThatAllFailAreReported() throws Exception {
        Got got = new Got();
        got.mainThreadOnly = false;
        new RouteResultBuilder(got).onTileRequest(5, 16, 11);
        assertEquals(SelroLixError.CONNECTION_ERROR, got.error());
    }

    @Test
    public void resultIsBuiltFromTheCoresCallbacks() {
        RouteResultBuilder builder = new RouteResultBuilder();
        builder.addRoute(0, 12.5f);
        builder.addRouteNode(0, 1f, 1, 2, 45.1, 9.1);
        builder.addRoute(1, 30f);
        builder.addRouteNode(7, 2f, 3, 4, 45.2, 9.2);
        builder.addRouteNode(8, -1f, 5, 6, 45.3, 9.3);
        builder.addInvalidPoint(1);
        List<Route> routes = builder.result.availableRoutes;
        assertEquals(Arrays.asList(12.5f, 30f), Arrays.asList(routes.get(0).getCost(), routes.get(1).getCost()));
        assertEquals(1, routes.get(0).getNodeCount());
        Route.Node last = routes.get(1).getNode(1);
        assertEquals(8, last.getId());
        assertEquals(-1, last.getFloorLevel());
        assertEquals(45.3, last.getLatitude(), 0);
        assertEquals(Collections.singletonList(1), new ArrayList<>(builder.result.getInvalidPointsIDs()));
    }
}
