/*
 * Sends one POST with the given headers and body and returns the reply.
 */
package ru.lorrolix.analytics.http;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

public interface HttpTransport {
    TransportResponse post(URI endpoint, Map<String, String> headers, byte[] body) throws IOException;
}
