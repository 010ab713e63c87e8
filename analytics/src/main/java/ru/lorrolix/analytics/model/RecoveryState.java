/*
 * Recovery status of a closed session, each constant mapped to a lowercase wire string.
 */
package ru.lorrolix.analytics.model;

public enum RecoveryState {
    NORMAL("normal"),
    RECOVERED_AFTER_CRASH("recovered_after_crash");

    private final String wireValue;

    RecoveryState(String wireValue) { this.wireValue = wireValue; }
    public String getWireValue() { return wireValue; }
}
