package it.evrovik.pctmeter.sdk.fmcount;

import android.content.Context;

/**
 * The FM-mode store: FM detections are kept in memory by FMCoreManager, so it holds nothing yet.
 */
public class FMStorageManager {
    private final Context context;

    public FMStorageManager(Context context) {
        this.context = context;
    }
}
