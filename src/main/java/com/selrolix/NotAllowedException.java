/*
 * Exception whose message is always the fixed text saying the operation is not allowed.
 */
package com.selrolix;

public class NotAllowedException extends SelroLixException {
    @Override
    public String getMessage() {
        return "Operation not allowed";
    }
}
