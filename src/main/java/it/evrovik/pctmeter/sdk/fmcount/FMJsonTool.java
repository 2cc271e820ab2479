/*
 * Serializes an FMAreaReport to JSON with a new Gson instance, using its field names as keys.
 */
package it.evrovik.pctmeter.sdk.fmcount;

import com.google.gson.Gson;

public class FMJsonTool {
    public static String encode(FMAreaReport dto) {
        return new Gson().toJson(dto);
    }
}
