/*
 * Reports a routing failure to the route callback when the native route search produced neither
 * available routes nor invalid point ids. It runs on the main thread.
 */
package com.selrolix;

final class NoRouteRunnable implements Runnable {

    private RouteFinder routeFinder;
    private RoutingsManager.RouteCallback callback;
    /*default*/ NoRouteRunnable(RouteFinder routeFinder, RoutingsManager.RouteCallback callback) {
        super();
        this.routeFinder = routeFinder;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onError(new SelroLixError(SelroLixError.ROUTING_FAILURE));
    }

}
