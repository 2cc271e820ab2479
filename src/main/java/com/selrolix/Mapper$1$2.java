package com.selrolix;

final class Mapper$1$2 implements Runnable {
    private Mapper$1 owner;
    private int code;

    Mapper$1$2(Mapper$1 $outer, int code) {
        this.owner = $outer;
        this.code = code;
    }

    @Override
    public final void run() {
        this.owner.callback.onError(SelrolixSdk.session.errorFor(this.code));
    }
}
