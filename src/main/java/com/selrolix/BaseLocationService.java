package com.selrolix;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Location fixes (GPS and network) and NMEA sentences from Android's LocationManager, handed to
 * the registered listeners. The providers run while a listener is registered.
 */
class BaseLocationService {

    interface BuildingListener {
        void onNmeaSentence(String sentence);
    }

    class BaseLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            for (LocationListener listener : copyLocationListeners()) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            for (LocationListener listener : copyLocationListeners()) {
                listener.onProviderDisabled(provider);
            }
        }
    }

    private LocationManager locationManager;
    private Handler handler;
    private ArrayList<LocationListener> locationListeners = new ArrayList<>();
    private ArrayList<BuildingListener> buildingListeners = new ArrayList<>();
    private boolean updating;
    private boolean gpsStarted;
    private boolean networkStarted;
    BaseLocationListener gpsListener;
    BaseLocationListener networkListener;
    Location lastLocation;

    private OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            recordEvent(message, timestamp);
        }
    };

    BaseLocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        gpsListener = new BaseLocationListener();
        networkListener = new BaseLocationListener();
    }

    private synchronized ArrayList<LocationListener> copyLocationListeners() {
        return new ArrayList<>(locationListeners);
    }

    // starts the providers with the first listener and stops them after the last one
    private synchronized void updateProviders() {
        boolean needed = !locationListeners.isEmpty() || !buildingListeners.isEmpty();
        if (needed == updating)
            return;
        if (needed) {
            updating = true;
            startGps();
            // a provider that is off would report itself disabled at once
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                startNetworkIfStopped();
        } else
            stopUpdates();
    }

    void startGps() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, gpsListener, Looper.getMainLooper());
        locationManager.addNmeaListener(nmeaListener, handler);
        gpsStarted = true;
    }

    synchronized void stopGps() {
        gpsStarted = false;
        locationManager.removeUpdates(gpsListener);
        locationManager.removeNmeaListener(nmeaListener);
    }

    void startNetwork() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0.0F, networkListener, Looper.getMainLooper());
        networkStarted = true;
    }

    synchronized void stopNetwork() {
        networkStarted = false;
        locationManager.removeUpdates(networkListener);
    }

    void startNetworkIfStopped() {
        if (!networkStarted)
            startNetwork();
    }

    void stopNetworkIfStarted() {
        if (networkStarted)
            stopNetwork();
    }

    /**
     * Hands an NMEA sentence (or a replayed note) to the NMEA listeners.
     */
    void recordEvent(String event, long time) {
        ArrayList<BuildingListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(buildingListeners);
        }
        for (BuildingListener listener : listeners) {
            listener.onNmeaSentence(event);
        }
    }

    final synchronized void addLocationListener(LocationListener listener) {
        if (!locationListeners.contains(listener))
            locationListeners.add(listener);
        updateProviders();
    }

    final synchronized void removeLocationListener(LocationListener listener) {
        locationListeners.remove(listener);
        updateProviders();
    }

    final synchronized void addBuildingListener(BuildingListener listener) {
        if (!buildingListeners.contains(listener))
            buildingListeners.add(listener);
        updateProviders();
    }

    final synchronized void removeBuildingListener(BuildingListener listener) {
        buildingListeners.remove(listener);
        updateProviders();
    }

    final boolean usesProvider(String provider) {
        return (gpsStarted && LocationManager.GPS_PROVIDER.equals(provider))
                || (networkStarted && LocationManager.NETWORK_PROVIDER.equals(provider));
    }

    final boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    final Location getLastLocation() {
        return lastLocation;
    }

    final synchronized void stopUpdates() {
        if (updating) {
            updating = false;
            stopGps();
            stopNetworkIfStarted();
        }
    }

    final synchronized void release() {
        locationListeners.clear();
        buildingListeners.clear();
    }
}
