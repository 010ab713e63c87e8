/*
 * Immutable event for a finished player session, carrying the join and leave instants, the
 * connected time in seconds and its recovery status.
 */
package ru.lorrolix.analytics.model;

import java.time.Instant;
import java.util.Objects;

public final class SessionClosed implements SessionEvent {
    private final String eventId;
    private final String sessionId;
    private final PlayerIdentity player;
    private final Instant joinedAt;
    private final Instant leftAt;
    private final long connectedSeconds;
    private final RecoveryState recoveryState;

    /**
     * Derives the event id from the session id, so session "s1" yields "s1:closed", the same id
     * every time and distinct from "s1:opened"; a null session id still fails, because it is
     * rejected after concatenation produces "null:closed".
     */
    public SessionClosed(String sessionId, PlayerIdentity player, Instant joinedAt,
                         Instant leftAt, long connectedSeconds, RecoveryState recoveryState) {
        this(sessionId + ":closed", sessionId, player, joinedAt, leftAt, connectedSeconds,
                recoveryState);
    }

    public SessionClosed(String eventId, String sessionId, PlayerIdentity player,
                         Instant joinedAt, Instant leftAt, long connectedSeconds,
                         RecoveryState recoveryState) {
        // The seconds check runs before the null checks, so a negative value raises
        // IllegalArgumentException even when other arguments are null; connectedSeconds is never
        // compared with joinedAt and leftAt.
        if (connectedSeconds < 0) {
            throw new IllegalArgumentException("connectedSeconds");
        }
        this.eventId = Objects.requireNonNull(eventId, "eventId");
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.player = Objects.requireNonNull(player, "player");
        this.joinedAt = Objects.requireNonNull(joinedAt, "joinedAt");
        this.leftAt = Objects.requireNonNull(leftAt, "leftAt");
        this.connectedSeconds = connectedSeconds;
        this.recoveryState = Objects.requireNonNull(recoveryState, "recoveryState");
    }

    public String getEventId() { return eventId; }
    public String getSessionId() { return sessionId; }
    public PlayerIdentity getPlayer() { return player; }
    public Instant getJoinedAt() { return joinedAt; }
    public Instant getLeftAt() { return leftAt; }
    public long getConnectedSeconds() { return connectedSeconds; }
    public RecoveryState getRecoveryState() { return recoveryState; }
}
