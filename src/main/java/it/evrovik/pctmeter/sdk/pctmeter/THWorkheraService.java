package it.evrovik.pctmeter.sdk.pctmeter;

import it.evrovik.pctmeter.sdk.Logger;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends the contacts to the upload server.
 */
public class THWorkheraService {
    private static final String TAG = "TRKWHSRVC";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String url;
    private static final OkHttpClient client = new OkHttpClient();

    public THWorkheraService(String url) {
        this.url = url;
    }

    /**
     * POSTs the JSON asynchronously; the callback gets the answer.
     * @return true if the request was queued
     */
    public boolean postContacts(String json, Callback callback) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(JSON, json))
                    .build();
            client.newCall(request).enqueue(callback);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "postContacts not sent", e);
            return false;
        }
    }
}
