package com.selrolix;

import android.content.Context;
import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>
 * Manager used to handle beacons.
 * </p>
 * <p>
 * This manager is instantiated internally by the SDK.
 * </p>
 */
public class BeaconsManager {

    /**
     * <p>
     * Callback that receives the list of beacons.
     * </p>
     */
    public interface BeaconsListCallback {
        void onBeaconsList(Collection<Beacon> beaconList);
        void onError(SelroLixError error);
    }

    /**
     * <p>
     * Listener used to notify the user when the level of received signal (RSSI) of one beacon changes.
     * </p>
     */
    public interface BeaconsListener {
        /**
         * Notifies that the RSSI of a beacon has changed.
         *
         * @param beaconId    the ID of the affected beacon.
         * @param beaconLevel the new level of the RSSI of the beacon.
         */
        void onBeaconLevelUpdate(String beaconId, float beaconLevel);

        /**
         * Called when an error occurs accessing the beacons.
         * @param error the error
         */
        void onError(SelroLixError error);
    }

    private Context context;
    private boolean scanning;
    private BeaconsListener listener;
    private BeaconsManager.ScanHandler scanHandler;

    private BeaconsManager() {}

    BeaconsManager(Context context) {
        this.context = context;
        this.scanHandler = new BeaconsManager.ScanHandler();
        scanning = false;
    }

    /**
     * <p>
     * Starts a beacon scanning for the level of the received signal strength (RSSI).<br />
     * The method is asynchronous: a listener is used to let the caller know when beacon values have been updated.
     * </p>
     * @param listener to be used
     */
    public synchronized void beginScan(BeaconsListener listener) {
        if (scanning) {
            return;
        }
        if (listener == null) {
            throw new NotAllowedException();
        } else if ((Build.VERSION.SDK_INT >= 28) && !SelrolixSdk.storage.isLocationEnabled()) {
            listener.onError(new SelroLixError(SelroLixError.LOCATION_PROVIDER_DISABLED));
            return;
        } else if (SelrolixSdk.sensorLogger.bluetoothAdapter == null || !SelrolixSdk.sensorLogger.bluetoothAdapter.isEnabled()) {
            listener.onError(new SelroLixError(SelroLixError.BLUETOOTH_DISABLED));
            return;
        }
        scanning = true;
        this.listener = listener;
        int eventMask = ((Build.VERSION.SDK_INT < 28) || SelrolixSdk.storage.isLocationEnabled()) ? 8388736 : 25166208;
        SelrolixSdk.sensorLogger.addListener(scanHandler, eventMask);
        SelrolixSdk.sensorLogger.startBarometer();
    }

    /**
     * Ends the beacon scanning.
     */
    public synchronized void endScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        SelrolixSdk.sensorLogger.removeListener(scanHandler);
        SelrolixSdk.sensorLogger.stopBarometer();
        listener = null;
    }

    /**
    * <p>
    * Requests the beacons of the working area represented by the tile map key.<br />
    * The method is asynchronous: a callback is used to let the caller know when the list of beacons has
    * been received or an error occurred.
    * </p>
    * @param tileMapKey the hexadecimal tile map key of the location
    * @param deviceListCallback callback that receives a {@link Collection} of {@link Beacon} or a {@link SelroLixError}
    */
    public synchronized void requestBeaconsList(String tileMapKey, final BeaconsListCallback deviceListCallback) {
        if ((deviceListCallback == null) || (tileMapKey == null)) {
            throw new NotAllowedException();
        }
        SelrolixSdk.validateHexKey(tileMapKey);
        SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
            @Override
            public void onResult(int errorCode, Object value) {
               try {
                   SelrolixSdk.checkKey(errorCode);
                   DataOutputStream os = SelrolixSdk.session.connection.getOutput();
                   DataInputStream is = SelrolixSdk.session.connection.getInput();
                   os.writeByte(153);
                   os.writeInt(SelrolixSdk.session.getRequestId());
                   os.writeLong(new BigInteger(tileMapKey, 16).longValue());
                   errorCode = SelrolixSdk.session.sendRequest(153, SelrolixSdk.session.getRequestId());
                   SelrolixSdk.checkKey(errorCode);
                   int beaconsCount = is.readInt();
                   final Collection<Beacon> beaconsList = new ArrayList<>();
                   for (int i = 0; i < beaconsCount; ++i) {
                       Beacon beacon = new Beacon();
                       beacon.id = is.readUTF().toLowerCase();
                       beacon.x = is.readFloat();
                       beacon.y = is.readFloat();
                       beaconsList.add(beacon);
                   }
                   SelrolixSdk.runOnMainThread(new Runnable() {
                       @Override
                       public void run() {
                         deviceListCallback.onBeaconsList(beaconsList);
                       }
                   });
               } catch (final Exception e) {
                   final int errorCodeFinal = errorCode;
                   SelrolixSdk.runOnMainThread(new Runnable() {
                       @Override
                       public void run() {
                           deviceListCallback.onError(SelrolixSdk.session.getError(errorCodeFinal));
                       }
                   });
               }
            }
        });
    }

    final class ScanHandler implements SensorManager2.SensorListener {

        @Override
        public final void onTimedEvent(int event, int ts) {}

        @Override
        public final void onSensorData(int event, int ts, float[] values) {}

        @Override
        public final void onWifiScan(int ts, TileInfo[] tiles) {}

        @Override
        public final void onHubSensorData(int ts, int event, float[] values) {}

        /**
         * Stops the scanning and reports the error to the listener.
         * @param error current error
         */
        @Override
        public final void onError(SelroLixError error) {
            final BeaconsListener finalListener = listener;
            // stop scanning before the error is reported
            endScan();
            SelrolixSdk.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    finalListener.onError(error);
                }
            });
        }

        @Override
        public final void onHubBeacons(int ts, final TileInfo[] tiles) {
            SelrolixSdk.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (TileInfo tile : tiles) {
                        if (listener != null) {
                            listener.onBeaconLevelUpdate(tile.getLabel(), tile.getType());
                        }
                    }
                }
            });
        }
    }
}
