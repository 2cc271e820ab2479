package com.selrolix;

/**
 * Thrown when a listener is not found
 */
public class ListenerNotFoundException extends SelroLixException {

    @Override
    public String getMessage() {
        // Fixed text; it does not name the missing listener.
        return "Listener not found";
    }
}
