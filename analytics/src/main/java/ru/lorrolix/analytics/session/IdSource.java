/*
 * Supplies a new identifier string on each call; SessionTracker takes session ids from it.
 */
package ru.lorrolix.analytics.session;

public interface IdSource {
    String nextId();
}
