/*
 * Stand-in for the LorroLix analytics endpoint, which can't be had here: an HTTP receiver on
 * 127.0.0.1 that checks each report's key id and signature by the README's scheme with its own
 * HMAC code, answers 401 when either is wrong, else prints the report body and answers 202.
 */
package ru.lorrolix.stubs.ingest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class IngestServer {

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java -jar ingest-server-1.0.0.jar <port> <key-id> <secret>");
            System.exit(2);
        }
        final String keyId = args[1];
        final byte[] secret = args[2].getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = read(exchange.getRequestBody());
                Headers headers = exchange.getRequestHeaders();
                String signature = String.valueOf(headers.getFirst("X-LorroLix-Signature"));
                boolean valid = keyId.equals(headers.getFirst("X-LorroLix-Key-Id"))
                        && MessageDigest.isEqual(expectedSignature(headers, body, secret).getBytes(StandardCharsets.UTF_8),
                        signature.getBytes(StandardCharsets.UTF_8));
                if (valid) {
                    System.out.println(new String(body, StandardCharsets.UTF_8));
                } else {
                    System.err.println("401: unknown key id or bad signature for report "
                            + headers.getFirst("X-LorroLix-Report-Id"));
                }
                exchange.sendResponseHeaders(valid ? 202 : 401, -1);
                exchange.close();
            }
        });
        server.start();
        System.err.println("ingest stand-in listening on " + server.getAddress());
    }

    private static String expectedSignature(Headers headers, byte[] body, byte[] secret) {
        try {
            String text = headers.getFirst("X-LorroLix-Integration-Id") + "\n"
                    + headers.getFirst("X-LorroLix-Key-Id") + "\n"
                    + headers.getFirst("X-LorroLix-Report-Id") + "\n"
                    + headers.getFirst("X-LorroLix-Timestamp") + "\n"
                    + headers.getFirst("X-LorroLix-Nonce") + "\n"
                    + hex(MessageDigest.getInstance("SHA-256").digest(body));
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return hex(hmac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte item : bytes) {
            text.append(Character.forDigit(item >> 4 & 0xF, 16)).append(Character.forDigit(item & 0xF, 16));
        }
        return text.toString();
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = input.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}
