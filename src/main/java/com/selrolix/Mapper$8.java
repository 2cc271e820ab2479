package com.selrolix;

final class Mapper$8 implements Runnable {
    private Mapper mapper;
    private Mapper.MapData data;

    Mapper$8(Mapper mapper, Mapper.MapData mapData) {
        this.mapper = mapper;
        this.data = mapData;
    }

    @Override
    public final void run() {
        try {
            this.mapper.saveData(this.data);
            this.mapper.flushData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
