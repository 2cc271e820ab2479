/*
 * Accepts only file names that begin with "calib-" and end with ".bin", the pattern
 * saveCalibration writes, so directory listings return stored calibration records.
 */
package com.selrolix;

import java.io.File;
import java.io.FilenameFilter;

final class CalibrationFileFilter implements FilenameFilter {
    @SuppressWarnings("unused")
    private CalibrationManager manager;
    
    CalibrationFileFilter(CalibrationManager manager) {
        this.manager = manager;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith("calib-") && name.endsWith(".bin");
    }
}
