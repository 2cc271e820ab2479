package com.selrolix;

/**
 * Exception returned when the external storage is unavailable
 */
public class InvalidExternalStorageException extends SelroLixException {

    @Override
    public String getMessage() {
        // Fixed text; it does not give the cause of the failure.
        return "External storage is unavailable";
    }
}
