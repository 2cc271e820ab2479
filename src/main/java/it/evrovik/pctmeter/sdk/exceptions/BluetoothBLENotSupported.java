/*
 * Beacon exception whose message is always the same fixed text.
 */
package it.evrovik.pctmeter.sdk.exceptions;

public class BluetoothBLENotSupported extends BeaconException {
    @Override
    public String getMessage() {
        return "Bluetooth BLE is not supported in this device";
    }
}
