package com.selrolix;

final class RouteRequestErrorRunnable implements Runnable {
    private RouteRequestCallback request;
    private Object obj;
    /*default*/ RouteRequestErrorRunnable(RouteRequestCallback request, Object obj) {
        super();
        this.request = request;
        this.obj = obj;
    }

    @Override
    public final void run() {
        request.callback.onError((SelroLixError)obj);
    }

}
