package com.selrolix;

final class Mapper$4$1 implements Runnable {
    private Mapper$4 owner;
    private int code;

    Mapper$4$1(Mapper$4 $outer, int code) {
        this.owner = $outer;
        this.code = code;
    }

    @Override
    public final void run() {
        try {
            switch (this.code) {
                case 2:
                    this.owner.callback.onError(new SelroLixError(8));
                    return;
                case 3:
                    this.owner.callback.onError(new SelroLixError(13));
                    return;
                case 85:
                    this.owner.data.deleted = true;
                    this.owner.mapper.savedData.remove(this.owner.data);
                    this.owner.callback.onDeleted();
                    return;
                default:
                    throw new SelroLixRuntimeException();
            }
        } catch (Exception e) {
            this.owner.callback.onError(new SelroLixError(4));
        }
    }
}
