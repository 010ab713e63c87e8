/*
 * IOException signalling that the outbox payload cap was reached, with that cap in bytes in its
 * message.
 */
package ru.lorrolix.analytics.storage;

import java.io.IOException;

public final class OutboxFullException extends IOException {

    public OutboxFullException(long maximumBytes) {
        super("Outbox payload cap reached: " + maximumBytes + " bytes");
    }
}
