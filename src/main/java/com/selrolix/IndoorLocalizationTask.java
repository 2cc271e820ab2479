/*
 * Starts and stops native indoor localization as listeners come and go. In mode 0,
 * registerListener throws when no building is selected, or when the SDK is online but the session
 * is not connected. The first listener after a stop resets the cached location, directions and
 * route and calls startLocalization, which measures through the remote positioner, checks
 * calibration and starts the native core. unregisterListener calls stopLocalization when the last
 * listener leaves. localizationState goes 2 (stopped), 0 (starting), 1 (running), then back to 2,
 * and wait/notifyAll on this object let a stop that arrives during a start wait for it.
 */
package com.selrolix;

import android.content.Context;

final class IndoorLocalizationTask extends IndoorLocalizerImpl {
   IndoorLocalizationTask(Context context, SensorDataWriter writer) {
      super(context);
      this.locationSource = writer;
   }

   @Override
   final void startLocalization() {
      final SensorPositioner positioner = SelrolixSdk.getRemoteService();
      SensorPositioner.ScanResult result = positioner.measure(this.mode);
      if(result.error != null) {
         this.defaultListener.onLocationError(result.error);
      } else {
         int calibrationCode = SelroLixCore.jniCheckCalibration();
         // Any positive calibration code blocks the start and is turned into a SelroLixError by
         // CalibrationManager.errorForCode.
         if(calibrationCode > 0) {
            SelrolixSdk.getCalibrationManager();
            SelroLixError error = CalibrationManager.errorForCode(calibrationCode);
            this.defaultListener.onLocationError(error);
         } else {
            this.floorChanged = false;

            try {
               SelroLixCore.jniStartIndoorLocalization(this.jniListener, this.currentFloorLevel);
               this.localizationState = 1;
            } catch (Exception e) {
               SelroLixError error = new SelroLixError(SelroLixError.CORE_ERROR, "jniStartIndoorLocalization: " + e.getMessage());
               this.defaultListener.onLocationError(error);
               // Wakes a waiting stopLocalization even though the start failed; localizationState
               // stays 0, so that stop does not try to stop the core.
               this.notifyAll();
               return;
            }

            // Runs only after localizationState is 1, so a stop woken here sees a running core and
            // stops it.
            this.notifyAll();
            this.onKnownLocationSet();
            this.onKnownPositionSet();
            this.onKnownAttitudeSet();
            final IndoorLocalizationTask task = this;
            // The positioner's flags and key are applied later, through the session request queue,
            // not inline.
            SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
               @Override
               public final void onResult(int code, Object data) {
                  if(!task.isRunning()) return; // stopped before the queue came to it
                  positioner.flags = 0;
                  positioner.setKey(task.selectedId);
               }
            });
         }
      }
   }

   @Override
   final void stopLocalization() {
      // A state of 2 means already stopped, so repeated calls do nothing.
      if(this.localizationState != 2) {
         try {
            // wait for a pending start to finish
            if(this.localizationState == 0) {
               // unregisterListener calls this under the monitor, so wait releases it until
               // startLocalization's notifyAll.
               this.wait();
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            // Only a running core is stopped; errors from stopping the core or from flushing the
            // remote service are ignored.
            if(this.localizationState == 1) {
               this.localizationState = 2;

               try {
                  SelroLixCore.jniStopIndoorLocalization();
                  SelrolixSdk.getRemoteService().flushAndWait();
               } catch (Exception e) {
               }
            }
         }
      }
   }

   @Override
   public final synchronized void registerListener(IndoorLocalizer.Listener listener) {
      if(this.mode == 0 && (this.building == null || !SelroLix.isOffline() && !SelrolixSdk.session.isConnected())) {
         throw new BuildingNotSelectedException();
      } else {
         if(listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
            if(this.listeners.size() == 1 && this.localizationState == 2) {
               // Each restart first resets the sensor log path to the default replay path.
               SelrolixSdk.sensorLogger.setLogPath(ReplayPlaybackTask.defaultLogPath, true);
               this.localizationState = 0;
               this.attitudeTicks = 0;
               this.lastLocation = null;
               this.directions = null;
               this.route = null;
               this.startLocalization();
            }
         }

      }
   }

   @Override
   public final synchronized void unregisterListener(IndoorLocalizer.Listener listener) {
      if(this.listeners != null && !this.listeners.isEmpty()) {
         this.listeners.remove(listener);
         if(this.listeners.size() == 0) {
            this.stopLocalization();
         }

      }
   }
}
