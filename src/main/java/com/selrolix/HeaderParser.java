package com.selrolix;

import java.util.Arrays;

final class HeaderParser
{
    private boolean tokenFound, positionFound, nameFound, scaleFound, coordinatesFound;
    private String text;
    private float valueOne, valueTwo;
    
    final void parse(byte[] params)
    {
        positionFound = tokenFound = nameFound = scaleFound = coordinatesFound = false;
        text = "";
        byte[] check = { 0x03, 0x03, (byte) 0xAA, (byte) 0xFE };
        byte[] header = Arrays.copyOfRange(params, 0, Math.min(4, params.length));
        byte[] header2 = Arrays.copyOfRange(params, Math.min(3, params.length), Math.min(7, params.length));
        tokenFound = (Arrays.equals(header, check) || Arrays.equals(header2, check))
                && params.length >= ((Arrays.equals(header, check)) ? 26 : 29)
                && (params[(Arrays.equals(header, check)) ? 8 : 11]) == 0;

        if (tokenFound)
        {
            byte[] token = new byte[20];
            System.arraycopy(params, (Arrays.equals(header, check)) ? 10 : 13, token, 0, 16);
            text = SelrolixSdk.toHexString(token);
        }
        else
        {
            positionFound = (Arrays.equals(header, check) || Arrays.equals(header2, check)
            ) && params.length >= ((Arrays.equals(header, check)) ? 14 : 17)
              && ((params[(Arrays.equals(header, check)) ? 8 : 11]) == 0x20);
            if (positionFound)
            {
                valueOne = ((params[(Arrays.equals(header, check)) ? 11 : 14] & 0xFF) | (params[(Arrays.equals(header, check)) ? 10 : 13] & 0xFF) << 8) / 1000.0f;
                valueTwo = (((params[(Arrays.equals(header, check)) ? 12 : 15] & 0xFF) << 8) + (params[(Arrays.equals(header, check)) ? 13 : 16] & 0xFF)) / 256.0f;
                coordinatesFound = true;
                scaleFound = true;
            }
            else
            {
                byte[] header3 = {
                    (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15
                };
                boolean h3a = params.length >= 9 && Arrays.equals(header3, Arrays.copyOfRange(params, 4, 9));
                boolean h3b = params.length >= 6 && Arrays.equals(header3, Arrays.copyOfRange(params, 1, 6));
                nameFound = (h3a || h3b) && ((h3a && params[(h3b) ? 0 : 3] >= 0x1A) || (h3b && params[(h3b) ? 0 : 3] >= 0x1A));
                if (nameFound)
                {
                    text = SelrolixSdk.toHexString(Arrays.copyOfRange(params, (h3b) ? 6 : 9, (h3b) ? 26 : 29));
                    if (params[(h3b) ? 0 : 3] >= 0x1B && params.length > ((h3b) ? 27 : 30))
                    {
                        valueOne = (params[(h3b) ? 27 : 30] & 0xFF);
                        scaleFound = true;
                    }
                }
                else
                {
                    scaleFound = false;
                }
            }
        }
    }

    final boolean getTokenFound()
    {
        return tokenFound;
    }

    final boolean getPositionFound()
    {
        return positionFound;
    }

    final boolean getNameFound()
    {
        return nameFound;
    }

    final boolean getScaleFound()
    {
        return scaleFound;
    }

    final String getText()
    {
        return text;
    }

    final float getValueOne()
    {
        return valueOne;
    }

    final float getValueTwo()
    {
        return valueTwo;
    }
}
