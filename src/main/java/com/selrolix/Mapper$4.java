package com.selrolix;

import java.io.DataOutputStream;
import java.math.BigInteger;

final class Mapper$4 implements Request.RequestCallback {
    final Mapper mapper;
    final Mapper.DeleteCallback callback;
    final Mapper.MapData data;

    Mapper$4(Mapper mapper, Mapper.MapData mapData, Mapper.DeleteCallback deleteCallback) {
        this.mapper = mapper;
        this.data = mapData;
        this.callback = deleteCallback;
    }

    @Override
    public final void onResult(int i, Object obj) {
        try {
            SelrolixSdk.checkKey(i);
            DataOutputStream stream = SelrolixSdk.session.pipe.open();
            stream.writeByte(146);
            stream.writeInt(SelrolixSdk.session.nextSequence());
            stream.writeLong(new BigInteger(this.data.id, 16).longValue());
            i = SelrolixSdk.session.sendCommand(146, SelrolixSdk.session.nextSequence());
            SelrolixSdk.checkKey(i);
            SelrolixSdk.runOnMainThread(new Mapper$4$1(this, i));
            SelrolixSdk.suspend();
        } catch (Exception e) {
            SelrolixSdk.suspend();
            SelrolixSdk.runOnMainThread(new Mapper$4$2(this, i));
        }
    }
}
