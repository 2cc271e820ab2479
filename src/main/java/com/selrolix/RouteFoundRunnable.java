/*
 * Hands the finished route result to the caller's onRouteFound on the main thread. It reads the
 * builder's result when it runs, after the native search has filled it.
 */
package com.selrolix;

final class RouteFoundRunnable implements Runnable {

    private RouteFinder routeFinder;
    private RoutingsManager.RouteCallback callback;
    private RouteResultBuilder routeResultBuilder;
    /*default*/ RouteFoundRunnable(RouteFinder routeFinder, RoutingsManager.RouteCallback callback, RouteResultBuilder routeResultBuilder) {
        super();
        this.routeFinder = routeFinder;
        this.callback = callback;
        this.routeResultBuilder = routeResultBuilder;
    }

    @Override
    public final void run() {
        callback.onRouteFound(routeResultBuilder.result);
    }

}
