/*
 * Holds the encoding mode and flag values for radio sample packets, and serializes samples into
 * them. A new object is in INDEXED mode with both flag fields at 0 until setState or
 * startWithCallback runs applyMode. startWithCallback switches to RAW and locks the mode until
 * reset returns it to INDEXED, and setState is ignored while the mode is locked. applyMode sets
 * the primary and secondary flags for the mode, setFlag toggles bit 8 in both, and encodeSamples
 * writes a header byte followed by one record per sample.
 */
package com.selrolix;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

class LocalizationState {
   static HashMap<String, Integer> stateIndexes = new HashMap();
   static HashMap<String, Integer> modeIndexes = new HashMap();
   protected StateCallback callback = null;
   protected int primaryFlags;
   protected int secondaryFlags;
   protected StateCallback startCallback = null;
   private boolean started = false;
   private int state;

   protected LocalizationState() {
      this.state = Mode.INDEXED;
   }

   /**
    * Example: INDEXED gives primary 4 and secondary 4; RAW gives primary 5 and secondary 6. A bit
    * 8 set earlier by setFlag is dropped, so setFlag has to be applied again after a mode change.
    */
   private void applyMode(int mode) {
      byte flags;
      if(mode == Mode.INDEXED) {
         flags = 4;
         this.primaryFlags = 4;
      } else {
         this.primaryFlags = 5;
         flags = 6;
      }

      this.secondaryFlags = flags;
   }

   final void reset() {
      if(this.started) {
         this.started = false;
         this.startCallback = null;
         this.setState(Mode.INDEXED);
      }
   }

   final void setState(int newState) {
      if(!this.started) {
         this.state = newState;
         this.applyMode(newState);
      }
   }

   final void setCallback(StateCallback newCallback) {
      this.callback = newCallback;
   }

   /**
    * Bit 8 is the same bit encodeSamples tests in its header argument; for example secondaryFlags
    * 6 becomes 14 when enabled and 6 again when disabled.
    */
   final void setFlag(boolean enabled) {
      int flags;
      if(enabled) {
         this.primaryFlags |= 8;
         flags = this.secondaryFlags | 8;
      } else {
         this.primaryFlags &= ~8;
         flags = this.secondaryFlags & ~8;
      }

      this.secondaryFlags = flags;
   }

   /**
    * Returns null on an IOException, or in INDEXED mode when the index map is null or empty. In
    * INDEXED mode, samples whose label has no index are left out. When header bit 8 is set, each
    * record also carries the first and second values.
    */
   final byte[] encodeSamples(TileInfo[] samples, HashMap<String, Integer> indexes, int header) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         output.writeByte(header);
         int count = samples.length;

         for(int position = 0; position < count; ++position) {
            TileInfo sample = samples[position];
            if(this.state == Mode.RAW) {
               // Raw labels are written with the platform default charset and no length prefix, so
               // the reader has to know the label width.
               output.write(sample.getLabel().getBytes());
               output.writeByte(sample.getType());
               if((header & 8) != 0) {
                  // lower three bytes of each value
                  output.write(ByteBuffer.allocate(4).putInt(sample.getFirstValue()).array(), 1, 3);
                  output.write(ByteBuffer.allocate(4).putInt(sample.getSecondValue()).array(), 1, 3);
               }
            } else if(indexes != null && !indexes.isEmpty()) {
               Integer index = indexes.get(sample.getLabel());
               if(index != null) {
                  // Only the low three bytes of the big-endian int are written, so indexes from 0
                  // to 16777215 survive and larger ones lose their top byte.
                  output.write(ByteBuffer.allocate(4).putInt(index.intValue()).array(), 1, 3);
                  output.writeByte(sample.getType());
                  if((header & 8) != 0) {
                     output.write(ByteBuffer.allocate(4).putInt(sample.getFirstValue()).array(), 1, 3);
                     output.write(ByteBuffer.allocate(4).putInt(sample.getSecondValue()).array(), 1, 3);
                  }
               }
            } else {
               return null;
            }
         }

         // Closing flushes the DataOutputStream before the bytes are taken; closing a
         // ByteArrayOutputStream has no effect on its contents.
         output.close();
         buffer.close();
         return buffer.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Only the first call after a reset takes effect: it records the callback and forces RAW mode.
    */
   final void startWithCallback(StateCallback newCallback) {
      if(!this.started) {
         this.started = true;
         this.startCallback = newCallback;
         this.state = Mode.RAW;
         this.applyMode(Mode.RAW);
      }
   }

   static final class Mode {
      public static final int INDEXED = 1;
      public static final int RAW = 2;
      // the localizers send the radio samples indexed by the emitters the core registered
      public static final int RUNNING = INDEXED;
      public static final int SEAMLESS = INDEXED;
      public static final int UNIVERSAL_NAV = INDEXED;
   }

   interface StateCallback {
      void onError(SelroLixError error);

      boolean isActive();
   }
}
