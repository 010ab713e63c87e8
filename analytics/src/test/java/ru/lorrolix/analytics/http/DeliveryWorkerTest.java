package ru.lorrolix.analytics.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.lorrolix.analytics.storage.FileOutbox;

class DeliveryWorkerTest {
    private TransportResponse response;

    private final HttpTransport transport = new HttpTransport() {
        @Override
        public TransportResponse post(URI endpoint, Map<String, String> headers, byte[] body) throws IOException {
            if (response == null) throw new IOException("connection refused");
            return response;
        }
    };

    @Test
    void outcomesFollowTheStatus(@TempDir Path folder) throws IOException {
        FileOutbox outbox = new FileOutbox(folder, 1024L * 1024L);
        DeliveryWorker worker = new DeliveryWorker(URI.create("https://ingest.example/v1"), "integration",
                "key", "secret", outbox, transport);
        assertEquals(DeliveryOutcome.IDLE, worker.deliverOnce(1L, "nonce"));
        outbox.append("r1", "{}".getBytes(StandardCharsets.UTF_8));

        response = null;
        assertEquals(DeliveryOutcome.RETRY, worker.deliverOnce(1L, "nonce"));
        response = new TransportResponse(503, "30");
        assertEquals(DeliveryOutcome.RETRY, worker.deliverOnce(1L, "nonce"));
        response = new TransportResponse(403, null);
        assertEquals(DeliveryOutcome.AUTHENTICATION_REJECTED, worker.deliverOnce(1L, "nonce"));
        assertEquals(1, outbox.peek(10, 1024).size());

        response = new TransportResponse(413, null, "work_budget");
        assertEquals(DeliveryOutcome.PERMANENT_REJECTION, worker.deliverOnce(1L, "nonce"));
        outbox.append("r2", "{}".getBytes(StandardCharsets.UTF_8));
        response = new TransportResponse(409, null, "duplicate");
        assertEquals(DeliveryOutcome.PERMANENT_REJECTION, worker.deliverOnce(1L, "nonce"));
        assertEquals(1, reasons(folder, "work_budget"));
        assertEquals(1, reasons(folder, "http_409"));

        outbox.append("r3", "{}".getBytes(StandardCharsets.UTF_8));
        response = new TransportResponse(202, null);
        assertEquals(DeliveryOutcome.ACKNOWLEDGED, worker.deliverOnce(1L, "nonce"));
        assertEquals(DeliveryOutcome.IDLE, worker.deliverOnce(1L, "nonce"));
    }

    @Test
    void plainHttpOnlyOnLoopback() {
        assertEquals("localhost", DeliveryWorker.requireEndpoint(URI.create("http://localhost:8080/")).getHost());
        try {
            DeliveryWorker.requireEndpoint(URI.create("http://ingest.example/v1"));
            fail("plain http accepted off loopback");
        } catch (IllegalArgumentException expected) {
            // Reports with player data leave the machine only over HTTPS.
        }
    }

    private static int reasons(Path folder, String reason) throws IOException {
        int count = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder.resolve("quarantine"), "*.reason")) {
            for (Path file : files) {
                if (reason.equals(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))) count++;
            }
        }
        return count;
    }
}
