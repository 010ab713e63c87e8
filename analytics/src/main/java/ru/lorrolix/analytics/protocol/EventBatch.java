/*
 * Validates a batch of session events and encodes it once, at construction, into a UTF-8 JSON
 * body, so every instance holds an encoded body that is already within limits. encode drives
 * JsonWriter through a fixed key order, and writeEvent adds one object per event.
 */
package ru.lorrolix.analytics.protocol;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ru.lorrolix.analytics.model.PlayerIdentity;
import ru.lorrolix.analytics.model.SessionClosed;
import ru.lorrolix.analytics.model.SessionEvent;
import ru.lorrolix.analytics.model.SessionOpened;

public final class EventBatch {
    public static final int MAX_EVENTS = 250;
    public static final int MAX_BODY_BYTES = 256 * 1024;

    private final String reportId;
    private final Instant sentAt;
    private final List<SessionEvent> events;
    private final byte[] json;

    public EventBatch(
            final String reportId,
            final Instant sentAt,
            final List<? extends SessionEvent> events
    ) {
        this.reportId = requireText(reportId, "reportId");
        this.sentAt = Objects.requireNonNull(sentAt, "sentAt");
        // Between 1 and MAX_EVENTS entries are required; a null list is rejected here with
        // IllegalArgumentException rather than NullPointerException.
        if (events == null || events.isEmpty() || events.size() > MAX_EVENTS) {
            throw new IllegalArgumentException("events must contain between 1 and 250 entries");
        }
        // The list is copied before encoding, so later changes to the caller's list cannot make
        // events and json disagree.
        this.events = Collections.unmodifiableList(new ArrayList<SessionEvent>(events));
        // Size is checked on the encoded UTF-8 bytes, not on characters, so a multi-byte nickname
        // character counts for more than one. Unsupported event types and null string fields also
        // surface here as exceptions from encode, failing construction.
        this.json = encode();
        if (this.json.length > MAX_BODY_BYTES) {
            throw new IllegalArgumentException("encoded batch exceeds 262144 bytes");
        }
    }

    public String getReportId() {
        return reportId;
    }

    public Instant getSentAt() {
        return sentAt;
    }

    public List<SessionEvent> getEvents() {
        return events;
    }

    /**
     * Returns a fresh copy on each call, so a caller that edits the array cannot alter the cached
     * body.
     */
    public byte[] toJsonBytes() {
        return json.clone();
    }

    private byte[] encode() {
        final JsonWriter writer = new JsonWriter();
        // The body has the shape {"protocolVersion":1,"reportId":...,"sentAt":...,"events":[...]},
        // and instants are written in Instant.toString's ISO-8601 text.
        writer.raw("{\"protocolVersion\":1,\"reportId\":");
        writer.string(reportId);
        writer.raw(",\"sentAt\":");
        writer.string(sentAt.toString());
        writer.raw(",\"events\":[");
        for (int index = 0; index < events.size(); index++) {
            // Commas go before every element except the first, so three events are written as
            // e0,e1,e2 with no trailing comma.
            if (index > 0) {
                writer.raw(",");
            }
            writeEvent(writer, events.get(index));
        }
        writer.raw("]}");
        return writer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Both event kinds write the id, session and player fields in the same order; closed events
     * add leftAt, connectedSeconds as a bare JSON number and the recovery state's wire value. Any
     * other subtype throws, which fails the constructor.
     */
    private static void writeEvent(final JsonWriter writer, final SessionEvent event) {
        final PlayerIdentity player = event.getPlayer();
        if (event instanceof SessionOpened) {
            final SessionOpened opened = (SessionOpened) event;
            writer.raw("{\"type\":\"session_opened\",\"eventId\":");
            writer.string(opened.getEventId());
            writer.raw(",\"sessionId\":");
            writer.string(opened.getSessionId());
            writer.raw(",\"serverId\":");
            writer.string(player.getServerId());
            writer.raw(",\"playerUuid\":");
            writer.string(player.getUuid().toString());
            writer.raw(",\"nickname\":");
            writer.string(player.getNickname());
            writer.raw(",\"joinedAt\":");
            writer.string(opened.getJoinedAt().toString());
            writer.raw("}");
        } else if (event instanceof SessionClosed) {
            final SessionClosed closed = (SessionClosed) event;
            writer.raw("{\"type\":\"session_closed\",\"eventId\":");
            writer.string(closed.getEventId());
            writer.raw(",\"sessionId\":");
            writer.string(closed.getSessionId());
            writer.raw(",\"serverId\":");
            writer.string(player.getServerId());
            writer.raw(",\"playerUuid\":");
            writer.string(player.getUuid().toString());
            writer.raw(",\"nickname\":");
            writer.string(player.getNickname());
            writer.raw(",\"joinedAt\":");
            writer.string(closed.getJoinedAt().toString());
            writer.raw(",\"leftAt\":");
            writer.string(closed.getLeftAt().toString());
            writer.raw(",\"connectedSeconds\":");
            writer.raw(Long.toString(closed.getConnectedSeconds()));
            writer.raw(",\"recoveryState\":");
            writer.string(closed.getRecoveryState().getWireValue());
            writer.raw("}");
        } else {
            throw new IllegalArgumentException(
                    "unsupported session event: " + event.getClass().getName());
        }
    }

    private static String requireText(final String value, final String field) {
        // Blank means empty after trimming, but the untrimmed value is what gets stored and
        // encoded.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field);
        }
        return value;
    }
}
