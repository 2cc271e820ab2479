package com.selrolix;

/**
 * An exception thrown by a call to {@link CalibrationManager#endCalibration()}
 * when the calibration was not started yet.
 */
public class CalibrationNotStartedException extends SelroLixException {
	@Override
	public String getMessage() {
		// Fixed text; the exception carries no further detail.
		return "Calibration not started";
	}
}
