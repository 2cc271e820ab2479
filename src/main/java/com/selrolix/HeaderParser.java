package com.selrolix;

import java.util.Arrays;

final class HeaderParser
{
    private boolean eddystoneUidFound, eddystoneTlmFound, iBeaconFound, scaleFound, temperatureFound;
    private String text;
    private float valueOne, temperature;
    
    final void parse(byte[] params)
    {
        eddystoneTlmFound = eddystoneUidFound = iBeaconFound = scaleFound = temperatureFound = false;
        text = "";
        byte[] eddystoneHeader = { 0x03, 0x03, (byte) 0xAA, (byte) 0xFE };
        byte[] header = Arrays.copyOfRange(params, 0, Math.min(4, params.length));
        byte[] headerAfterFlags = Arrays.copyOfRange(params, Math.min(3, params.length), Math.min(7, params.length));
        eddystoneUidFound = (Arrays.equals(header, eddystoneHeader) || Arrays.equals(headerAfterFlags, eddystoneHeader))
                && params.length >= ((Arrays.equals(header, eddystoneHeader)) ? 26 : 29)
                && (params[(Arrays.equals(header, eddystoneHeader)) ? 8 : 11]) == 0;

        if (eddystoneUidFound)
        {
            byte[] uid = new byte[20];
            System.arraycopy(params, (Arrays.equals(header, eddystoneHeader)) ? 10 : 13, uid, 0, 16);
            text = SelrolixSdk.toHexString(uid);
        }
        else
        {
            eddystoneTlmFound = (Arrays.equals(header, eddystoneHeader) || Arrays.equals(headerAfterFlags, eddystoneHeader)
            ) && params.length >= ((Arrays.equals(header, eddystoneHeader)) ? 14 : 17)
              && ((params[(Arrays.equals(header, eddystoneHeader)) ? 8 : 11]) == 0x20);
            if (eddystoneTlmFound)
            {
                valueOne = ((params[(Arrays.equals(header, eddystoneHeader)) ? 11 : 14] & 0xFF) | (params[(Arrays.equals(header, eddystoneHeader)) ? 10 : 13] & 0xFF) << 8) / 1000.0f;
                temperature = (((params[(Arrays.equals(header, eddystoneHeader)) ? 12 : 15] & 0xFF) << 8) + (params[(Arrays.equals(header, eddystoneHeader)) ? 13 : 16] & 0xFF)) / 256.0f;
                temperatureFound = true;
                scaleFound = true;
            }
            else
            {
                byte[] iBeaconPrefix = {
                    (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15
                };
                boolean iBeaconAfterFlags = params.length >= 9 && Arrays.equals(iBeaconPrefix, Arrays.copyOfRange(params, 4, 9));
                boolean iBeaconAtStart = params.length >= 6 && Arrays.equals(iBeaconPrefix, Arrays.copyOfRange(params, 1, 6));
                iBeaconFound = (iBeaconAfterFlags || iBeaconAtStart) && ((iBeaconAfterFlags && params[(iBeaconAtStart) ? 0 : 3] >= 0x1A) || (iBeaconAtStart && params[(iBeaconAtStart) ? 0 : 3] >= 0x1A));
                if (iBeaconFound)
                {
                    text = SelrolixSdk.toHexString(Arrays.copyOfRange(params, (iBeaconAtStart) ? 6 : 9, (iBeaconAtStart) ? 26 : 29));
                    if (params[(iBeaconAtStart) ? 0 : 3] >= 0x1B && params.length > ((iBeaconAtStart) ? 27 : 30))
                    {
                        valueOne = (params[(iBeaconAtStart) ? 27 : 30] & 0xFF);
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

    final boolean getEddystoneUidFound()
    {
        return eddystoneUidFound;
    }

    final boolean getEddystoneTlmFound()
    {
        return eddystoneTlmFound;
    }

    final boolean getIBeaconFound()
    {
        return iBeaconFound;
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

    final float getTemperature()
    {
        return temperature;
    }
}
