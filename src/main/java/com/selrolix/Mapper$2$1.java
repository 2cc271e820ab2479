package com.selrolix;

final class Mapper$2$1 implements Runnable {
    private Mapper$2 owner;
    private int code;

    Mapper$2$1(Mapper$2 $outer, int code) {
        this.owner = $outer;
        this.code = code;
    }

    @Override
    public final void run() {
        this.owner.progressCallback.onError(SelrolixSdk.session.errorFor(this.code));
    }
}
