package it.evrovik.pctmeter.sdk.utils;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device as the SDK describes it to the server: its id, operating system and model.
 */
public class DeviceInfoDto {
    private final String uuid;

    public DeviceInfoDto(String uuid) {
        this.uuid = uuid;
    }

    public JSONObject getJSON() {
        try {
            JSONObject os = new JSONObject()
                    .put("name", "Android")
                    .put("version", Build.VERSION.RELEASE);
            JSONObject device = new JSONObject()
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL);
            return new JSONObject()
                    .put("id", uuid)
                    .put("os", os)
                    .put("device", device);
        } catch (JSONException e) {
            return null;
        }
    }
}
