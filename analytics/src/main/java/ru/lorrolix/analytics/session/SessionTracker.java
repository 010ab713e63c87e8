/*
 * Turns raw join, quit and tick calls for one integration into logical session events, keyed by
 * player UUID. A quit only marks the session disconnected, and a rejoin within the grace window
 * resumes it without emitting anything. The session closes with a SessionClosed event either on a
 * tick after the window or on a later rejoin, which also opens a new session. All public methods
 * lock on the tracker, so the map is only touched under that lock.
 */
package ru.lorrolix.analytics.session;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import ru.lorrolix.analytics.model.PlayerIdentity;
import ru.lorrolix.analytics.model.RecoveryState;
import ru.lorrolix.analytics.model.SessionClosed;
import ru.lorrolix.analytics.model.SessionEvent;
import ru.lorrolix.analytics.model.SessionOpened;

public final class SessionTracker {
    private final String integrationId;
    private final long reconnectGraceSeconds;
    private final IdSource ids;
    /**
     * Insertion order means onTick emits closures in the order the sessions were opened.
     */
    private final Map<UUID, LogicalSession> sessions = new LinkedHashMap<UUID, LogicalSession>();

    public SessionTracker(
            final String integrationId,
            final long reconnectGraceSeconds,
            final IdSource ids
    ) {
        if (integrationId == null || integrationId.trim().isEmpty()) {
            throw new IllegalArgumentException("integrationId");
        }
        if (reconnectGraceSeconds < 0) {
            throw new IllegalArgumentException("reconnectGraceSeconds");
        }
        this.integrationId = integrationId;
        this.reconnectGraceSeconds = reconnectGraceSeconds;
        this.ids = Objects.requireNonNull(ids, "ids");
    }

    public synchronized List<SessionEvent> onJoin(final PlayerIdentity player, final Instant joinedAt) {
        requireIntegration(player);
        Objects.requireNonNull(joinedAt, "joinedAt");
        final List<SessionEvent> events = new ArrayList<SessionEvent>();
        final LogicalSession current = sessions.get(player.getUuid());
        if (current != null) {
            final Instant disconnectedAt = current.getDisconnectedAt();
            // A join while the player is still connected, such as a duplicate join event, only
            // refreshes the stored identity and emits nothing.
            if (disconnectedAt == null) {
                current.updatePlayer(player);
                return events;
            }
            final Instant graceDeadline = disconnectedAt.plusSeconds(reconnectGraceSeconds);
            // With a 30-second grace, a quit at t and a rejoin at t+30 s resumes the session; at
            // t+31 s the old session closes and a new one opens, giving two events, closed then
            // opened.
            if (!joinedAt.isAfter(graceDeadline)) {
                current.updatePlayer(player);
                current.resume(joinedAt);
                return events;
            }
            events.add(close(current));
            sessions.remove(player.getUuid());
        }
        final LogicalSession opened = new LogicalSession(ids.nextId(), player, joinedAt);
        sessions.put(player.getUuid(), opened);
        events.add(new SessionOpened(opened.getSessionId(), player, joinedAt));
        return events;
    }

    public synchronized List<SessionEvent> onQuit(final UUID playerUuid, final Instant leftAt) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(leftAt, "leftAt");
        final LogicalSession current = sessions.get(playerUuid);
        // Quits for unknown or already disconnected players are ignored, and a quit never emits
        // events itself.
        if (current == null || current.getDisconnectedAt() != null) {
            return Collections.emptyList();
        }
        if (leftAt.isBefore(current.getJoinedAt())) {
            throw new IllegalArgumentException("leftAt precedes joinedAt");
        }
        current.disconnect(leftAt);
        return Collections.emptyList();
    }

    public synchronized List<SessionEvent> onTick(final Instant now) {
        Objects.requireNonNull(now, "now");
        final List<SessionEvent> events = new ArrayList<SessionEvent>();
        final Iterator<Map.Entry<UUID, LogicalSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            final LogicalSession current = iterator.next().getValue();
            final Instant disconnectedAt = current.getDisconnectedAt();
            // A tick closes at or after the deadline, while onJoin still resumes at exactly that
            // instant, so at the deadline whichever call arrives first decides.
            if (disconnectedAt != null && !now.isBefore(disconnectedAt.plusSeconds(reconnectGraceSeconds))) {
                events.add(close(current));
                iterator.remove();
            }
        }
        return events;
    }

    public synchronized Collection<LogicalSession> activeSessions() {
        // Snapshot of current sessions, including those waiting out their grace; the
        // LogicalSession objects are shared, but their mutators are package-private.
        return Collections.unmodifiableList(new ArrayList<LogicalSession>(sessions.values()));
    }

    private SessionClosed close(final LogicalSession session) {
        // Only reached for disconnected sessions, so leftAt is non-null and getConnectedSeconds
        // counts closed spans only.
        final Instant leftAt = session.getDisconnectedAt();
        final long connectedSeconds = session.getConnectedSeconds(leftAt);
        return new SessionClosed(
                session.getSessionId(),
                session.getPlayer(),
                session.getJoinedAt(),
                leftAt,
                connectedSeconds,
                RecoveryState.NORMAL
        );
    }

    private void requireIntegration(final PlayerIdentity player) {
        Objects.requireNonNull(player, "player");
        // Exact comparison with no trimming, so ids that differ only in whitespace count as
        // different integrations.
        if (!integrationId.equals(player.getIntegrationId())) {
            throw new IllegalArgumentException("player belongs to another integration");
        }
    }
}
