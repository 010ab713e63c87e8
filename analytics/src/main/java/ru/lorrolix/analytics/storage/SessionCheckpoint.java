/*
 * Immutable value describing one player session: identifiers, nickname, join and last checkpoint
 * times, an optional disconnect time and the connected seconds. The shorter constructor derives
 * connected seconds from the timestamps and delegates to the full one, which enforces non-null
 * fields and a non-negative duration. equals and hashCode use all nine fields, so two checkpoints
 * match only when every value, connected seconds included, is the same.
 */
package ru.lorrolix.analytics.storage;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public final class SessionCheckpoint {

    private final String sessionId;
    private final String integrationId;
    private final String serverId;
    private final UUID playerUuid;
    private final String nickname;
    private final Instant joinedAt;
    private final Instant lastCheckpointAt;
    private final Instant disconnectedAt;
    private final long connectedSeconds;


    public SessionCheckpoint(
            String sessionId,
            String integrationId,
            String serverId,
            UUID playerUuid,
            String nickname,
            Instant joinedAt,
            Instant lastCheckpointAt,
            Instant disconnectedAt
    ) {
        // Example: joined at 10:00:00, last checkpoint at 10:05:30.9 and no disconnect give 330
        // seconds, with the fraction truncated; a set disconnect time replaces the last checkpoint
        // as the end, and an end before the join yields 0.
        this(sessionId, integrationId, serverId, playerUuid, nickname, joinedAt, lastCheckpointAt,
                disconnectedAt, Math.max(0L, Duration.between(joinedAt,
                        disconnectedAt == null ? lastCheckpointAt : disconnectedAt).getSeconds()));
    }


    public SessionCheckpoint(
            String sessionId,
            String integrationId,
            String serverId,
            UUID playerUuid,
            String nickname,
            Instant joinedAt,
            Instant lastCheckpointAt,
            Instant disconnectedAt,
            long connectedSeconds
    ) {
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.integrationId = Objects.requireNonNull(integrationId, "integrationId");
        this.serverId = Objects.requireNonNull(serverId, "serverId");
        this.playerUuid = Objects.requireNonNull(playerUuid, "playerUuid");
        this.nickname = Objects.requireNonNull(nickname, "nickname");
        this.joinedAt = Objects.requireNonNull(joinedAt, "joinedAt");
        this.lastCheckpointAt = Objects.requireNonNull(lastCheckpointAt, "lastCheckpointAt");
        // A null disconnectedAt marks a session that has not ended; it is the only field allowed
        // to be null.
        this.disconnectedAt = disconnectedAt;
        // Callers passing a stored value, as decode does, may supply any count; only negative
        // counts are refused.
        if (connectedSeconds < 0L) {
            throw new IllegalArgumentException("connectedSeconds");
        }
        this.connectedSeconds = connectedSeconds;
    }


    public long getConnectedSeconds() {
        return connectedSeconds;
    }


    public String getSessionId() {
        return sessionId;
    }


    public String getIntegrationId() {
        return integrationId;
    }


    public String getServerId() {
        return serverId;
    }


    public UUID getPlayerUuid() {
        return playerUuid;
    }


    public String getNickname() {
        return nickname;
    }


    public Instant getJoinedAt() {
        return joinedAt;
    }


    public Instant getLastCheckpointAt() {
        return lastCheckpointAt;
    }


    public Instant getDisconnectedAt() {
        return disconnectedAt;
    }
    @Override


    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (!(value instanceof SessionCheckpoint)) {
            return false;
        }
        SessionCheckpoint other = (SessionCheckpoint) value;
        // disconnectedAt goes through Objects.equals because it may be null; the other fields are
        // non-null after construction.
        return sessionId.equals(other.sessionId)
                && integrationId.equals(other.integrationId)
                && serverId.equals(other.serverId)
                && playerUuid.equals(other.playerUuid)
                && nickname.equals(other.nickname)
                && joinedAt.equals(other.joinedAt)
                && lastCheckpointAt.equals(other.lastCheckpointAt)
                && Objects.equals(disconnectedAt, other.disconnectedAt)
                && connectedSeconds == other.connectedSeconds;
    }


    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal checkpoints always produce
        // the same hash.
        return Objects.hash(sessionId, integrationId, serverId, playerUuid, nickname,
                joinedAt, lastCheckpointAt, disconnectedAt, connectedSeconds);
    }
}
