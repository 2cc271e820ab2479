/*
 * Exception with a fixed message saying a building or floor must be selected.
 */
package com.selrolix;

public class BuildingNotSelectedException extends SelroLixException {
	
	public BuildingNotSelectedException() {}
	
	public String getMessage() {
		return "A building or a floor must be selected";
	}
	
}
