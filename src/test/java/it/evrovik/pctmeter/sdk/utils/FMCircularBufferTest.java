package it.evrovik.pctmeter.sdk.utils;

import static org.junit.Assert.assertEquals;

import it.evrovik.pctmeter.sdk.fmcount.FMAreaDto;

import java.util.Date;

import org.junit.Test;

public class FMCircularBufferTest {

    @Test
    public void keepsTheLastAreasOldestFirst() {
        FMCircularBuffer buffer = new FMCircularBuffer(3);
        assertEquals(0, buffer.toArray().length);
        for (int i = 1; i <= 5; i++) {
            buffer.append(new FMAreaDto("A" + i, new Date(i)));
        }
        FMAreaDto[] areas = buffer.toArray();
        assertEquals(3, areas.length);
        assertEquals("A3", areas[0].getAreaCode());
        assertEquals("A5", areas[2].getAreaCode());
    }
}
