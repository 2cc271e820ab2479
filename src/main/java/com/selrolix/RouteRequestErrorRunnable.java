/*
 * Relays an activation failure from a RouteRequestCallback to its route callback on the main
 * thread, casting the stored object to SelroLixError.
 */
package com.selrolix;

final class RouteRequestErrorRunnable implements Runnable {
    private RouteRequestCallback request;
    private Object error;
    /*default*/ RouteRequestErrorRunnable(RouteRequestCallback request, Object error) {
        super();
        this.request = request;
        this.error = error;
    }

    @Override
    public final void run() {
        request.callback.onError((SelroLixError)error);
    }

}
