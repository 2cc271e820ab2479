package com.selrolix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi scanner: scans continuously and dispatches each scan as TileInfos labelled with the
 * 17-character BSSID, with the RSSI as type. When Wi-Fi RTT is available and enabled, the access
 * points that answer ranging get their distance and its deviation (mm) as first and second value.
 * The next scan starts SelroLix.setWiFiScanRate's milliseconds after the results.
 */
final class ScanController {

    public interface ScanListener {
        void dispatchWifi(TileInfo[] scanResults);
    }

    private Context context;
    private ScanListener listener;
    private WifiManager wifiManager;
    private WifiRttManager rttManager;
    private boolean running;
    private boolean ranged;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable restart = new Runnable() {
        @Override
        public void run() {
            if (running)
                wifiManager.startScan();
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!running)
                return;
            List<ScanResult> results = wifiManager.getScanResults();
            if (isEnabled())
                range(results);
            else
                dispatch(results, null);
            handler.postDelayed(restart, SelrolixSdk.wifiScanRate_);
        }
    };

    ScanController(Context context, ScanListener listener) {
        this.context = context;
        this.listener = listener;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (isAvailable())
            this.rttManager = (WifiRttManager) context.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
    }

    /**
     * @return whether the device supports Wi-Fi RTT
     */
    boolean isAvailable() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT);
    }

    /**
     * @return whether Wi-Fi RTT can range now
     */
    boolean isEnabled() {
        return rttManager != null && rttManager.isAvailable();
    }

    /**
     * @return whether the last dispatched scan was ranged with Wi-Fi RTT
     */
    boolean wifiBeaconsRanged() {
        return ranged;
    }

    synchronized void start() {
        if (running)
            return;
        running = true;
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    synchronized void stop() {
        if (!running)
            return;
        running = false;
        handler.removeCallbacks(restart);
        context.unregisterReceiver(receiver);
    }

    private void range(final List<ScanResult> results) {
        ArrayList<ScanResult> responders = new ArrayList<>();
        for (ScanResult result : results) {
            if (result.is80211mcResponder() && responders.size() < RangingRequest.getMaxPeers())
                responders.add(result);
        }
        if (responders.isEmpty()) {
            dispatch(results, null);
            return;
        }
        RangingRequest request = new RangingRequest.Builder().addAccessPoints(responders).build();
        rttManager.startRanging(request, context.getMainExecutor(), new RangingResultCallback() {
            @Override
            public void onRangingResults(List<RangingResult> ranging) {
                dispatch(results, ranging);
            }

            @Override
            public void onRangingFailure(int code) {
                dispatch(results, null);
            }
        });
    }

    private void dispatch(List<ScanResult> results, List<RangingResult> ranging) {
        ranged = ranging != null;
        TileInfo[] tiles = new TileInfo[results.size()];
        for (int i = 0; i < tiles.length; i++) {
            ScanResult result = results.get(i);
            tiles[i] = new TileInfo(result.BSSID, (byte) result.level);
            if (ranging != null) {
                for (RangingResult distance : ranging) {
                    if (distance.getStatus() == RangingResult.STATUS_SUCCESS && distance.getMacAddress() != null
                            && distance.getMacAddress().toString().equalsIgnoreCase(result.BSSID))
                        tiles[i] = new TileInfo(result.BSSID, (byte) result.level, distance.getDistanceMm(), distance.getDistanceStdDevMm());
                }
            }
        }
        listener.dispatchWifi(tiles);
    }
}
