package com.selrolix;

import java.util.ArrayList;

final class Mapper$2 implements Request.RequestCallback {
    private Mapper mapper;
    private Mapper.SyncState syncState;
    final ProgressCallback progressCallback;

    Mapper$2(Mapper mapper, Mapper.SyncState syncState, ProgressCallback progressCallback) {
        this.mapper = mapper;
        this.syncState = syncState;
        this.progressCallback = progressCallback;
    }

    @Override
    public final void onResult(int i, Object obj) {
        try {
            SelrolixSdk.checkKey(i);
            this.syncState.pending = this.mapper.savedData;
            this.syncState.progress = 0.0f;
            this.syncState.total = this.mapper.savedData.size() + 2;
            this.syncState.iterator = this.syncState.pending.iterator();
            SelroLix.getCalibrationManager().current = null;
            SelroLix.getCalibrationManager().start(this.syncState);
            this.mapper.syncNext(this.syncState);
            ArrayList<Mapper.MapData> arrayList = new ArrayList<>();
            this.mapper.loadSavedData(null, arrayList);
            Mapper.SyncState syncState = this.mapper.new SyncState();
            syncState.callback = this.progressCallback;
            syncState.pending = arrayList;
            syncState.progress = 0.0f;
            syncState.total = arrayList.size();
            syncState.iterator = syncState.pending.iterator();
            this.mapper.syncNext(syncState);
        } catch (Exception e) {
            if (!this.mapper.finalizing) {
                SelrolixSdk.suspend();
            }
            SelrolixSdk.runOnMainThread(new Mapper$2$1(this, i));
        }
    }
}
