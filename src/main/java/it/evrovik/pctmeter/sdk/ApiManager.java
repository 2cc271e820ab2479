/*
 * Builds JSON payloads for device registration, push-token registration and interaction batches,
 * and reports each one as an analytic event through PCTSDKAnalytics. It also downloads localized
 * alert content over HTTP. The registration and push-token calls return a JSON object holding a
 * freshly generated random token, and pushAnalyticsInteractions returns the serialized batch
 * string. downloadAlert is the only method here that issues a request: it builds a new OkHttp
 * client per call with HttpInterceptor, which reads the stored auth token on every request and
 * attaches it as a Bearer header.
 */
package it.evrovik.pctmeter.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import it.evrovik.pctmeter.sdk.utils.BeaconDto;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

final class ApiManager {

    private final MediaType JSONContentType = MediaType.parse("application/json; charset=utf-8");
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Source of the auth token, device identifiers and device info read by the interceptor and the
     * payload builders.
     */
    private final PCTSDKPreferenceManager sdkPreferenceManager;

    private class HttpInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {

            Request request = chain.request();

            Request.Builder builder = request.newBuilder();
            builder.header("Accept", "application/json");

            // Read on each request, so a token stored later is picked up without rebuilding the
            // client.
            String authToken = sdkPreferenceManager.getAuthToken();

            setAuthHeader(builder, authToken);

            Response response = chain.proceed(builder.build());

            if (response.code() == 401) {
                synchronized (this) {
                }
            }


            return response;
        }

        private void setAuthHeader(Request.Builder builder, String authToken) {
            // With no stored token, the request goes out without an Authorization header.
            if (authToken != null) {
                builder.header("Authorization", String.format("Bearer %s", authToken));
            }
        }

        /**
         * Re-registers the device with the stored UUID and challenge and saves the returned token;
         * returns null when registration yields nothing or has no token field.
         */
        private String refreshToken(Context context) throws JSONException {

            String deviceId = sdkPreferenceManager.getDeviceUUID();
            String deviceSecret = sdkPreferenceManager.getChallenge();

            Logger.d(TAG, "try to refresh token");

            JSONObject responseObject = registerAnalyticsDevice(context, deviceId, deviceSecret);

            if (responseObject != null && responseObject.has("token")) {
                String authToken = responseObject.getString("token");
                sdkPreferenceManager.setAuthToken(authToken);
                Logger.d(TAG, "new token " + authToken);
                return authToken;
            }

            return null;
        }
    }

    public ApiManager(String packageName, PCTSDKPreferenceManager sdkPreferenceManager) {
        this.sdkPreferenceManager = sdkPreferenceManager;
    }

    // Builds a random printable token of 4 to 19 characters
    public static String randomToken() {
        Random random = new Random();
        StringBuilder token = new StringBuilder();
        // nextInt(16) gives 0 to 15, so the length is 4 to 19; each character code is 32 plus 0 to
        // 95, which is 32 to 127.
        int length = random.nextInt(16);
        length += 4;
        for (int i = 0; i < length; i++) {
            char next = (char) (32 + random.nextInt(96));
            token.append(next);
        }
        return token.toString();
    }

    public JSONObject registerAnalyticsDevice(Context context, String uuid, String deviceSecret) {
        // The stored id comes back in the result under id; the request parameters are only
        // serialized into the REG analytic event.
        long channelId = sdkPreferenceManager.getMajorMinorId();
        Map<String, String> device = new HashMap<>();
        device.put("manufacturer", android.os.Build.MANUFACTURER);
        device.put("model", android.os.Build.MODEL);

        Map<String, String> os = new HashMap<>();
        os.put("name", "Android");
        os.put("version", android.os.Build.VERSION.RELEASE);

        Map<String, Object> params = new HashMap<>();
        params.put("id", uuid);
        params.put("os", os);
        params.put("device", device);
        params.put("challenge", deviceSecret);

        try {
            // Any failure while building or reporting, including an exception from the analytic
            // callback, yields null instead of a result.
            JSONObject ret = (new JSONObject())
                    .put("token", randomToken())
                    .put("id", channelId);

            PCTSDKAnalytics.pctMeterEvent("REG", "REG cli:"+sdkPreferenceManager.getDeviceId()+ " ==>\n" + JSONValue.toJSONString(params) + "\n" + "<============ Resp: " + JSONValue.toJSONString(ret));
            return ret;

        } catch (Exception e) {
            Logger.d(TAG, "EXCEPTION on registering device");
            return null;
        }
    }

    public String pushAnalyticsInteractions(boolean report,Context context,boolean synchronousCall,List<BeaconDto> interactions, String token) {
        // Null or empty input returns null and emits no event.
        if (interactions == null || interactions.size() == 0) {
            return null;
        }

        JSONArray arrayJson = new JSONArray();
        for (BeaconDto interaction : interactions) {
            // Interactions whose JSON is null are skipped, so the count in the PUSH event can
            // exceed the array length.
            if (interaction.getJSON() != null)
                arrayJson.put(interaction.getJSON());
        }

        JSONObject jsonObj = new JSONObject();
        try {
            // A JSONException stops filling at that key, but the partly built object is still
            // serialized and returned.
            jsonObj.put("d",sdkPreferenceManager.getDeviceInfo().getJSON());
            jsonObj.put("i",sdkPreferenceManager.getDeviceId());
            jsonObj.put("p","a");
            try {
                // If the package lookup fails, the v key is left out and the rest is still built.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                jsonObj.put("v", pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            jsonObj.put("z",arrayJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String ret = JSONValue.toJSONString(jsonObj);
        if (report) {
            JSONObject serverObj = new JSONObject();
            try {
                PCTSDKAnalytics.pctMeterEvent("PUSH", "PUSH #" + interactions.size() + " cli:" + sdkPreferenceManager.getDeviceId() + " sp:" + synchronousCall + " ==>\n" + ret + "\n<============ Resp: " + JSONValue.toJSONString(serverObj));
            } catch (Exception e) {
                Logger.d(TAG, "EXCEPTION on pushing interaction");
            }
        }
        return ret;
    }


    public String requestBodyToString(RequestBody requestBody) throws IOException {
    Buffer buffer = new Buffer();
    // Serializes the body into an in-memory buffer and reads the whole buffer back as UTF-8.
    requestBody.writeTo(buffer);
    return buffer.readUtf8();
}

    public final JSONObject registerAnalyticsPushToken(Long id,String pushId,String authToken) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("push_id", pushId);
        params.put("platform", "android");
        try {
            JSONObject ret = (new JSONObject())
                    .put("token", randomToken());

            PCTSDKAnalytics.pctMeterEvent("APNTKN", "APNTOKEN ...\n<============ Resp: " + JSONValue.toJSONString(ret));
            return ret;

        } catch (Exception e) {
            Logger.d(TAG, "EXCEPTION on registering device");
        }
        // Reached only when building the result throws, turning any failure into a checked
        // Exception for the caller.
        throw new Exception("Error registering device");
    }



    public JSONObject downloadAlert(String urlJSON, int filterId, String defaultLanguage) {

        // The {language} placeholder is filled twice, first with the device language and then with
        // the fallback; for example, alerts_{language}.json with device language it and default en
        // gives alerts_it.json and alerts_en.json.
        String localizedUrlJSON = urlJSON.replace("{language}", Locale.getDefault().getLanguage());
        String defaultUrlJSON = urlJSON.replace("{language}", defaultLanguage);
        OkHttpClient client = getOkHttpClient(true);

        Request request = new Request.Builder()
                .url(localizedUrlJSON)
                .addHeader("Content-Type", "application/json")
                .get()
                .build();
        try {
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            // Any non-200 status closes the first response and retries with the default-language
            // URL; the second response is parsed whatever its status, and a body that is not JSON
            // ends in the catch.
            if (response.code() != HttpURLConnection.HTTP_OK) {
                response.close();
                request = new Request.Builder()
                        .url(defaultUrlJSON)
                        .addHeader("Content-Type", "application/json")
                        .get()
                        .build();
                response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            }

            String responseBodyString = response.body().string();
            JSONObject jsonObject = new JSONObject(responseBodyString);

            JSONArray filtersArray = jsonObject.getJSONArray("filters");
            JSONObject content = null;
            // Every filter is scanned without breaking, so when several share filterId the last
            // one wins; with no match the method returns null.
            for (int i = 0; i < filtersArray.length(); i++) {
                JSONObject filterJsonObject = filtersArray.getJSONObject(i);
                if (filterJsonObject.has("filter_id") && filterJsonObject.getInt("filter_id") == filterId) {
                    String language = filterJsonObject.getString("language");
                    JSONObject contentByLanguage = filterJsonObject.getJSONObject("content");
                    // The filter's own language is the fallback key, replaced by the device
                    // language when content has an entry for it; a missing key throws, and the
                    // method returns null.
                    if (contentByLanguage.has(Locale.getDefault().getLanguage()))
                        language = Locale.getDefault().getLanguage();
                    content = contentByLanguage.getJSONObject(language);
                }
            }

            return content;

        } catch (Exception e) {
            Logger.e(TAG, "EXCEPTION downloading url", e);

            return null;
        }
    }


    private OkHttpClient getOkHttpClient(boolean authentication) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (authentication) {
            builder.addInterceptor(new HttpInterceptor());
        }

        return builder.build();
    }

}
