package com.selrolix;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;

final class Mapper$1 implements Request.RequestCallback {
    private Mapper mapper;
    private String hexId;
    final Mapper.ReceiveCallback callback;

    Mapper$1(Mapper mapper, String str, Mapper.ReceiveCallback receiveCallback) {
        this.mapper = mapper;
        this.hexId = str;
        this.callback = receiveCallback;
    }

    @Override
    public final void onResult(int i, Object obj) {
        try {
            SelrolixSdk.checkKey(i);
            this.mapper.savedData.clear();
            DataOutputStream stream = SelrolixSdk.session.pipe.open();
            stream.writeByte(144);
            stream.writeInt(SelrolixSdk.session.nextSequence());
            stream.writeLong(new BigInteger(this.hexId, 16).longValue());
            i = SelrolixSdk.session.sendCommand(144, SelrolixSdk.session.nextSequence());
            this.mapper.sendChunk(this.hexId, i, 144, this.mapper.savedData, this.callback, 0);
            stream.writeByte(152);
            stream.writeInt(SelrolixSdk.session.nextSequence());
            stream.writeLong(new BigInteger(this.hexId, 16).longValue());
            i = SelrolixSdk.session.sendCommand(152, SelrolixSdk.session.nextSequence());
            this.mapper.sendChunk(this.hexId, i, 152, this.mapper.savedData, this.callback, 8);
            this.mapper.loadSavedData(this.hexId, this.mapper.savedData);
            SelrolixSdk.suspend();
            ArrayList arrayList = (ArrayList) this.mapper.savedData.clone();
            SelrolixSdk.runOnMainThread(new Mapper$1$1(this, arrayList));
        } catch (Exception e) {
            SelrolixSdk.suspend();
            SelrolixSdk.runOnMainThread(new Mapper$1$2(this, i));
        }
    }
}
