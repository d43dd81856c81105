/*
 * Stand-in for the back end, on 127.0.0.1: a POST /setFb whose JSON body holds fbtok is kept,
 * printed and answered 200; one without fbtok 400; anything else 404.
 * Alone: java stubs/backend/BackEndServer.java PORT
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackEndServer {

    /** The bodies of the setFb calls taken. */
    public final List<String> setFbCalls = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Starts on the port, 0 for a free one, and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod())
                && "/setFb".equals(exchange.getRequestURI().getPath())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            status = 400;
            if (body.contains("\"fbtok\":")) {
                setFbCalls.add(body);
                System.out.println("setFb " + body);
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("back end on 127.0.0.1:" + new BackEndServer().start(Integer.parseInt(args[0])));
    }
}
