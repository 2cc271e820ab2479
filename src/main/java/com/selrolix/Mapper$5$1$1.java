package com.selrolix;

final class Mapper$5$1$1 implements Runnable {
    private Mapper$5$1 owner;
    private int code;

    Mapper$5$1$1(Mapper$5$1 $outer, int code) {
        this.owner = $outer;
        this.code = code;
    }

    @Override
    public final void run() {
        this.owner.outer.mapper.setSyncing(false);
        switch (this.code) {
            case 4:
                this.owner.outer.callback.onError(new SelroLixError(17));
                return;
            case 85:
                this.owner.outer.callback.onCompleted();
                return;
            default:
                this.owner.outer.callback.onError(new SelroLixError(4));
                return;
        }
    }
}
