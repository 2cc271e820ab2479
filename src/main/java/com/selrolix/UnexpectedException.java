package com.selrolix;

/**
 * <p>
 * This exception is thrown when an acquisition or a test path is ended or stopped
 * before anything was recorded, or when the test path endpoint has not been marked.
 * </p>
 */
public class UnexpectedException extends SelroLixException {

    @Override
    public String getMessage() {
        return "Unexpected acquisition state";
    }
}
