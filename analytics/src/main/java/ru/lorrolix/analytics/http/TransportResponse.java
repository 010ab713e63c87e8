/*
 * Holds the parts of an HTTP reply the worker reads; the status must lie in 100..599, while
 * retry-after and the error code may be null.
 */
package ru.lorrolix.analytics.http;

public final class TransportResponse {
    private final int statusCode;
    private final String retryAfter;
    private final String errorCode;

    /**
     * Leaves the error code null, so DeliveryWorker uses an "http_" reason.
     */
    public TransportResponse(int statusCode, String retryAfter) {
        this(statusCode, retryAfter, null);
    }

    public TransportResponse(int statusCode, String retryAfter, String errorCode) {
        if (statusCode < 100 || statusCode > 599) {
            throw new IllegalArgumentException("statusCode");
        }
        this.statusCode = statusCode;
        this.retryAfter = retryAfter;
        this.errorCode = errorCode;
    }

    public int getStatusCode() { return statusCode; }
    public String getErrorCode() { return errorCode; }
    public String getRetryAfter() { return retryAfter; }
}
