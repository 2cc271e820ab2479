/*
 * Declares a final SelroLixException subtype that adds no members.
 */
package com.selrolix;

final class SelroLixRuntimeException extends SelroLixException {

}
