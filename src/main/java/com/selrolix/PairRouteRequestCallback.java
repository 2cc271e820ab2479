/*
 * Continues a route search that may span two buildings once activation has reported back, for the
 * case where no cache refresh was needed. On error it hands the error object to the main thread.
 * Otherwise it loads nearby buildings and asks the native core for the tiles the universal route
 * needs. The stored ids, floors, coordinates and options are carried forward into a
 * UniversalRouteCallback, which runs the search itself.
 */
package com.selrolix;

final class PairRouteRequestCallback implements RequestQueue.RequestCallback {

    private RouteFinder routeFinder;
    /**
     * Package-visible so that PairRouteRequestErrorRunnable can reach the caller's callback.
     */
    final RoutingsManager.RouteCallback callback;
    private String lowerId;
    private int floorIndex;
    private double startX;
    private double startY;
    private String lowerEndId;
    private int endFloorIndex;
    private double endX;
    private double endY;
    private byte[] options;

    /*default*/ PairRouteRequestCallback(RouteFinder routeFinder, RoutingsManager.RouteCallback callback, String lowerId, int floorIndex, double startX, double startY, String lowerEndId, int endFloorIndex, double endX, double endY, byte[] options) {
        this.routeFinder = routeFinder;
        this.callback = callback;
        this.lowerId = lowerId;
        this.floorIndex = floorIndex;
        this.startX = startX;
        this.startY = startY;
        this.lowerEndId = lowerEndId;
        this.endFloorIndex = endFloorIndex;
        this.endX = endX;
        this.endY = endY;
        this.options = options;
    }

    @Override
    public final void onResult(int code, Object errorObject) {
        // A non-null errorObject is the activation failure. It is relayed unchanged and later cast
        // to SelroLixError.
        if (errorObject != null) {
            SelrolixSdk.runOnMainThread(new PairRouteRequestErrorRunnable(this, errorObject));
        } else {
            CachingBuildingManager.loadNearbyBuildings(null);
            // The argument order differs from this constructor's: UniversalRouteCallback takes
            // both ids and floors first, then the four coordinates.
            UniversalRouteCallback universalRouteCallback = new UniversalRouteCallback(routeFinder, callback, lowerId, floorIndex, lowerEndId, endFloorIndex, startX, startY, endX, endY, options);
            // The universal callback travels inside the RouteResultBuilder, and
            // UniversalRouteCallback.onCompleted is where the route search happens.
            SelroLixCore.jniRequestTilesForUniversalRouting(new RouteResultBuilder(universalRouteCallback), startX, startY, endX, endY);
        }
    }

}
