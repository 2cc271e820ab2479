package com.selrolix;

final class Mapper$c$1$2 implements Runnable {
    private Mapper$c$1 owner;

    Mapper$c$1$2(Mapper$c$1 $outer) {
        this.owner = $outer;
    }

    @Override
    public final void run() {
        this.owner.outer.callback.onError(new SelroLixError(4));
    }
}
