/*
 * Starts and stops native outdoor localization as listeners register and unregister. The first
 * listener after a stop sets status to 0 and calls onStart. onStart measures through the remote
 * positioner, checks calibration and starts the native core. It then subscribes locationSink to
 * location updates, and to building updates when the measurement code has bit 512, marks the
 * native adapter active and queues the positioner session start. onStop, run when the last
 * listener leaves, removes those subscriptions, stops the core and the positioner session, and
 * leaves status 2.
 */
package com.selrolix;

import android.content.Context;

final class OutdoorLocalizationTask extends OutdoorLocalizerImpl {
   int locationFlags;

   OutdoorLocalizationTask(Context context, SensorDataWriter writer) {
      super(context);
      this.locationSink = writer;
   }

   @Override
   final void onStart() {
      final SensorPositioner positioner = SelrolixSdk.getRemoteService();
      SensorPositioner.ScanResult result = positioner.measureWithMode(this.mode);
      if(result.error != null) {
         this.forwarder.onLocationError(result.error);
      } else {
         int calibrationCode = SelroLixCore.jniCheckCalibration();
         // Any positive calibration code blocks the start and goes to the forwarder as an error.
         if(calibrationCode > 0) {
            SelrolixSdk.getCalibrationManager();
            SelroLixError error = CalibrationManager.errorForCode(calibrationCode);
            this.forwarder.onLocationError(error);
         } else {
            // The measurement code is kept; its bit 512 also decides whether building updates are
            // subscribed below.
            this.locationFlags = result.code;
            SelroLixCore.jniSetParameter((short)6, 1);

            try {
               SelroLixCore.jniStartOutdoorLocalization(this.nativeAdapter);
            } catch (Exception e) {
               SelroLixError error = new SelroLixError(SelroLixError.CORE_ERROR, "jniStartOutdoorLocalization: " + e.getMessage());
               this.forwarder.onLocationError(error);
               // After a failed core start, status stays 0, so a later onStop does nothing.
               return;
            }

            SelrolixSdk.storage.addLocationListener(this.locationSink);
            boolean hasNmea;
            // Example: code 0x2A0 (672) has bit 512 set and adds the building listener; code 0x0A0
            // (160) does not.
            if((result.code & 512) != 0) {
               hasNmea = true;
            } else {
               hasNmea = false;
            }

            this.usesNmea = hasNmea;
            if(this.usesNmea) {
               SelrolixSdk.storage.addBuildingListener(this.locationSink);
            }

            this.status = 1;
            this.nativeAdapter.active = true;
            this.onKnownPositionSet();
            // The positioner session starts through the request queue, after the local setup above
            // is done.
            SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
               @Override
               public final void onResult(int code, Object data) {
                  positioner.startSession();
               }
            });
         }
      }
   }

   @Override
   final void onStop() {
      // Only status 1 is torn down. usesNmea, as set at start, decides whether the building
      // listener is removed, matching what onStart added.
      if(this.status != 2) {
         if(this.status == 1) {
            this.status = 2;
            this.nativeAdapter.active = false;
            SelrolixSdk.storage.removeLocationListener(this.locationSink);
            if(this.usesNmea) {
               SelrolixSdk.storage.removeBuildingListener(this.locationSink);
            }

            try {
               // A core stop error is ignored, so the positioner session is still stopped.
               SelroLixCore.jniStopOutdoorLocalization();
            } catch (SelroLixCoreException e) {
            }

            final SensorPositioner positioner = SelrolixSdk.getRemoteService();
            positioner.stopSession();
         }

      }
   }

   @Override
   public final synchronized void registerListener(OutdoorLocalizer.Listener listener) {
      if(listener != null && !this.listeners.contains(listener)) {
         this.listeners.add(listener);
         // A restart happens only when status is 2, the value onStop leaves behind.
         if(this.listeners.size() == 1 && this.status == 2) {
            SelrolixSdk.sensorLogger.setLogPath(ReplayPlaybackTask.defaultLogPath, true);
            this.status = 0;
            this.onStart();
         }
      }

   }

   @Override
   public final synchronized void unregisterListener(OutdoorLocalizer.Listener listener) {
      if(this.listeners != null && !this.listeners.isEmpty()) {
         this.listeners.remove(listener);
         if(this.listeners.size() == 0) {
            this.onStop();
         }

      }
   }
}
