/*
 * Holds one queued event's id, payload and path; the payload is copied on construction and on
 * every read, so neither the creator nor a caller can change the stored bytes.
 */
package ru.lorrolix.analytics.storage;

import java.nio.file.Path;
import java.util.Arrays;

public final class OutboxEntry {

    private final String eventId;
    private final byte[] payload;
    private final Path path;


    OutboxEntry(String eventId, byte[] payload, Path path) {
        this.eventId = eventId;
        this.payload = Arrays.copyOf(payload, payload.length);
        this.path = path;
    }


    public String getEventId() {
        return eventId;
    }


    public byte[] getPayload() {
        return Arrays.copyOf(payload, payload.length);
    }


    Path getPath() {
        return path;
    }
}
