package com.selrolix;

/**
 * Exception thrown when the user tries to select another building, or a floor
 * not belonging to the current building, while localization is running
 */
public class LocalizationRunningException extends SelroLixException {

	@Override
	public String getMessage() {
		// Fixed text covers both building and foreign-floor selection while running.
		return "Localization already started. You cannot select another building nor floor not belonging to the current building.";
	}
}
