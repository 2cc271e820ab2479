package com.selrolix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The BLE beacon scanner: each iBeacon advertisement is dispatched as a TileInfo whose label is
 * the 40 hex digits of uuid, major and minor, and whose type is the RSSI.
 */
final class Barometer {

    public interface BarometerListener {
        void dispatchBeacons(TileInfo[] beacons);
    }

    private BluetoothAdapter adapter;
    private BarometerListener listener;
    private BluetoothLeScanner scanner;

    private ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String label = result.getScanRecord() == null ? null : beaconLabel(result.getScanRecord().getManufacturerSpecificData(0x004C));
            if (label != null)
                listener.dispatchBeacons(new TileInfo[] { new TileInfo(label, (byte) result.getRssi()) });
        }
    };

    private Barometer(BluetoothAdapter adapter, BarometerListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    /**
     * @return the scanner, or null when the device has no Bluetooth LE
     */
    static Barometer create(Context context, BarometerListener listener) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null || manager.getAdapter() == null
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return null;
        return new Barometer(manager.getAdapter(), listener);
    }

    // iBeacon payload of Apple's manufacturer data: 0x02 0x15, uuid (16), major (2), minor (2), tx power (1)
    private static String beaconLabel(byte[] data) {
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15)
            return null;
        StringBuilder label = new StringBuilder(40);
        for (int i = 2; i < 22; i++)
            label.append(String.format("%02x", data[i] & 0xFF));
        return label.toString();
    }

    synchronized void start() {
        scanner = adapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.startScan(callback);
    }

    synchronized void stop() {
        if (scanner != null && adapter.isEnabled())
            scanner.stopScan(callback);
        scanner = null;
    }
}
