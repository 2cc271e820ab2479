package com.selrolix;

final class Mapper$5$1$2 implements Runnable {
    private Mapper$5$1 owner;

    Mapper$5$1$2(Mapper$5$1 $outer) {
        this.owner = $outer;
    }

    @Override
    public final void run() {
        this.owner.outer.callback.onError(new SelroLixError(4));
    }
}
