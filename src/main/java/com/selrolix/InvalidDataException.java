package com.selrolix;

/**
 * Thrown when a server reply does not carry the expected status or data
 */
final class InvalidDataException extends SelroLixException {
}
