/*
 * Finishes a single-building route search after activation, for the case where the building cache
 * was already fresh. It loads nearby buildings, checks both floor indexes against the cached
 * building, and runs the native route search under the core lock. It then posts one outcome
 * runnable to the main thread. These are the same steps the stale-cache branch of RouteFinder's
 * float overload takes, so the two paths report the same outcomes.
 */
package com.selrolix;

final class RouteRequestCallback implements RequestQueue.RequestCallback {

    private RouteFinder routeFinder;
    /**
     * Package-visible so that RouteRequestErrorRunnable can reach the caller's callback.
     */
    final RoutingsManager.RouteCallback callback;
    /**
     * RouteFinder lowercases this id before storing it here, so it matches the keys used for the
     * cache lookup.
     */
    private String buildingId;
    private int floorIndex;
    private float startX;
    private float startY;
    private int endFloorIndex;
    private float endX;
    private float endY;
    private byte[] options;

    /*default*/ RouteRequestCallback(RouteFinder routeFinder, RoutingsManager.RouteCallback callback, String buildingId, int floorIndex, float startX, float startY, int endFloorIndex, float endX, float endY, byte[] options) {
        this.routeFinder = routeFinder;
        this.callback = callback;
        this.buildingId = buildingId;
        this.floorIndex = floorIndex;
        this.startX = startX;
        this.startY = startY;
        this.endFloorIndex = endFloorIndex;
        this.endX = endX;
        this.endY = endY;
        this.options = options;
    }

    @Override
    public final void onResult(int code, Object errorObject) {
        if (errorObject == null) {
            // Runs before the buildingsById lookup below, which on this path happens without any
            // cache refresh.
            CachingBuildingManager.loadNearbyBuildings(null);
            Building building = CachingBuildingManager.buildingsById.get(buildingId);

            // Both indexes must be in [0, floor count). For example, endFloorIndex 4 in a 4-floor
            // building posts InvalidFloorRunnable, as does a building missing from the map.
            if (building != null && (floorIndex < building.getFloors().length && floorIndex >= 0 && endFloorIndex >= 0 && endFloorIndex < building.getFloors().length)) {
                SelrolixSdk.reportPosition(building, floorIndex, endFloorIndex, endX, endY, "route");
                UsageLogger.getInstance().logEvent((byte)6);
                String id = building.getId();

                try {
                    String cachePath = CachingBuildingManager.getCacheFilePath(id);
                    RouteResultBuilder routeResultBuilder = new RouteResultBuilder();

                    // The lock is held only around the native call, so posting the result does not
                    // wait on sensor writes.
                    synchronized (SelroLix.coreListener) {
                        SelroLixCore.jniFindRoute(routeResultBuilder, cachePath, floorIndex, startX, startY, endFloorIndex, endX, endY, options);
                    }

                    // A search is reported as no route only when both the route list and the
                    // invalid point list are empty.
                    if (routeResultBuilder.result.availableRoutes.isEmpty() && routeResultBuilder.result.invalidPointsIds.isEmpty()) {
                        SelrolixSdk.runOnMainThread(new NoRouteRunnable(routeFinder, callback));
                    } else {
                        SelrolixSdk.runOnMainThread(new RouteFoundRunnable(routeFinder, callback, routeResultBuilder));
                    }
                    return;
                } catch (Exception e) {
                    // Exceptions from the cache path lookup or the native search are reported as a
                    // routing failure without the exception detail.
                    SelrolixSdk.runOnMainThread(new RouteFailedRunnable(routeFinder, callback));
                }
            } else {
                SelrolixSdk.runOnMainThread(new InvalidFloorRunnable(routeFinder, callback));
            }
        } else {
            // Activation failed. The error object is passed on and cast to SelroLixError when the
            // runnable runs.
            SelrolixSdk.runOnMainThread(new RouteRequestErrorRunnable(this, errorObject));
        }
    }

}
