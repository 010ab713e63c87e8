/*
 * Accumulates one player's connected time across disconnects and resumes. Closed connection spans
 * are summed in connectedMillis, connectedAt marks the start of the current span, and
 * disconnectedAt is null only while connected.
 */
package ru.lorrolix.analytics.session;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import ru.lorrolix.analytics.model.PlayerIdentity;

public final class LogicalSession {
    private final String sessionId;
    private PlayerIdentity player;
    private final Instant joinedAt;
    private Instant disconnectedAt;
    private Instant connectedAt;
    private long connectedMillis;

    LogicalSession(final String sessionId, final PlayerIdentity player, final Instant joinedAt) {
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.player = Objects.requireNonNull(player, "player");
        this.joinedAt = Objects.requireNonNull(joinedAt, "joinedAt");
        this.connectedAt = joinedAt;
    }

    void updatePlayer(final PlayerIdentity player) {
        this.player = Objects.requireNonNull(player, "player");
    }

    void disconnect(final Instant leftAt) {
        if (leftAt.isBefore(connectedAt)) {
            throw new IllegalArgumentException("quit precedes connection");
        }
        // The span from connectedAt to leftAt is added once; SessionTracker calls this only while
        // connected, so no span is counted twice.
        connectedMillis += Duration.between(connectedAt, leftAt).toMillis();
        disconnectedAt = leftAt;
    }

    void resume(final Instant reconnectedAt) {
        // Precondition: the session is disconnected, since a null disconnectedAt makes isBefore
        // throw.
        if (reconnectedAt.isBefore(disconnectedAt)) {
            throw new IllegalArgumentException("reconnect precedes quit");
        }
        connectedAt = reconnectedAt;
        disconnectedAt = null;
    }

    public long getConnectedSeconds(final Instant current) {
        // The open span counts only while connected and is clamped at zero if current precedes
        // connectedAt. The total is truncated: spans of 90,500 ms and 30,700 ms give 121 seconds.
        final long activeMillis = disconnectedAt == null
                ? Math.max(0L, Duration.between(connectedAt, current).toMillis())
                : 0L;
        return (connectedMillis + activeMillis) / 1000L;
    }

    public String getSessionId() {
        return sessionId;
    }

    public PlayerIdentity getPlayer() {
        return player;
    }

    public Instant getJoinedAt() {
        return joinedAt;
    }

    public Instant getDisconnectedAt() {
        return disconnectedAt;
    }
}
