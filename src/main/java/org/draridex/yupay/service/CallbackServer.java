/*
 * Runs an HTTP server that sends each request to the handler registered for its exact path and
 * writes back the status and body the handler returns. Handlers are added with registerHandler,
 * start binds the configured port and stop releases it. Unknown paths get 404, and an exception
 * from a handler gets 500.
 */
package org.draridex.yupay.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.draridex.yupay.Yupay;

/**
 * HTTP server for the payment platforms' notifications: each registered path goes to its
 * handler, any other path answers 404. Nothing is bound until start().
 */
public class CallbackServer {

    /**
     * Receives the raw exchange and reads the method, headers and body itself; serve then writes
     * the response.
     */
    public interface CallbackHandler {
        CallbackResult handle(HttpExchange exchange);
    }

    public static class CallbackResult {
        private final int status;
        private final String body;

        public CallbackResult(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Yupay plugin;
    private final Map<String, CallbackHandler> handlers = new HashMap<>();
    private HttpServer server;

    public CallbackServer(Yupay plugin) {
        this.plugin = plugin;
    }

    public void registerHandler(String path, CallbackHandler handler) {
        handlers.put(path, handler);
    }

    public void start() {
        int port = plugin.getConfig().getInt("callback-server.port", 8080);
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
            // One root context catches every path, and serve does the exact match, so a path with
            // a trailing slash gets 404.
            server.createContext("/", this::serve);
            server.start();
            plugin.getLogger().info("回调服务器已启动，端口: " + port + "，路径: " + handlers.keySet());
        } catch (IOException e) {
            // Left null after a bind failure, so stop then does nothing.
            server = null;
            plugin.getLogger().severe("回调服务器启动失败，端口: " + port + " - " + e.getMessage());
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        // getPath leaves out the query string, so a path followed by "?x=1" still finds its
        // handler.
        CallbackHandler handler = handlers.get(exchange.getRequestURI().getPath());
        CallbackResult result;
        if (handler == null) {
            result = new CallbackResult(404, "Not Found");
        } else {
            try {
                result = handler.handle(exchange);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "回调处理异常", e);
                result = new CallbackResult(500, "failure");
            }
        }
        byte[] body = result.body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells the server that no body follows; it is used for an empty string.
        exchange.sendResponseHeaders(result.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            plugin.getLogger().info("回调服务器已停止");
        }
    }
}
