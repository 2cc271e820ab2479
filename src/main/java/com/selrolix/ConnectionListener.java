package com.selrolix;

/**
 * Receives the state of the SelroLix cloud connection (see {@link SelroLix#setConnectionListener}).
 */
public interface ConnectionListener {
    void onConnectionEvent(ConnectionEvent event);
}
