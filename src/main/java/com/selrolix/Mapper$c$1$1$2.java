package com.selrolix;

final class Mapper$c$1$1$2 implements Runnable {
    private Mapper$c$1$1 owner;

    Mapper$c$1$1$2(Mapper$c$1$1 $outer) {
        this.owner = $outer;
    }

    @Override
    public final void run() {
        this.owner.outer.outer.callback.onProgress((int) ((this.owner.outer.outer.progress / this.owner.outer.outer.total) * 100.0f));
        this.owner.outer.outer.callback.onCompleted();
    }
}
