package com.selrolix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The session with the SelroLix server: its connection, and the jobs that use it, run one at a
 * time on one worker thread that holds this queue's monitor.
 */
final class RequestQueue {
    interface RequestCallback {
        void onResult(int code, Object data);
    }

    private static ExecutorService worker;

    volatile ServerConnection connection;
    String username = "";
    String password = "";

    static void init() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "SelroLixSession");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
    }

    /**
     * Runs the callback on the worker once the connection is ensured: with 85 when it is usable,
     * else with the error code. When connect is false, only the current connection is used.
     */
    void enqueue(final boolean connect, final RequestCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (RequestQueue.this) {
                    int code;
                    if (isConnected()) {
                        code = 85;
                    } else if (connect) {
                        code = open(false);
                    } else {
                        code = SelroLixError.CONNECTION_ERROR;
                    }
                    callback.onResult(code, null);
                }
            }
        });
    }

    /** Opens a new connection, with the device information unless fullHandshake is set. */
    void connect(final boolean fullHandshake, final RequestCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (RequestQueue.this) {
                    callback.onResult(open(fullHandshake), null);
                }
            }
        });
    }

    void restart() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (RequestQueue.this) {
                    open(false);
                }
            }
        });
    }

    private int open(boolean fullHandshake) {
        disconnect();
        try {
            ServerConnection opened = new ServerConnection(fullHandshake);
            if (!opened.isAccepted() && !opened.isValid()) {
                opened.disconnect();
                return opened.status & 0xFF;
            }
            connection = opened;
            // the handshake's options (none when plainly accepted) switch the background telemetry
            String options = opened.isValid() ? opened.getResponse() : "";
            UsageLogger.getInstance().applyConfig(options);
            ChunkTracker.getInstance().parseConfig(options);
            return 85;
        } catch (Exception e) {
            return SelroLixError.CONNECTION_ERROR;
        }
    }

    /** Says goodbye to the server and drops the connection; a request running on it fails. */
    void disconnect() {
        ServerConnection current = connection;
        connection = null;
        if (current != null) {
            try {
                current.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /** Forgets the connection, which the caller has closed already. */
    void reset() {
        connection = null;
    }

    boolean isConnected() {
        ServerConnection current = connection;
        return current != null && current.isConnected();
    }

    /** The id of the next request: the number of replies read so far on this connection. */
    int getRequestId() {
        return connection.getMessageCount();
    }

    /** Sends the request written so far and reads the reply's header; returns its status. */
    int sendRequest(int cmd, int id) throws Exception {
        connection.getOutput().flush();
        return connection.readStatus();
    }

    SelroLixError getError(int code) {
        return new SelroLixError(code);
    }
}
