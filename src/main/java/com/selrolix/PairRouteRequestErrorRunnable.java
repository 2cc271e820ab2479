/*
 * Passes an activation error to the callback held by a PairRouteRequestCallback. The cast requires
 * the error object to be a SelroLixError.
 */
package com.selrolix;

final class PairRouteRequestErrorRunnable implements Runnable {

    private PairRouteRequestCallback request;
    private Object error;
    /*default*/ PairRouteRequestErrorRunnable(PairRouteRequestCallback request, Object error) {
        super();
        this.request = request;
        this.error = error;
    }

    @Override
    public final void run() {
        request.callback.onError((SelroLixError)error);
    }

}
