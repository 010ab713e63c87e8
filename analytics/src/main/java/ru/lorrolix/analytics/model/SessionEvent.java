/*
 * Common view of open and close events: ids and the player.
 */
package ru.lorrolix.analytics.model;

public interface SessionEvent {
    String getEventId();
    String getSessionId();
    PlayerIdentity getPlayer();
}
