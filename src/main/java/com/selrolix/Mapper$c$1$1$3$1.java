package com.selrolix;

final class Mapper$c$1$1$3$1 implements Runnable {
    private Mapper$c$1$1$3 owner;
    private int code;

    Mapper$c$1$1$3$1(Mapper$c$1$1$3 $outer, int code) {
        this.owner = $outer;
        this.code = code;
    }

    @Override
    public final void run() {
        SelrolixSdk.state = SelrolixSdk.State.IDLE;
        if (this.code != 85) {
            this.owner.outer.outer.outer.callback.onError(SelrolixSdk.session.errorFor(this.code));
            return;
        }
        this.owner.outer.outer.outer.mapper.stringEntries.clear();
        this.owner.outer.outer.outer.progress = this.owner.outer.outer.outer.progress + 1.0f;
        this.owner.outer.outer.outer.callback.onProgress((int) ((this.owner.outer.outer.outer.progress / this.owner.outer.outer.outer.total) * 100.0f));
        this.owner.outer.outer.outer.callback.onCompleted();
    }
}
