package com.selrolix;

final class Mapper$5 implements ProgressCallback {
    final ProgressCallback callback;
    final Mapper mapper;
    final String prefix;

    Mapper$5(Mapper mapper, String str, ProgressCallback progressCallback) {
        this.mapper = mapper;
        this.prefix = str;
        this.callback = progressCallback;
    }

    @Override
    public final void onProgress(int i) {
        this.callback.onProgress(i);
    }

    @Override
    public final void onError(SelroLixError selrolixError) {
        this.mapper.setSyncing(false);
        this.callback.onError(selrolixError);
    }

    @Override
    public final void onCompleted() {
        SelrolixSdk.session.finish(true, new Mapper$5$1(this));
    }
}
