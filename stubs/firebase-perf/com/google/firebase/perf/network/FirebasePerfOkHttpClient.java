/*
 * Stand-in for Firebase Performance Monitoring's okhttp wrapper
 * (com.google.firebase:firebase-perf, not served by any registry here).
 * The real one times the call for Firebase; this one only hands it on to okhttp.
 */
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
