package com.selrolix;

import java.io.DataOutputStream;
import java.math.BigInteger;

final class Mapper$5$1 implements Request.RequestCallback {
    final Mapper$5 outer;

    Mapper$5$1(Mapper$5 mapper$5) {
        this.outer = mapper$5;
    }

    @Override
    public final void onResult(int i, Object obj) {
        try {
            DataOutputStream open = SelrolixSdk.session.pipe.open();
            open.writeByte(150);
            open.writeInt(SelrolixSdk.session.nextSequence());
            open.writeLong(new BigInteger(this.outer.prefix, 16).longValue());
            int code = SelrolixSdk.session.sendCommand(150, SelrolixSdk.session.nextSequence());
            SelrolixSdk.suspend();
            SelrolixSdk.runOnMainThread(new Mapper$5$1$1(this, code));
        } catch (Exception e) {
            this.outer.mapper.setSyncing(false);
            SelrolixSdk.suspend();
            SelrolixSdk.runOnMainThread(new Mapper$5$1$2(this));
        }
    }
}
