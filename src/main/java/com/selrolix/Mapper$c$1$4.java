package com.selrolix;

final class Mapper$c$1$4 implements Runnable {
    private Mapper$c$1 owner;
    private SelroLixError error;

    Mapper$c$1$4(Mapper$c$1 $outer, SelroLixError selrolixError) {
        this.owner = $outer;
        this.error = selrolixError;
    }

    @Override
    public final void run() {
        this.owner.outer.callback.onError(this.error);
    }
}
