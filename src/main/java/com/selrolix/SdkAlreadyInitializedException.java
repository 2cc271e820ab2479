/*
 * Exception whose message is always the fixed text saying the SDK is already initialized.
 */
package com.selrolix;

public class SdkAlreadyInitializedException extends SelroLixException {
    @Override
    public String getMessage() {
        return "Sdk already initialized";
    }
}
