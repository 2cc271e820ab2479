package com.selrolix;

final class Mapper$c$1$1$4 implements Runnable {
    private Mapper$c$1$1 owner;

    Mapper$c$1$1$4(Mapper$c$1$1 $outer) {
        this.owner = $outer;
    }

    @Override
    public final void run() {
        this.owner.outer.outer.callback.onError(new SelroLixError(4));
    }
}
