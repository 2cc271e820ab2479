/*
 * Orders files by File.lastModified ascending, so uploadStoredCalibrations handles the oldest
 * calibration files first; equal modification times compare as 0.
 */
package com.selrolix;

import java.io.File;
import java.util.Comparator;

final class ModifiedTimeComparator implements Comparator {
    @SuppressWarnings("unused")
    private CalibrationManager manager;
    
    ModifiedTimeComparator(CalibrationManager manager) {
        this.manager = manager;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        File f1 = (File)o1;
        File f2 = (File)o2;
        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
    }
}
