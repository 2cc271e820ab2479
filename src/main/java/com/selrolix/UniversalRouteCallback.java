/*
 * Runs a route search that may span two buildings once the routing tiles for its start and end
 * points are ready. For each non-null building id, it checks that building's floor index, resolves
 * the floor id and registers the building's cached map with the native core. It then records a
 * tracking entry and a usage event and runs the native universal search under the core lock. Every
 * outcome of onCompleted is posted to the main thread. A null building id leaves that end without
 * a floor id or a registered map.
 */
package com.selrolix;

final class UniversalRouteCallback implements ProgressCallback {

    private RouteFinder routeFinder;
    final RoutingsManager.RouteCallback callback;
    private String buildingId;
    private int floorIndex;
    /**
     * buildingId2 and floorIndex2 describe the end point. Either building id may be null, as
     * RouteFinder's double overload allows.
     */
    private String buildingId2;
    private int floorIndex2;
    private double startX;
    private double startY;
    private double endX;
    private double endY;
    private byte[] options;

    /*default*/ UniversalRouteCallback(RouteFinder routeFinder, RoutingsManager.RouteCallback callback, String buildingId, int floorIndex, String buildingId2, int floorIndex2, double startX, double startY, double endX, double endY, byte[] options) {
        this.routeFinder = routeFinder;
        this.callback = callback;
        this.buildingId = buildingId;
        this.floorIndex = floorIndex;
        this.buildingId2 = buildingId2;
        this.floorIndex2 = floorIndex2;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.options = options;
    }

    @Override
    public final void onProgress(int progress) {
    }

    @Override
    public final void onCompleted() {
        String floorId = null;
        String floorId2 = null;

        Runnable runnable;
        if (buildingId != null) {
            Building building = CachingBuildingManager.buildingsById.get(buildingId);
            // A start floor index outside [0, floor count) ends the search before any map is
            // added. For example, floorIndex 5 in a 5-floor building fails.
            if (floorIndex >= building.getFloors().length || floorIndex < 0) {
                runnable = new Runnable() {
                    @Override
                    public final void run() {
                        callback.onError(new SelroLixError(SelroLixError.ROUTING_FAILURE));
                    }
                };

                SelrolixSdk.runOnMainThread(runnable);
                return;
            }

            Floor floor = building.getFloors()[floorIndex];
            floorId = floor.getId();
            String cachePath = CachingBuildingManager.getCacheFilePath(buildingId);
            // Registers the start building's cached map. The end building's map, if there is one,
            // is added the same way below.
            SelroLixCore.jniAddMapForUniversalRouting(cachePath, buildingId);
        }

        if (buildingId2 != null) {
            Building building2 = CachingBuildingManager.buildingsById.get(buildingId2);
            // The end floor is checked only after the start map has been registered, so a failure
            // here returns with that one map already added.
            if (floorIndex2 >= building2.getFloors().length || floorIndex2 < 0) {
                runnable = new Runnable() {
                    @Override
                    public final void run() {
                        callback.onError(new SelroLixError(SelroLixError.ROUTING_FAILURE));
                    }
                };

                SelrolixSdk.runOnMainThread(runnable);
                return;
            }

            Floor floor2 = building2.getFloors()[floorIndex2];
            floorId2 = floor2.getId();
            String cachePath2 = CachingBuildingManager.getCacheFilePath(buildingId2);
            SelroLixCore.jniAddMapForUniversalRouting(cachePath2, buildingId2);
        }

        // The description joins the end floor id, or an empty string without an end building, with
        // the end coordinates at seven decimals. For example, floor id f1 with end point 2.5, 1
        // gives gips\route\f1;2.5000000;1.0000000. The decimal separator follows the default
        // locale.
        final String desc = String.format("gips\\route\\%s;%.7f;%.7f", new Object[]{floorId2 == null ? "" : floorId2, endX, endY});
        // Tracking uses the start point and start floor, with the end packed into the description.
        ChunkTracker.getInstance().track(startX, startY, buildingId, floorId, desc);
        UsageLogger.getInstance().logEvent((byte)7);
        final RouteResultBuilder routeResultBuilder = new RouteResultBuilder();

        try {
            synchronized (SelroLix.coreListener) {
                // Both building ids may be null here. The floor indexes are passed as received,
                // even for a null building.
                SelroLixCore.jniFindUniversalRoute(routeResultBuilder, buildingId, floorIndex, startX, startY, buildingId2, floorIndex2, endX, endY, options);
            }

            // This uses the same found test as the single-building path. When both lists are
            // empty, the result is reported as a routing failure rather than a separate no-route
            // case.
            if (!routeResultBuilder.result.availableRoutes.isEmpty() || !routeResultBuilder.result.invalidPointsIds.isEmpty()) {
                SelrolixSdk.runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onRouteFound(routeResultBuilder.result);
                    }
                });
                return;
            }

            runnable = new Runnable() {
                @Override
                public final void run() {
                    callback.onError(new SelroLixError(SelroLixError.ROUTING_FAILURE));
                }
            };
        } catch (Exception e) {
            // Any exception in the search becomes a routing failure after its stack trace is
            // printed.
            e.printStackTrace();
            runnable = new Runnable() {
                @Override
                public final void run() {
                    callback.onError(new SelroLixError(SelroLixError.ROUTING_FAILURE));
                }
            };
        }

        SelrolixSdk.runOnMainThread(runnable);
    }

    @Override
    public final void onError(SelroLixError error) {
        // Tile-request errors are passed to the caller directly, not through runOnMainThread.
        callback.onError(error);
    }

}
