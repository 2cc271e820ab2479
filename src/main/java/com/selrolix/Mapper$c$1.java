package com.selrolix;

final class Mapper$c$1 implements ProgressCallback {
    final Mapper.SyncState outer;

    Mapper$c$1(Mapper.SyncState syncState) {
        this.outer = syncState;
    }

    @Override
    public final void onProgress(int i) {
        SelrolixSdk.runOnMainThread(new Mapper$c$1$3(this, i));
    }

    @Override
    public final void onError(SelroLixError selrolixError) {
        SelrolixSdk.state = SelrolixSdk.State.IDLE;
        if (!this.outer.mapper.finalizing) {
            SelrolixSdk.suspend();
        }
        SelrolixSdk.runOnMainThread(new Mapper$c$1$4(this, selrolixError));
    }

    @Override
    public final void onCompleted() {
        try {
            this.outer.mapper.flushData();
            this.outer.mapper.uploadEntries(this.outer.mapper.countedEntries, new Mapper$c$1$1(this));
        } catch (Exception e) {
            SelrolixSdk.state = SelrolixSdk.State.IDLE;
            if (!this.outer.mapper.finalizing) {
                SelrolixSdk.suspend();
            }
            SelrolixSdk.runOnMainThread(new Mapper$c$1$2(this));
        }
    }
}
