package com.selrolix;

final class PairRouteRequestErrorRunnable implements Runnable {

    private PairRouteRequestCallback request;
    private Object obj;
    /*default*/ PairRouteRequestErrorRunnable(PairRouteRequestCallback request, Object obj) {
        super();
        this.request = request;
        this.obj = obj;
    }

    @Override
    public final void run() {
        request.callback.onError((SelroLixError)obj);
    }

}
