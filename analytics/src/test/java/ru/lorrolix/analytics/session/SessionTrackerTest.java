package ru.lorrolix.analytics.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import ru.lorrolix.analytics.model.PlayerIdentity;
import ru.lorrolix.analytics.model.SessionClosed;
import ru.lorrolix.analytics.model.SessionEvent;
import ru.lorrolix.analytics.model.SessionOpened;

class SessionTrackerTest {
    private final PlayerIdentity steve = new PlayerIdentity("integration", "lobby", UUID.randomUUID(), "Steve");
    private final SessionTracker tracker = new SessionTracker("integration", 30L, new SecureIds());
    private final Instant start = Instant.parse("2026-01-01T10:00:00Z");

    @Test
    void rejoinWithinGraceResumesAndCountsOnlyConnectedTime() {
        assertTrue(tracker.onJoin(steve, start).get(0) instanceof SessionOpened);
        tracker.onQuit(steve.getUuid(), start.plusSeconds(100));
        assertTrue(tracker.onJoin(steve, start.plusSeconds(130)).isEmpty());
        tracker.onQuit(steve.getUuid(), start.plusSeconds(150));
        assertTrue(tracker.onTick(start.plusSeconds(179)).isEmpty());
        List<SessionEvent> closed = tracker.onTick(start.plusSeconds(180));
        assertEquals(120L, ((SessionClosed) closed.get(0)).getConnectedSeconds());
        assertTrue(tracker.activeSessions().isEmpty());
    }

    @Test
    void lateRejoinClosesTheOldSessionThenOpensANewOne() {
        String first = tracker.onJoin(steve, start).get(0).getSessionId();
        tracker.onQuit(steve.getUuid(), start.plusSeconds(10));
        List<SessionEvent> events = tracker.onJoin(steve, start.plusSeconds(41));
        assertEquals(first, ((SessionClosed) events.get(0)).getSessionId());
        assertTrue(events.get(1) instanceof SessionOpened && !first.equals(events.get(1).getSessionId()));
    }
}
