/*
 * Immutable event marking the start of a player session at a given instant; every field must be
 * non-null.
 */
package ru.lorrolix.analytics.model;

import java.time.Instant;
import java.util.Objects;

public final class SessionOpened implements SessionEvent {
    private final String eventId;
    private final String sessionId;
    private final PlayerIdentity player;
    private final Instant joinedAt;

    /**
     * Derives the event id as the session id plus ":opened", so "s1" gives "s1:opened", and
     * repeats for one session share that id.
     */
    public SessionOpened(String sessionId, PlayerIdentity player, Instant joinedAt) {
        this(sessionId + ":opened", sessionId, player, joinedAt);
    }

    public SessionOpened(String eventId, String sessionId, PlayerIdentity player, Instant joinedAt) {
        this.eventId = Objects.requireNonNull(eventId, "eventId");
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.player = Objects.requireNonNull(player, "player");
        this.joinedAt = Objects.requireNonNull(joinedAt, "joinedAt");
    }

    public String getEventId() { return eventId; }
    public String getSessionId() { return sessionId; }
    public PlayerIdentity getPlayer() { return player; }
    public Instant getJoinedAt() { return joinedAt; }
}
