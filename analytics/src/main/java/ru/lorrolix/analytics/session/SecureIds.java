/*
 * Produces 26-character identifiers from 128 random bits, writing five bits per character from the
 * least significant end.
 */
package ru.lorrolix.analytics.session;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class SecureIds implements IdSource {
    private static final char[] ALPHABET = "0123456789abcdefghjkmnpqrstvwxyz".toCharArray();

    private final SecureRandom random;

    public SecureIds() {
        this(new SecureRandom());
    }

    SecureIds(final SecureRandom random) {
        this.random = random;
    }

    @Override
    public String nextId() {
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        final char[] output = new char[26];
        BigInteger value = new BigInteger(1, bytes);
        // Twenty-six characters carry 130 bits, so the top two bits are always zero and the first
        // character is always one of the alphabet's first four.
        for (int index = output.length - 1; index >= 0; index--) {
            output[index] = ALPHABET[value.and(BigInteger.valueOf(31L)).intValue()];
            value = value.shiftRight(5);
        }
        return new String(output);
    }
}
