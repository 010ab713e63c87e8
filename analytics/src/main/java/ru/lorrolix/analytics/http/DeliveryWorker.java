/*
 * Sends at most one stored report per call to a configured HTTP endpoint and maps the reply to a
 * DeliveryOutcome. Each call peeks the outbox, builds signed headers from the fixed identifiers
 * plus the caller's timestamp and nonce, and posts the stored payload through the transport. It
 * then acknowledges the entry, rejects it, or leaves the outbox untouched, depending on the
 * status. The caller chooses timing and when to call again; the worker keeps no state between
 * calls beyond its constructor arguments.
 */
package ru.lorrolix.analytics.http;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import ru.lorrolix.analytics.protocol.EventBatch;
import ru.lorrolix.analytics.protocol.RequestSigner;
import ru.lorrolix.analytics.storage.Outbox;
import ru.lorrolix.analytics.storage.OutboxEntry;

/** Delivers one pending outbox entry per call. */
public final class DeliveryWorker {
    public static final String CONTENT_TYPE = "application/vnd.lorrolix.player-events+json";

    private final URI endpoint;
    private final String integrationId;
    private final String keyId;
    private final String secret;
    private final Outbox outbox;
    private final HttpTransport transport;

    public DeliveryWorker(URI endpoint, String integrationId, String keyId, String secret,
                          Outbox outbox, HttpTransport transport) {
        this.endpoint = requireEndpoint(endpoint);
        this.integrationId = requireText(integrationId, "integrationId");
        this.keyId = requireText(keyId, "keyId");
        this.secret = requireText(secret, "secret");
        this.outbox = Objects.requireNonNull(outbox, "outbox");
        this.transport = Objects.requireNonNull(transport, "transport");
    }

    /**
     * Returns IDLE before the nonce is checked when nothing is pending, so a blank nonce only
     * throws once there is an entry to send.
     */
    public DeliveryOutcome deliverOnce(long unixTimestampSeconds, String nonce) throws IOException {
        List<OutboxEntry> pending = outbox.peek(1, EventBatch.MAX_BODY_BYTES);
        if (pending.isEmpty()) {
            return DeliveryOutcome.IDLE;
        }
        OutboxEntry entry = pending.get(0);
        byte[] body = entry.getPayload();
        // The entry's event id serves as the report id and is also signed, so sending the same
        // entry again carries the same report id.
        String reportId = entry.getEventId();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", CONTENT_TYPE);
        headers.put("X-LorroLix-Integration-Id", integrationId);
        headers.put("X-LorroLix-Key-Id", keyId);
        headers.put("X-LorroLix-Report-Id", reportId);
        headers.put("X-LorroLix-Timestamp", Long.toString(unixTimestampSeconds));
        headers.put("X-LorroLix-Nonce", requireText(nonce, "nonce"));
        headers.put("X-LorroLix-Signature", RequestSigner.sign(
                integrationId, keyId, reportId, unixTimestampSeconds, nonce, body, secret));
        TransportResponse response;
        // Only transport failures become RETRY; an IOException from peek, acknowledge or reject
        // still reaches the caller.
        try {
            response = transport.post(endpoint, headers, body);
        } catch (IOException error) {
            return DeliveryOutcome.RETRY;
        }
        int status = response.getStatusCode();
        if (status == 200 || status == 202) {
            outbox.acknowledge(pending);
            return DeliveryOutcome.ACKNOWLEDGED;
        }
        // These statuses count as final for this entry: it is passed to reject with a reason such
        // as "http_413", or "work_budget" when the server sent that error code.
        if (status == 400 || status == 409 || status == 413 || status == 422) {
            String reason = "work_budget".equals(response.getErrorCode())
                    ? "work_budget" : "http_" + status;
            outbox.reject(pending, reason);
            Logger.getLogger("LorroLixAnalytics").warning("LorroLix report rejected (HTTP "
                    + status + ", " + reason + "); evidence preserved in outbox/quarantine. "
                    + "Later reports continue.");
            return DeliveryOutcome.PERMANENT_REJECTION;
        }
        // Authentication failures call neither acknowledge nor reject, leaving the outbox
        // untouched.
        if (status == 401 || status == 403) {
            return DeliveryOutcome.AUTHENTICATION_REJECTED;
        }
        // Every other status, for example 204, 429 or 503, is reported as RETRY.
        return DeliveryOutcome.RETRY;
    }

    /**
     * Accepts any https URI, but plain http only for a localhost or loopback-address host; a URI
     * with no scheme is refused.
     */
    static URI requireEndpoint(URI endpoint) {
        Objects.requireNonNull(endpoint, "endpoint");
        String scheme = endpoint.getScheme();
        if ("https".equalsIgnoreCase(scheme)) {
            return endpoint;
        }
        String host = endpoint.getHost();
        boolean loopback = "http".equalsIgnoreCase(scheme)
                && ("localhost".equalsIgnoreCase(host)
                || "127.0.0.1".equals(host)
                || "::1".equals(host));
        if (!loopback) {
            throw new IllegalArgumentException("endpoint must use HTTPS");
        }
        return endpoint;
    }

    /**
     * Unlike the config check, this one sets no length limit.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field);
        }
        return value;
    }
}
