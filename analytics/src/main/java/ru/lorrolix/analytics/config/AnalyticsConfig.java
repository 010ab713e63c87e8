/*
 * Validates and holds the settings one uploader needs: the target URI, three identifiers, a
 * signing secret, an outbox byte budget and a reconnect grace period. All checks run in the
 * constructor, so any instance that exists already satisfies them, and the getters just return
 * stored values.
 */
package ru.lorrolix.analytics.config;

import java.net.URI;
import java.util.Objects;

/** Immutable configuration for one Minecraft server uploader. */
public final class AnalyticsConfig {
    private final URI endpoint;
    private final String integrationId;
    private final String serverId;
    private final String keyId;
    private final String secret;
    private final long outboxMaximumBytes;
    private final long reconnectGraceSeconds;

    public AnalyticsConfig(
            URI endpoint,
            String integrationId,
            String serverId,
            String keyId,
            String secret,
            long outboxMaximumBytes,
            long reconnectGraceSeconds) {
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
        this.integrationId = requireText(integrationId, "integrationId", 128);
        this.serverId = requireText(serverId, "serverId", 128);
        this.keyId = requireText(keyId, "keyId", 128);
        this.secret = requireText(secret, "secret", 4096);
        // The outbox budget must be at least one byte, while the grace period below accepts zero,
        // so a grace of 0 seconds is valid but a budget of 0 bytes is not.
        if (outboxMaximumBytes <= 0) {
            throw new IllegalArgumentException("outboxMaximumBytes");
        }
        if (reconnectGraceSeconds < 0) {
            throw new IllegalArgumentException("reconnectGraceSeconds");
        }
        this.outboxMaximumBytes = outboxMaximumBytes;
        this.reconnectGraceSeconds = reconnectGraceSeconds;
    }

    public URI getEndpoint() { return endpoint; }
    public String getIntegrationId() { return integrationId; }
    public String getServerId() { return serverId; }
    public String getKeyId() { return keyId; }
    public String getSecret() { return secret; }
    public long getOutboxMaximumBytes() { return outboxMaximumBytes; }
    public long getReconnectGraceSeconds() { return reconnectGraceSeconds; }

    /**
     * Rejects null, empty or whitespace-only text and anything longer than the limit, measured on
     * the untrimmed string; the value is returned unchanged, so " s1 " passes with its spaces
     * kept.
     */
    private static String requireText(String value, String field, int maximumLength) {
        if (value == null || value.trim().isEmpty() || value.length() > maximumLength) {
            throw new IllegalArgumentException(field);
        }
        return value;
    }
}
