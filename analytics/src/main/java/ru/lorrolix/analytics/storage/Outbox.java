/*
 * Contract for an event queue: append stores payloads, peek reads a batch bounded by count and
 * bytes, then acknowledge or reject settles it.
 */
package ru.lorrolix.analytics.storage;

import java.io.IOException;
import java.util.List;

public interface Outbox {

    OutboxEntry append(String eventId, byte[] payload) throws IOException;

    List<OutboxEntry> peek(int maxEvents, int maxBytes) throws IOException;

    void acknowledge(List<OutboxEntry> entries) throws IOException;

    void reject(List<OutboxEntry> entries, String reason) throws IOException;
}
