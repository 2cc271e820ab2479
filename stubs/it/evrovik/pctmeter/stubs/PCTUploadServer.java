package it.evrovik.pctmeter.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the PCT meter upload server (the whLifeWebServices host named by
 * SynchTrackeraImpl.meterServiceURL): an HTTP server on 127.0.0.1 that keeps the body of each POST to
 * savePCTInfo and answers 200, the status the SDK reads. The setting
 * {@code SynchTrackeraImpl.meterServiceURL = server.url()} points the SDK's upload at it.
 */
public class PCTUploadServer {
    public static final String PATH = "/whLifeWebServices/savePCTInfo";

    public final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public PCTUploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, exchange -> {
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post) {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(post ? 200 : 405, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }
}
