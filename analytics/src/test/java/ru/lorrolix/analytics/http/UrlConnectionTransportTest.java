package ru.lorrolix.analytics.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import ru.lorrolix.analytics.Receiver;

class UrlConnectionTransportTest {
    private final UrlConnectionTransport transport = new UrlConnectionTransport();

    @Test
    void readsStatusRetryAfterAndErrorCode() throws Exception {
        try (Receiver receiver = new Receiver()) {
            receiver.status = 422;
            receiver.retryAfter = "120";
            receiver.answer = "{\"error\": \"work_budget\", \"detail\":\"too many events\"}";
            TransportResponse response = transport.post(receiver.endpoint(),
                    Collections.singletonMap("X-LorroLix-Report-Id", "r1"), "{}".getBytes(StandardCharsets.UTF_8));
            assertEquals(422, response.getStatusCode());
            assertEquals("120", response.getRetryAfter());
            assertEquals("work_budget", response.getErrorCode());
            Receiver.Request request = receiver.next();
            assertEquals("r1", request.headers.getFirst("X-LorroLix-Report-Id"));
            assertEquals("{}", request.body);

            receiver.status = 503;
            receiver.answer = "";
            assertNull(transport.post(receiver.endpoint(), Collections.<String, String>emptyMap(), new byte[0])
                    .getErrorCode());
        }
    }

    @Test
    void refusedConnectionThrows() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            transport.post(URI.create("http://localhost:" + port + "/"), Collections.<String, String>emptyMap(), new byte[0]);
            fail("posted to a closed port");
        } catch (IOException expected) {
            // DeliveryWorker turns this into a retry.
        }
    }
}
