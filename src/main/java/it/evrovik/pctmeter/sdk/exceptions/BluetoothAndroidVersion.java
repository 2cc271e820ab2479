/*
 * Beacon exception whose message is always the same fixed text.
 */
package it.evrovik.pctmeter.sdk.exceptions;

public final class BluetoothAndroidVersion extends BeaconException {
    @Override
    public String getMessage() {
        return "Android 11 don't support Bluetooth BLE";
    }
}
