package com.selrolix;

/**
 * Super class for all exceptions thrown by SelroLix sdk
 */
public abstract class SelroLixException extends RuntimeException {
}
