package com.selrolix;

/**
 * <p>
 * This exception is thrown when the acquisition has not been started.
 * </p>
 */
public class AcquisitionNotBeganException extends SelroLixException {

    @Override
    public String getMessage() {
        return "Acquisition not began";
    }
}
