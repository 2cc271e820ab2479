/*
 * Extends SensorManager2 so that, besides the usual dispatch to listeners, accelerometer,
 * magnetometer, gyroscope and pressure samples, Wi-Fi and beacon scans, location fixes and notes
 * are appended as semicolon-separated lines to a log file. The file is opened by startSensors, or
 * on demand by writeLocation and writeNote, and closed by stopSensors, so each start opens a new
 * file. Each record starts with a one-letter tag and a time in milliseconds.
 */
package com.selrolix;

import android.content.Context;
import android.location.Location;
import android.util.Base64;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

final class SensorLogger extends SensorManager2 {

    BufferedWriter writer;
    /**
     * Keeps openLog from reopening; stopSensors clears it after closing.
     */
    private boolean opened;

    SensorLogger(Context context) {
        super(context);
    }

    /**
     * Does nothing while a file is open. An empty logPath falls back to defaultLogPath, and the
     * name gets "-" plus currentTimeMillis plus ".log". Any failure leaves opened false, so the
     * next call tries again.
     */
    private void openLog()
    {
        if (opened)
            return;

        try {
            if (logPath.equals(""))
                logPath = defaultLogPath;

            this.writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(logPath + "-" + System.currentTimeMillis() + ".log")));
            this.opened = true;
        } catch (Exception e) {}
    }

    /**
     * Packs one type byte, then for each sample its label's bytes in the default charset followed
     * by getType() as a 4-byte big-endian float, and returns single-line Base64. An empty array
     * gives only the type byte, four Base64 characters; an exception returns null.
     */
    private static String encodeSamples(TileInfo[] samples, int type) {
        String base64 = "";
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeByte(type);
            for (TileInfo sample : samples) {
                dos.write(sample.getLabel().getBytes());
                dos.writeFloat(sample.getType());
            }
            baos.flush();
            dos.flush();
            dos.close();
            baos.close();
            // The DataOutputStream writes straight into baos, so its bytes are complete after the
            // flushes and closes above.
            base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            base64 = null;
        }
        return base64;
    }

    /**
     * Writes "prefix;elapsed;;;base64;;;" timed by getElapsed; unlike location and note records it
     * is not flushed here, so it reaches disk on a later flush or close.
     */
    private void writeRecord(String prefix, int type, TileInfo[] samples) {
        try {
            String base64 = encodeSamples(samples, type);
            String record = String.format("%s;%d;;;%s;;;\n",
                    prefix, this.getElapsed(), base64);
            this.writer.write(record);
        } catch (Exception e) {
        }
    }

    /**
     * Listeners get the sample first, then it is logged. Types 0, 1, 2 and 4 get tags A, M, G and
     * P; other types keep an empty prefix and are not written.
     */
    @Override
    final synchronized void dispatchSensor(int type, int timeMillis, float[] values) {
        super.dispatchSensor(type, timeMillis, values);

        try {
            String prefix = "";
            switch (type) {
                case 0:
                    prefix = "A";
                    break;
                case 1:
                    prefix = "M";
                    break;
                case 2:
                    prefix = "G";
                    break;
                case 4:
                    prefix = "P";
                    break;
            }
            if (prefix != "") {
                // Uses 15 decimals; when values has fewer than three entries the last two columns
                // are 0. String.format follows the default locale, which may print decimal commas,
                // so replaceAll turns them into dots.
                String record = String.format("%s;%d;;;%.15f;%.15f;%.15f;\n",
                        prefix, timeMillis, values[0], values.length > 2 ? values[1] : 0f, values.length > 2 ? values[2] : 0f).replaceAll(",", ".");
                this.writer.write(record);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an S record with latitude and longitude to 7 decimals and altitude, bearing, speed
     * and accuracy to 3, flushed at once.
     */
    final synchronized void writeLocation(Location location) {
        openLog();

        try {
            String record = String.format("S;%d;;;%.7f;%.7f;%.3f;%.3f;%.3f;%.3f;\n",
                    this.getElapsed(),
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAltitude(),
                    location.getBearing(),
                    location.getSpeed(),
                    location.getAccuracy()).replaceAll(",", ".");
            this.writer.write(record);
            this.writer.flush();
        } catch (Exception e) {
        }
    }

    final synchronized void writeNote(String note) {
        openLog();

        try {
            String record = String.format("N;%d;;;%s\n",
                    this.getElapsed(), note);
            this.writer.write(record);
            this.writer.flush();
        } catch (Exception e) {
        }
    }

    /**
     * The B record is written right away even when super posts nothing because the session is not
     * running; listeners receive the beacons later on the sensor thread.
     */
    @Override
    public final synchronized void dispatchBeacons(TileInfo[] beacons) {
        super.dispatchBeacons(beacons);
        writeRecord("B", 2, beacons);
    }

    /**
     * Super delivers the results to listeners synchronously, then they are logged as type 1 with
     * tag W.
     */
    @Override
    public final synchronized void dispatchWifi(TileInfo[] hotspots) {
        super.dispatchWifi(hotspots);
        writeRecord("W", 1, hotspots);
    }

    @Override
    final void startSensors() {
        // The file is opened before super starts the session, so the writer exists before any
        // sample arrives.
        this.openLog();
        super.startSensors();
    }

    @Override
    final void stopSensors() {
        super.stopSensors();

        // The file is flushed and closed only if it was opened.
        if (!this.opened)
            return;

        try {
            this.writer.flush();
            this.writer.close();
        } catch (Exception e) {
            // If flushing fails, close is still attempted so the file handle is released.
            try {
                this.writer.close();
            } catch (Exception e1) {
            }
        }
        // Cleared even after a failed close, so the next startSensors opens a new file.
        this.opened = false;
    }
}
