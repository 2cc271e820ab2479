package com.selrolix;

final class Mapper$c$1$1 implements Request.RequestCallback {
    final Mapper$c$1 outer;

    Mapper$c$1$1(Mapper$c$1 mapper$c$1) {
        this.outer = mapper$c$1;
    }

    @Override
    public final void onResult(int i, Object obj) {
        try {
            SelrolixSdk.checkKey(i);
            this.outer.outer.mapper.countedEntries.clear();
            this.outer.outer.progress = this.outer.outer.progress + 1.0f;
            SelrolixSdk.runOnMainThread(new Mapper$c$1$1$1(this));
            if (SelrolixSdk.sensorLogger.writer == null) {
                SelrolixSdk.state = SelrolixSdk.State.IDLE;
                this.outer.outer.progress = this.outer.outer.progress + 1.0f;
                if (!this.outer.outer.mapper.finalizing) {
                    SelrolixSdk.suspend();
                }
                SelrolixSdk.runOnMainThread(new Mapper$c$1$1$2(this));
                return;
            }
            this.outer.outer.mapper.sendEntries(this.outer.outer.mapper.stringEntries, new Mapper$c$1$1$3(this));
        } catch (Exception e) {
            SelrolixSdk.state = SelrolixSdk.State.IDLE;
            if (!this.outer.outer.mapper.finalizing) {
                SelrolixSdk.suspend();
            }
            SelrolixSdk.runOnMainThread(new Mapper$c$1$1$4(this));
        }
    }
}
