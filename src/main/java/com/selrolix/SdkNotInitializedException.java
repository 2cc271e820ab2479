/*
 * Exception whose message is always the fixed text saying the SDK must be initialized.
 */
package com.selrolix;

public class SdkNotInitializedException extends SelroLixException {
    @Override
    public String getMessage() {
        return "Sdk must be initialized";
    }
}
