package com.selrolix;

import java.util.ArrayList;

final class Mapper$1$1 implements Runnable {
    private Mapper$1 owner;
    private ArrayList list;

    Mapper$1$1(Mapper$1 owner, ArrayList list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public final void run() {
        owner.callback.onReceive(list);
    }
}
