/*
 * Parses beacon configuration rows from comma-separated text into FMBeaconConfigDto objects,
 * giving every row the same fixed uuid.
 */
package it.evrovik.pctmeter.sdk.fmcount;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FMConfLoader {

    public static List<FMBeaconConfigDto> readBeaconsFromCSVBuffer(BufferedReader reader) {
        List<FMBeaconConfigDto> beans = new ArrayList<>();
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                // Splits on commas and trims the whitespace around each field, so "a , b" gives
                // "a" and "b".
                String[] fields = line.trim().split("\\s*,\\s*");
                // Rows with fewer than eight fields are skipped silently. Fields 0 and 3 are never
                // read.
                if (fields.length >= 8) {
                    final String uuid = "54480000-0002-0000-0000-000067697073";
                    int major = Integer.parseInt(fields[4]);
                    int minor = Integer.parseInt(fields[5]);
                    String padCode = fields[6];
                    // Area code combines pad and area field. For example, pad 3 with field 12
                    // gives "P3A12", which keeps equal area numbers in different pads apart.
                    String area = "P" + padCode + "A" + fields[7];
                    // A ninth field, when present, sets the weight, and otherwise it defaults to
                    // 1.0. A non-numeric value throws NumberFormatException, which escapes this
                    // method.
                    Double weight = fields.length >= 9 ? Double.parseDouble(fields[8]) : 1.0d;
                    Double lon = Double.parseDouble(fields[1]);
                    Double lat = Double.parseDouble(fields[2]);
                    beans.add(new FMBeaconConfigDto(uuid, major, minor, area, padCode, lat, lon, weight));
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return beans;
    }
}
