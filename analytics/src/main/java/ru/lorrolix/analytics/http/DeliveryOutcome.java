/*
 * Possible results of one delivery attempt, as returned by the worker.
 */
package ru.lorrolix.analytics.http;

public enum DeliveryOutcome {
    IDLE, ACKNOWLEDGED, RETRY, AUTHENTICATION_REJECTED, PERMANENT_REJECTION
}
