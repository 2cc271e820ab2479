package it.evrovik.pctmeter.sdk.fmcount;

import com.google.gson.Gson;

public class FMJsonTool {
    public static String encode(FMAreaReport dto) {
        Gson gs = new Gson();
        return gs.toJson(dto);
    }
}
