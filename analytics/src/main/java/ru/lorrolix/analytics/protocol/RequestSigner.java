package ru.lorrolix.analytics.protocol;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Lowercase hex HMAC-SHA256, keyed by the secret's UTF-8 bytes, over integrationId, keyId,
 * reportId, timestamp, nonce and the lowercase hex SHA-256 of the body, joined by '\n'.
 */
public final class RequestSigner {

    private RequestSigner() {
    }

    public static String sign(String integrationId, String keyId, String reportId, long timestamp,
                              String nonce, byte[] body, String secret) {
        try {
            String canonical = integrationId + '\n' + keyId + '\n' + reportId + '\n' + timestamp
                    + '\n' + nonce + '\n' + hex(MessageDigest.getInstance("SHA-256").digest(body));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException error) {
            // SHA-256 and HmacSHA256 are required on every Java platform, so this is not expected.
            throw new IllegalStateException(error);
        }
    }

    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder(value.length * 2);
        for (byte item : value) {
            result.append(String.format("%02x", item & 0xFF));
        }
        return result.toString();
    }
}
