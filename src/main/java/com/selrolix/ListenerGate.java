package com.selrolix;

import android.content.Context;

final class ListenerGate extends BaseLocationService
{
    private int retryCount = 0, errorCount = 0;
    private boolean gpsActive, networkActive;
    
    ListenerGate(Context context)
    {
        super(context);
    }
    
    private static void startServicesIfIdle()
    {
        if (!SelrolixSdk.sensorLogger.running)
        {
            SelrolixSdk.sensorLogger.startSensors();
        }
    }

    private static void stopServicesIfEmpty()
    {
        if (SelrolixSdk.sensorLogger.running && SelrolixSdk.sensorLogger.listeners.isEmpty())
        {
            SelrolixSdk.sensorLogger.stopSensors();
        }
    }
    
    @Override
    final void startGps()
    {
        gpsActive = true;
        startServicesIfIdle();
    }

    @Override
    final synchronized void stopGps()
    {
        gpsActive = false;
        stopServicesIfEmpty();
    }

    @Override
    final void startNetwork()
    {
        networkActive = true;
        startServicesIfIdle();
    }
    
    @Override
    final synchronized void stopNetwork()
    {
        networkActive = false;
        stopServicesIfEmpty();
    }

    @Override
    final void startNetworkIfStopped()
    {
        if (!networkActive)
        {
            startNetwork();
        }
    }

    @Override
    final void stopNetworkIfStarted()
    {
        if (networkActive)
        {
            stopNetwork();
        }
    }

}
