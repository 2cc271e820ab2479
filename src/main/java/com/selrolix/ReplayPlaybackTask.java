/*
 * Replays a recorded sensor log in place of live sensors. startSensors opens the file at logPath,
 * defaulting to defaultLogPath. readTask then reads one semicolon-separated line per run on
 * sensorHandler, dispatches it by its first field, and reschedules itself after replayDelay.
 * Depending on that field, a line becomes dispatchWifi or dispatchBeacons samples, a recordEvent
 * message, a location for gpsListener, or a three-axis onRawSensor reading. Playback ends at end
 * of file, on any parse or I/O error, or when stopSensors clears running and removes the pending
 * read. The start and stop overrides only set or clear bits in activeMask, which readTask never
 * checks.
 */
package com.selrolix;

import android.content.Context;
import android.location.Location;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

final class ReplayPlaybackTask extends SensorManager2 {
   /**
    * Opened by startSensors and closed either by readTask at end of input or by stopSensors.
    */
   BufferedReader reader;
   private Runnable readTask;

   ReplayPlaybackTask(Context context) {
      super(context);
      final ReplayPlaybackTask task = this;
      // Each run handles exactly one line while holding the task's monitor, so setLogPath, which
      // locks the same object, cannot swap the reader in the middle of a line.
      this.readTask = new Runnable() {
         @Override
         public final void run() {
            try {
               synchronized (task) {
                  String line = task.reader.readLine();
                  // End of file or a cleared running flag ends playback: the reader is closed and
                  // no further read is scheduled.
                  if(!task.running || line == null) {
                     task.running = false;
                     task.reader.close();
                     return;
                  }

                  String[] fields = line.split(";");
                  // Example: a line of only separators such as ";;;" splits to zero fields and is
                  // skipped, while an empty line gives one empty field that matches no type.
                  if(fields.length == 0) {
                     task.scheduleNextRead();
                     return;
                  }

                  byte recordType = -1;
                  // A one-character string's hashCode is its character code, for example "A" is
                  // 65, so each case stands for one letter and equals confirms it.
                  switch(fields[0].hashCode()) {
                  case 65:
                     if(fields[0].equals("A")) {
                        recordType = 5;
                     }
                     break;
                  case 66:
                     if(fields[0].equals("B")) {
                        recordType = 1;
                     }
                     break;
                  case 71:
                     if(fields[0].equals("G")) {
                        recordType = 6;
                     }
                     break;
                  case 72:
                     if(fields[0].equals("H")) {
                        recordType = 4;
                     }
                     break;
                  case 77:
                     if(fields[0].equals("M")) {
                        recordType = 7;
                     }
                     break;
                  case 78:
                     if(fields[0].equals("N")) {
                        recordType = 2;
                     }
                     break;
                  case 83:
                     if(fields[0].equals("S")) {
                        recordType = 3;
                     }
                     break;
                  case 87:
                     if(fields[0].equals("W")) {
                        recordType = 0;
                     }
                     break;
                  case 80:
                     if(fields[0].equals("P")) {
                        recordType = 8;
                     }
                  }

                  // Letter to type: W 0, B 1, N 2, S 3, H 4, A 5, G 6, M 7, P 8. H lines and
                  // unknown letters (type -1) are read but dispatch nothing, and no case reads
                  // fields 2 or 3.
                  switch(recordType) {
                  case 0:
                     // Field 4 holds base64 sample data; W records use 17-byte labels and B
                     // records 40-byte labels.
                     task.dispatchWifi(decodeSamples(fields[4], 17));
                     break;
                  case 1:
                     task.dispatchBeacons(decodeSamples(fields[4], 40));
                     break;
                  case 2:
                     // Field 1 is the time and field 4 the message, so a message containing ';' is
                     // cut at the first one.
                     long messageTime = Long.parseLong(fields[1]);
                     String message = fields[4];
                     SelrolixSdk.storage.recordEvent(message, messageTime);
                     break;
                  case 3:
                     // S layout: 1 time, 4 latitude, 5 longitude, 6 altitude, 7 bearing, 8 speed,
                     // 9 accuracy. A shorter line throws ArrayIndexOutOfBoundsException, which
                     // stops playback.
                     long locationTime = Long.parseLong(fields[1]);
                     Location location = new Location("selrolix");
                     location.setLatitude(Double.parseDouble(fields[4]));
                     location.setLongitude(Double.parseDouble(fields[5]));
                     location.setAltitude(Float.parseFloat(fields[6]));
                     location.setBearing(Float.parseFloat(fields[7]));
                     location.setSpeed(Float.parseFloat(fields[8]));
                     location.setAccuracy(Float.parseFloat(fields[9]));
                     location.setTime(locationTime);
                     SelrolixSdk.storage.gpsListener.onLocationChanged(location);
                     break;
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                     // The timestamp is parsed as an int, so a value above 2147483647 throws
                     // NumberFormatException and ends playback.
                     int timestamp = Integer.parseInt(fields[1]);
                     float[] values = new float[]{Float.parseFloat(fields[4]), Float.parseFloat(fields[5]), Float.parseFloat(fields[6])};
                     byte sensor = -1;
                     // Each of A, G, M and P maps to its own sensor code for onRawSensor, and
                     // every replayed reading passes false as the last argument.
                     switch(fields[0].hashCode()) {
                     case 65:
                        if(fields[0].equals("A")) {
                           sensor = 0;
                        }
                        break;
                     case 71:
                        if(fields[0].equals("G")) {
                           sensor = 1;
                        }
                        break;
                     case 77:
                        if(fields[0].equals("M")) {
                           sensor = 2;
                        }
                        break;
                     case 80:
                        if(fields[0].equals("P")) {
                           sensor = 3;
                        }
                     }

                     switch(sensor) {
                     case 0:
                        task.onRawSensor(1, timestamp, values, false);
                        break;
                     case 1:
                        task.onRawSensor(4, timestamp, values, false);
                        break;
                     case 2:
                        task.onRawSensor(2, timestamp, values, false);
                        break;
                     case 3:
                        task.onRawSensor(6, timestamp, values, false);
                     }
                  }
               }

               // Every handled line, even one skipped or with an unknown type, schedules the next
               // read.
               task.scheduleNextRead();
            } catch (Exception e) {
               e.printStackTrace();
               synchronized (task) {
                  task.running = false;
               }
            }

         }
      };
   }

   /**
    * Lines are paced by replayDelay, not by the timestamps in the log.
    */
   private void scheduleNextRead() {
      this.sensorHandler.postDelayed(this.readTask, this.replayDelay);
   }

   /**
    * Expects one header byte, then records of labelLength label bytes followed by a 4-byte
    * big-endian float. Example with labelLength 17: a 43-byte payload is 1 header byte plus two
    * 21-byte records. The float is narrowed to byte, so 12.7 becomes 12 and 300.0 becomes 44. A
    * trailing partial record still yields a sample padded with zero bytes.
    */
   static TileInfo[] decodeSamples(String encoded, int labelLength) throws Exception {
      byte[] data = Base64.decode(encoded, 0);
      ByteArrayInputStream input = new ByteArrayInputStream(data);
      ArrayList samples = new ArrayList();
      // skip the header byte
      input.read();

      while(input.available() > 0) {
         byte[] labelBytes = new byte[labelLength];
         input.read(labelBytes);
         String label = new String(labelBytes);
         byte[] valueBytes = new byte[4];
         input.read(valueBytes);
         byte value = (byte) ByteBuffer.wrap(valueBytes).order(ByteOrder.BIG_ENDIAN).getFloat();
         TileInfo sample = new TileInfo(label, value);
         samples.add(sample);
      }

      TileInfo[] result = new TileInfo[samples.size()];
      int index = 0;

      // Copies the list into an array in insertion order.
      for(Iterator iterator = samples.iterator(); iterator.hasNext(); result[index++] = (TileInfo)iterator.next()) {
      }

      return result;
   }

   /**
    * activeMask bits: 1 accelerometer, 2 magnetometer, 4 gyroscope.
    */
   @Override
   final void startAccelerometer() {
      this.activeMask |= 1;
   }

   @Override
   final synchronized void setLogPath(String path, boolean persistent) {
      int changed;
      if(!path.equals(logPath)) {
         changed = 1;
      } else {
         changed = 0;
      }

      logPath = path;
      if(changed != 0 && this.running) {
         this.stopSensors();
         this.startSensors();
      }

   }

   @Override
   final void startMagnetometer() {
      this.activeMask |= 2;
   }

   @Override
   final void startGyroscope() {
      this.activeMask |= 4;
   }

   /**
    * This override and the other empty ones do nothing; P lines still replay pressure readings
    * regardless.
    */
   @Override
   final void startPressure() {
   }

   @Override
   final void startTemperature() {
   }

   @Override
   final void startHub() {
   }

   @Override
   final void stopAccelerometer() {
      // -2, -3 and -5 are ~1, ~2 and ~4, so each stop clears only its own activeMask bit.
      this.activeMask &= -2;
   }

   @Override
   final void stopMagnetometer() {
      this.activeMask &= -3;
   }

   @Override
   final void stopGyroscope() {
      this.activeMask &= -5;
   }

   @Override
   final void stopPressure() {
   }

   @Override
   final void stopTemperature() {
   }

   @Override
   final void startBarometer() {
   }

   @Override
   final void startScanner() {
   }

   @Override
   final void stopBarometer() {
   }

   @Override
   final void stopScanner() {
   }

   @Override
   final void stopHub() {
   }

   /**
    * Does nothing if already running. An empty logPath falls back to defaultLogPath; if the file
    * cannot be opened, running is cleared and no read is scheduled.
    */
   @Override
   final void startSensors() {
      if(!this.running) {
         this.resetState();
         this.firstEventTime = -1L;
         this.firstEventSeen = false;
         this.running = true;

         try {
            if(logPath.equals("")) {
               logPath = defaultLogPath;
            }

            this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(logPath)));
            this.scheduleNextRead();
         } catch (Exception e) {
            this.running = false;
            return;
         }
      }
   }

   /**
    * Removes any pending read before closing the reader; close errors are ignored.
    */
   @Override
   final void stopSensors() {
      if(this.running) {
         this.running = false;
         this.resetState();
         this.sensorHandler.removeCallbacks(this.readTask);
         try {
            this.reader.close();
         } catch (Exception e) {
         }
      }
   }
}
