package com.selrolix;

/**
 * State changes of the SelroLix cloud connection, reported to a {@link ConnectionListener}.
 */
public enum ConnectionEvent {
    ESTABLISHED,
    CLOSED,
    LOST,
    OFFLINE,
    DOWNLOAD_BEGIN,
    DOWNLOAD_END
}
