package com.selrolix;

final class Mapper$c$1$3 implements Runnable {
    private Mapper$c$1 owner;
    private int progress;

    Mapper$c$1$3(Mapper$c$1 $outer, int progress) {
        this.owner = $outer;
        this.progress = progress;
    }

    @Override
    public final void run() {
        this.owner.outer.callback.onProgress(this.progress);
    }
}
