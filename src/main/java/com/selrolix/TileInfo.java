package com.selrolix;

final class TileInfo
{
    private String label;
    private byte type;
    private int firstValue;
    private int secondValue;

    TileInfo(String label, byte type)
    {
        this.label = label;
        this.type = type;
        this.firstValue = 0xFFFFFF;
        this.secondValue = 0xFFFFFF;
    }

    TileInfo(String label, byte type, int firstValue, int secondValue)
    {
        this.label = label;
        this.type = type;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    final String getLabel()
    {
        return label;
    }

    final byte getType()
    {
        return type;
    }

    final int getFirstValue()
    {
        return firstValue;
    }

    final int getSecondValue()
    {
        return secondValue;
    }

}
