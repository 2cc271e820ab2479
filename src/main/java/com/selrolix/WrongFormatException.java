package com.selrolix;

/**
 * Thrown when a key or an id is not in the expected hexadecimal format
 */
public class WrongFormatException extends SelroLixException {

    @Override
    public String getMessage() {
        return "The specified key or id has a wrong format.";
    }
}
