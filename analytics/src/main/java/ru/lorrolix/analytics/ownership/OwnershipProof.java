/*
 * Holds an optional ownership token and renders it as a status-description line; parse yields
 * either a token-bearing instance or the shared empty ABSENT one, and appendToStatusDescription
 * adds that line at most once.
 */
package ru.lorrolix.analytics.ownership;

import java.util.regex.Pattern;

public final class OwnershipProof {
    private static final Pattern TOKEN = Pattern.compile("MI2-[A-Za-z0-9_-]{43}");
    private static final String PREFIX = "lorrolix-verification=";
    private static final OwnershipProof ABSENT = new OwnershipProof(null);

    private final String token;

    private OwnershipProof(final String token) {
        this.token = token;
    }

    /**
     * The input is trimmed before both matching and storing, so surrounding whitespace is
     * tolerated; null or any mismatch returns ABSENT.
     */
    public static OwnershipProof parse(final String candidate) {
        return candidate != null && TOKEN.matcher(candidate.trim()).matches()
                ? new OwnershipProof(candidate.trim()) : ABSENT;
    }

    public boolean isPresent() {
        return token != null;
    }

    public String statusDescriptionLine() {
        return token == null ? "" : PREFIX + token;
    }

    public String appendToStatusDescription(final String original) {
        final String source = original == null ? "" : original;
        final String line = statusDescriptionLine();
        // An absent token leaves the text unchanged, and a line already present is not added a
        // second time.
        if (line.isEmpty() || source.contains(line)) {
            return source;
        }
        return source.isEmpty() ? line : source + "\n" + line;
    }
}
