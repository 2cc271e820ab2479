package it.evrovik.pctmeter.sdk.utils;

import it.evrovik.pctmeter.sdk.fmcount.FMAreaDto;

/**
 * Fixed-size ring of the last evaluated areas: a new area overwrites the oldest one.
 */
public class FMCircularBuffer {
    private final FMAreaDto[] items;
    private int next = 0;
    private int count = 0;

    public FMCircularBuffer(int capacity) {
        items = new FMAreaDto[capacity];
    }

    public synchronized void append(FMAreaDto area) {
        items[next] = area;
        next = (next + 1) % items.length;
        if (count < items.length) {
            count++;
        }
    }

    /**
     * @return the areas held, oldest first
     */
    public synchronized FMAreaDto[] toArray() {
        FMAreaDto[] ret = new FMAreaDto[count];
        int first = (next - count + items.length) % items.length;
        for (int i = 0; i < count; i++) {
            ret[i] = items[(first + i) % items.length];
        }
        return ret;
    }
}
