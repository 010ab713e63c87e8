package ru.lorrolix.analytics;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** A test endpoint on a free loopback port: keeps each request and answers with the set reply. */
public final class Receiver implements AutoCloseable {
    public volatile int status = 202;
    public volatile String retryAfter;
    public volatile String answer = "";
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public Receiver() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                requests.add(new Request(exchange.getRequestHeaders(), body.hasNext() ? body.next() : ""));
                if (retryAfter != null) exchange.getResponseHeaders().set("Retry-After", retryAfter);
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
    }

    public URI endpoint() {
        return URI.create("http://localhost:" + server.getAddress().getPort() + "/ingest");
    }

    public Request next() throws InterruptedException {
        Request request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(request, "no request reached the endpoint");
        return request;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static final class Request {
        public final Headers headers;
        public final String body;

        Request(Headers headers, String body) {
            this.headers = headers;
            this.body = body;
        }
    }
}
