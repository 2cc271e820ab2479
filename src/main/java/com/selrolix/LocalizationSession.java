package com.selrolix;

import android.content.Context;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Universal localizer that runs the core's universal localization and forwards its events to the listener
 */
final class LocalizationSession extends UniversalLocalizer
{
  /**
   * Only wires up the provider, callbacks, tile downloader and core listener; nothing runs until
   * start().
   */
  LocalizationSession(Context context)
  {
    super(context);

    // source for live, streamed data
    provider = SensorDataWriter.getInstance();
    // callback used by the sensor provider
    stateCallback = new LocalizationState.StateCallback()
    {
      @Override
      public void onError(SelroLixError error)
      {
        listener.onLocationError(error);
      }

      @Override
      public boolean isActive()
      {
        return LocalizationSession.this.isActive();
      }
    };

    // Both stay false until a successful start reads them from the measurement result; stop() uses
    // them to remove only the listeners that were added.
    usesNmea = false;
    usesLocation = false;

    // downloads the map tiles requested by the core
    tileDownloader = new TileDownloader(progressCallback);

    // receives the events of the core's universal localization
    universalListener = new UniversalEventListener();
  }

  @Override
  final void start()
  {
    // Returns right away; the session actually starts later, in requestCallback.onResult, once
    // activation completes.
    SelroLix.ensureActivated(requestCallback);
  }

  @Override
  final void stop()
  {
    // Waits for a pending start; every exit of requestCallback, failed or not, calls notifyAll.
    try
    {
      // state 0: not started yet, 1: active, 2: stopped
      if(state == 0) wait();
    }
    catch (Exception e)
    {
    }
    finally
    {
      // a start that failed after the last listener left has stopped too
      if(state == 0) state = 2;
      // Teardown runs only from state 1, so a second stop, or a stop after a failed start, does
      // nothing.
      if(state == 1)
      {
        state = 2;
        try
        {
          // The teardown mirrors the start in reverse: attitude timer first, then listeners, then
          // the core.
          cancelTimer();
          SelrolixSdk.sensorLogger.removeListener(provider);
          if(usesLocation) SelrolixSdk.storage.removeLocationListener(provider);
          if(usesNmea) SelrolixSdk.storage.removeBuildingListener(provider);
          // Same lock TileDownloader holds for its core calls, so stopping never overlaps adding a
          // tile.
          synchronized(SelroLix.coreListener)
          {
            SelroLixCore.jniStopUniversalLocalization();
          }
          ChunkTracker.getInstance().closeSession();
          // Inside a building the remote data is flushed; outside, the remote session is ended, as
          // in onBuildingChange.
          if(building!=null)
          {
            SelrolixSdk.getRemoteService().flushAndWait();
          }
          else
          {
            SelrolixSdk.getRemoteService().stopSession();
          }
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  private void cancelTimer()
  {
    // A second call finds timer null and does nothing.
    if(timer!=null)
    {
      timer.cancel();
      timer.purge();
      timer = null;
    }
  }

  /**
   * Starts the universal localization once the SDK has been activated
   */
  private RequestQueue.RequestCallback requestCallback = new RequestQueue.RequestCallback()
  {
    @Override
    public void onResult(int requestCode, Object error)
    {
      // Each failure reports to the listener and calls notifyAll without setting state, so a
      // waiting stop() wakes with state 0.
      if (error != null)
      {
        // report the activation error
        listener.onLocationError((SelroLixError) error);
        synchronized (LocalizationSession.this)
        {
          // notify the session is not running
          LocalizationSession.this.notifyAll();
        }
        return;
      }
      final SensorPositioner remote = SelrolixSdk.getRemoteService();
      final SensorPositioner.ScanResult result = remote.measureWithMode(mode);
      if (result.error != null)
      {
        // report the error
        listener.onLocationError(result.error);
        synchronized (LocalizationSession.this)
        {
          // notify the session is not running
          LocalizationSession.this.notifyAll();
        }
        return;
      }
      // check for errors in calibration
      final int calibrationCode = SelroLixCore.jniCheckCalibration();
      // Only positive codes are errors; zero or negative lets the start go on.
      if (calibrationCode > 0)
      {
        SelrolixSdk.getCalibrationManager();
        listener.onLocationError(CalibrationManager.errorForCode(calibrationCode));
        synchronized (LocalizationSession.this)
        {
          // notify the session is not running
          LocalizationSession.this.notifyAll();
        }
        return;
      }
      // Holding the session monitor keeps AttitudeUpdater and MapFileCallback out of the core
      // until the start completes.
      synchronized (LocalizationSession.this)
      {
        try
        {
          // request to start the localization engine in universal mode
          SelroLixCore.jniStartUniversalLocalization(universalListener);
        }
        catch (Exception e)
        {
          listener.onLocationError(new SelroLixError(SelroLixError.CORE_ERROR, "jniStartUniversalLocalization: " + e.getMessage()));
          synchronized (LocalizationSession.this)
          {
            // notify the session is not running
            LocalizationSession.this.notifyAll();
          }
          return;
        }

        // The provider gets its mode, flag and callback before it is registered as a listener.
        provider.setState(LocalizationState.Mode.UNIVERSAL_NAV);
        // hand the sensor source to the provider
        provider.setFlag(SelrolixSdk.sensorLogger.scanner.isEnabled());
        provider.setCallback(stateCallback);
        SelrolixSdk.sensorLogger.addListener(provider, result.code);

        // result.code is a bit mask: 0x100 adds the location listener, 0x200 the building
        // listener; 0x300 adds both.
        usesLocation = (result.code & 0x100) != 0;
        if (usesLocation) SelrolixSdk.storage.addLocationListener(provider);

        usesNmea = (result.code & 0x200) != 0;
        if (usesNmea) SelrolixSdk.storage.addBuildingListener(provider);

        // State becomes 1 only after all listeners are attached, so a waiting stop() removes
        // everything that was registered.
        state = 1;
        LocalizationSession.this.notifyAll();

        // once universal localization has been activated, start periodic attitude updates
        timer = new Timer();
        // First run after 100 ms, then every 100 ms at a fixed rate.
        timer.scheduleAtFixedRate(new AttitudeUpdater(), 100, 100);
      }
      // start the remote session on the session queue
      SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback()
      {
        @Override
        public void onResult(int requestCode, Object arg)
        {
          if (!isActive()) return; // stopped before the queue came to it
          remote.startSession();
        }
      });
    }
  };

  final class UniversalEventListener implements SelroLixCore.UniversalListener
  {
    private LocalizationSession session = LocalizationSession.this;

    @Override
    public void onReady()
    {
    }

    @Override
    public void onBuildingChange(String key)
    {
      // A non-null key means entering or switching buildings; null means leaving.
      if (key != null)
      {
        // entering a building
        if (session.building == null)
        {
          // Only when arriving from outside, ending the remote session that was started outside a
          // building.
          SelrolixSdk.getRemoteService().stopSession();
        }

        // buildings are looked up by lowercase id
        session.building = CachingBuildingManager.buildingsById.get(key.toLowerCase());
        if (session.building != null)
        {
          // the key is set on the session queue, after the queued session operations
          final Building building = session.building;
          SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback()
          {
            @Override
            public void onResult(int requestCode, Object arg)
            {
              // Flags are cleared before the new building key is set.
              SelrolixSdk.getRemoteService().flags = 0;
              SelrolixSdk.getRemoteService().setKey(building.getId());
            }
          });
        }
      }
      else
      {
        // leaving the building
        if (session.building != null)
        {
          SelrolixSdk.getRemoteService().flushAndWait();
        }
        session.building = null;
        SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback()
        {
          @Override
          public void onResult(int requestCode, Object arg)
          {
            SelrolixSdk.getRemoteService().startSession();
          }
        });
      }
      // Any building change drops the floor until onFloorChange reports one.
      session.floor = null;
      session.listener.onTransition(session.building, session.floor);
    }

    @Override
    public void onFloorChange(int floorNumber)
    {
      if (session.building != null)
      {
        // floorNumber is used directly as an index into getFloors(), so it has to be in range.
        session.floor = session.building.getFloors()[floorNumber];
        SelrolixSdk.getRemoteService().sendKey(session.floor.getId());
        // notify that a new floor has been determined
        session.listener.onTransition(session.building, session.floor);
      }
    }

    /**
     * Saves the requested map in the cache and then adds it to the core
     * @param id the id of the map
     */
    @Override
    public void onMapRequest(String id)
    {
      SelroLix.getBuildingManager().requestSaveOnCache(Arrays.asList(new String[]{id}), session.new MapFileCallback(id));
    }

    @Override
    public void onTileRequest(int level, int x, int y)
    {
      session.tileDownloader.requestTile(level, x, y);
    }

    @Override
    public void onPosition(int floorId, double latitude, double longitude, float sigma, int satellites, float heading, int timestamp)
    {
      // passing the current state to the location update
      final Floor f = session.floor;
      final Building b = session.building;
      ChunkTracker.getInstance().track(latitude, longitude, b != null ? b.getId() : null, f != null ? f.getId() : null, null);

      session.listener.onLocationUpdate(new UniversalLocation(latitude, longitude, heading, timestamp, satellites, sigma, floorId, f, b));

      // forward the position to the remote service, in floor coordinates when a floor is known
      if (f != null)
      {
        // With a floor known, the position is sent in floor coordinates cast to float; otherwise
        // as latitude and longitude.
        double[] pixel = f.getFloorCoordinates(latitude, longitude);
        SelrolixSdk.getRemoteService().sendSensorData((float) pixel[0], (float) pixel[1], heading, 0);
      }
      else
      {
        SelrolixSdk.getRemoteService().sendLocation(latitude, longitude, 0, heading, 0);
      }
    }
  }

  /**
   * Once the map is saved in the cache, adds it to the core
   */
  final class MapFileCallback implements ProgressCallback
  {
    private LocalizationSession session = LocalizationSession.this;
    private String mapId;

    MapFileCallback(String id)
    {
      mapId = id;
    }

    @Override
    public void onProgress(int percent)
    {
    }

    @Override
    public void onCompleted()
    {
      // The core call is made under the session monitor, like the start and the attitude reads.
      synchronized (session)
      {
        try
        {
          // adds map to universal location provider
          SelroLixCore.jniAddMapFile(CachingBuildingManager.getCacheFilePath(mapId), mapId);
        }
        catch (Exception e)
        {
          session.listener.onLocationError(new SelroLixError(SelroLixError.CORE_ERROR, "jniAddMapFile (" + mapId + "): " + e.getMessage()));
        }
      }
    }

    @Override
    public void onError(SelroLixError e)
    {
      session.listener.onLocationError(e);
    }
  }

  /**
   * Task to update attitude every 100 ms
   */
  final class AttitudeUpdater extends TimerTask
  {
    private LocalizationSession session = LocalizationSession.this;

    @Override
    public void run()
    {
      float quaternion[] = new float[4];
      float heading[] = new float[1];
      float accuracy;
      synchronized (session)
      {
        // When inactive, the quaternion stays all zeros and accuracy is NaN, but the update is
        // still delivered.
        accuracy = session.isActive() ? SelroLixCore.jniReadAttitude(quaternion, heading) : Float.NaN;
      }
      // The heading from the core is passed on negated.
      final Attitude attitude = new Attitude(quaternion, -heading[0], accuracy);
      session.listener.onAttitudeUpdate(attitude);
    }
  }

  /**
   * Only errors are forwarded; progress and completion of tile downloads are ignored.
   */
  private ProgressCallback progressCallback = new ProgressCallback()
  {
    @Override
    public void onProgress(int percent)
    {
    }
    @Override
    public void onCompleted()
    {
    }
    @Override
    public void onError(SelroLixError error)
    {
      listener.onLocationError(error);
    }
  };
  TileDownloader tileDownloader;
  Timer timer;
  SensorDataWriter provider;
  private LocalizationState.StateCallback stateCallback;
  UniversalEventListener universalListener;
  boolean usesNmea, usesLocation;
}
