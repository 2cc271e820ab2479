package com.selrolix;

final class Mapper$4$2 implements Runnable {
    private Mapper$4 owner;
    private int code;

    Mapper$4$2(Mapper$4 $outer, int code) {
        this.owner = $outer;
        this.code = code;
    }

    @Override
    public final void run() {
        this.owner.callback.onError(SelrolixSdk.session.errorFor(this.code));
    }
}
