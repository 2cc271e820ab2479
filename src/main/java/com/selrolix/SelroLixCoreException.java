/*
 * Unchecked exception carrying only a caller-supplied message, with a fixed serialVersionUID.
 */
package com.selrolix;

@SuppressWarnings("WeakerAccess")
class SelroLixCoreException extends RuntimeException {

	private static final long serialVersionUID = -3533037871344509379L;

	SelroLixCoreException(String message) {
		super(message);
	}
}
