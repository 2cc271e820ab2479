package com.selrolix;

final class Mapper$c$1$1$3 implements Request.RequestCallback {
    final Mapper$c$1$1 outer;

    Mapper$c$1$1$3(Mapper$c$1$1 mapper$c$1$1) {
        this.outer = mapper$c$1$1;
    }

    @Override
    public final void onResult(int i, Object obj) {
        SelrolixSdk.runOnMainThread(new Mapper$c$1$1$3$1(this, i));
    }
}
