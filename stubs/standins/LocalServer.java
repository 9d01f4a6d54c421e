/*
 * Base of the local HTTP servers that stand in for outside servers: each listens on 127.0.0.1 at a
 * free port and answers its paths with handlers. A run points the code's server setting at url().
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public abstract class LocalServer {
    private final HttpServer server;

    /** Answers a request, given its exchange and body, with the reply body. */
    protected interface Handler {
        String handle(HttpExchange exchange, String body) throws Exception;
    }

    /** A refusal, answered with its code and message as the body. */
    protected static class Refused extends Exception {
        final int code;

        Refused(int code, String body) {
            super(body);
            this.code = code;
        }
    }

    protected LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }

    protected void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            int code = 200;
            String reply;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply = handler.handle(exchange, body);
            } catch (Refused e) {
                code = e.code;
                reply = e.getMessage();
            } catch (Exception e) {
                code = 400;
                reply = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    public LocalServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
