package it.evrovik.pctmeter.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionRequest {
    private static final int LOCATION_NOT_GRANTED = 1;
    // 2 is sent by the SDK when advertising is not supported
    private static final int BLUETOOTH_NOT_GRANTED = 3;

    private final Context context;

    public PermissionRequest(Context context) {
        this.context = context;
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return 0 when every permission the SDK needs is granted, 1 when location is missing,
     * 3 when Bluetooth scanning or advertising is missing (Android 12 and later)
     */
    public int checkPermissions() {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return LOCATION_NOT_GRANTED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (!granted(Manifest.permission.BLUETOOTH_SCAN) || !granted(Manifest.permission.BLUETOOTH_ADVERTISE))) {
            return BLUETOOTH_NOT_GRANTED;
        }
        return 0;
    }
}
