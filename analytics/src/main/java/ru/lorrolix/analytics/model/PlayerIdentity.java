/*
 * Immutable value naming a player by UUID and nickname within one integration and server,
 * validated on construction.
 */
package ru.lorrolix.analytics.model;

import java.util.Objects;
import java.util.UUID;

/** Player identity as seen by one integration and server. */
public final class PlayerIdentity {
    private final String integrationId;
    private final String serverId;
    private final UUID uuid;
    private final String nickname;

    public PlayerIdentity(String integrationId, String serverId, UUID uuid, String nickname) {
        this.integrationId = requireText(integrationId, "integrationId", 128);
        this.serverId = requireText(serverId, "serverId", 128);
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.nickname = requireText(nickname, "nickname", 32);
    }

    /**
     * Length is checked on the raw string, so a nickname of up to 32 characters passes with any
     * leading or trailing spaces, and those spaces are kept.
     */
    private static String requireText(String value, String field, int maxLength) {
        if (value == null || value.trim().isEmpty() || value.length() > maxLength) {
            throw new IllegalArgumentException(field + " is invalid");
        }
        return value;
    }

    public String getIntegrationId() { return integrationId; }
    public String getServerId() { return serverId; }
    public UUID getUuid() { return uuid; }
    public String getNickname() { return nickname; }

    /**
     * Equality covers all four fields, so the same UUID under a new nickname or on another server
     * is a different identity; hashCode uses the same fields to stay consistent with it.
     */
    @Override public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (!(value instanceof PlayerIdentity)) {
            return false;
        }
        PlayerIdentity other = (PlayerIdentity) value;
        return integrationId.equals(other.integrationId)
                && serverId.equals(other.serverId)
                && uuid.equals(other.uuid)
                && nickname.equals(other.nickname);
    }

    @Override public int hashCode() {
        return Objects.hash(integrationId, serverId, uuid, nickname);
    }
}
