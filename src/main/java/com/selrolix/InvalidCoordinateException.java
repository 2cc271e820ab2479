package com.selrolix;

/**
 * Thrown when an invalid coordinate is specified
 */
public class InvalidCoordinateException extends SelroLixException {

    @Override
    public String getMessage() {
        // Fixed text; it does not include the rejected coordinate.
        return "The specified coordinate is not valid.";
    }
}
