/*
 * Exception whose message is always the fixed text about nested actions.
 */
package com.selrolix;

public class NestedActionException extends SelroLixException {
    @Override
    public String getMessage() {
        return "Nested actions";
    }
}
