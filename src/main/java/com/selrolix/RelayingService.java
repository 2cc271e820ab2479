package com.selrolix;

import android.content.Context;
import android.location.Location;

final class RelayingService extends BaseLocationService
{
    RelayingService(Context context)
    {
        super(context);
        gpsListener = new TrackingListener();
        networkListener = new TrackingListener();
    }

    @Override
    final void startGps()
    {
        try 
        {
            super.startGps();
        } catch (Exception e)
        {
        }
    }
    

    @Override
    final synchronized void stopGps()
    {
        try 
        {
            super.stopGps();
        } catch (Exception e)
        {
        }
    }


    @Override
    final void startNetwork()
    {
        super.startNetwork();
    }
    
    @Override
    final synchronized void stopNetwork()
    {
        super.stopNetwork();
    }

    @Override
    final void startNetworkIfStopped()
    {
        super.startNetworkIfStopped();
    }

    @Override
    final void stopNetworkIfStarted()
    {
        super.stopNetworkIfStarted();
    }

    @Override
    final void recordEvent(String event, long time)
    {
        try 
        {
            ((SensorLogger) SelrolixSdk.sensorLogger).writeNote(event);
        }
        catch (Exception e)
        {
        }
        super.recordEvent(event, time);
    }
    
    final class TrackingListener extends BaseLocationListener
    {
        @Override
        public final synchronized void onLocationChanged(Location location)
        {
            try
            {
                ((SensorLogger) SelrolixSdk.sensorLogger).writeLocation(location);
            }
            catch (Exception e)
            {
            }

            super.onLocationChanged(location);
        }
        
    }

 }
