/*
 * Exception whose message is always the fixed text saying the Android context must not be null.
 */
package com.selrolix;

public class NullContextException extends SelroLixException {
    @Override
    public String getMessage() {
        return "Android context must not be null";
    }
}
