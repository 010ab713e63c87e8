package ru.lorrolix.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.lorrolix.analytics.config.AnalyticsConfig;

class AnalyticsRuntimeTest {

    @Test
    void joinQuitAndCrashRecoveryReachTheEndpointSigned(@TempDir Path data) throws Exception {
        try (Receiver receiver = new Receiver()) {
            AnalyticsConfig config = new AnalyticsConfig(receiver.endpoint(), "integration-1", "lobby",
                    "key-1", "secret-1", 1024L * 1024L, 0L);
            AnalyticsRuntime runtime = new AnalyticsRuntime(config, data);
            runtime.start();
            UUID steve = UUID.randomUUID();
            Instant joined = Instant.now().minusSeconds(60);
            runtime.playerJoined(steve, "Steve", joined);
            Receiver.Request opened = receiver.next();
            assertTrue(opened.body.contains("\"type\":\"session_opened\""), opened.body);
            assertEquals(signature(opened, "secret-1"), opened.headers.getFirst("X-LorroLix-Signature"));

            runtime.playerQuit(steve, joined.plusSeconds(42));
            String closed = receiver.next().body;
            assertTrue(closed.contains("\"type\":\"session_closed\"") && closed.contains("\"connectedSeconds\":42"), closed);

            runtime.playerJoined(UUID.randomUUID(), "Alex", Instant.now());
            receiver.next();
            runtime.close();
            AnalyticsRuntime restarted = new AnalyticsRuntime(config, data);
            restarted.start();
            String recovered = receiver.next().body;
            assertTrue(recovered.contains("\"nickname\":\"Alex\"")
                    && recovered.contains("\"recoveryState\":\"recovered_after_crash\""), recovered);
            restarted.close();
        }
    }

    /** The README's scheme, computed here apart from RequestSigner. */
    private static String signature(Receiver.Request request, String secret) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String header : new String[] {"Integration-Id", "Key-Id", "Report-Id", "Timestamp", "Nonce"}) {
            text.append(request.headers.getFirst("X-LorroLix-" + header)).append('\n');
        }
        text.append(hex(MessageDigest.getInstance("SHA-256").digest(request.body.getBytes(StandardCharsets.UTF_8))));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte item : bytes) {
            text.append(String.format("%02x", item & 0xFF));
        }
        return text.toString();
    }
}
