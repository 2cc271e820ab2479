/*
 * Delivers a routing failure to the caller's route callback. It is posted to the main thread when
 * the building is missing or a floor index is out of range.
 */
package com.selrolix;

final class InvalidFloorRunnable implements Runnable {

    private RouteFinder routeFinder;
    private RoutingsManager.RouteCallback callback;
    /*default*/ InvalidFloorRunnable(RouteFinder routeFinder, RoutingsManager.RouteCallback callback) {
        super();
        this.routeFinder = routeFinder;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onError(new SelroLixError(SelroLixError.ROUTING_FAILURE));
    }

}
