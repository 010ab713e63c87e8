/*
 * Builds JSON text in a StringBuilder: raw appends verbatim, string adds a quoted and escaped
 * literal, and toString returns the text so far, so calls must be made in output order.
 */
package ru.lorrolix.analytics.protocol;

final class JsonWriter {
    private final StringBuilder output = new StringBuilder();

    JsonWriter raw(final String value) {
        output.append(value);
        return this;
    }

    /**
     * The value must be non-null, since its length is read at once. Quote, backslash and the five
     * named control characters get their short escapes.
     */
    JsonWriter string(final String value) {
        output.append('"');
        for (int index = 0; index < value.length(); index++) {
            final char item = value.charAt(index);
            switch (item) {
                case '"':
                    output.append("\\\"");
                    break;
                case '\\':
                    output.append("\\\\");
                    break;
                case '\b':
                    output.append("\\b");
                    break;
                case '\f':
                    output.append("\\f");
                    break;
                case '\n':
                    output.append("\\n");
                    break;
                case '\r':
                    output.append("\\r");
                    break;
                case '\t':
                    output.append("\\t");
                    break;
                default:
                    if (item < 0x20) {
                        output.append("\\u00");
                        output.append(hex(item >>> 4 & 0xF));
                        output.append(hex(item & 0xF));
                    } else {
                        output.append(item);
                    }
                    break;
            }
        }
        output.append('"');
        return this;
    }

    private static char hex(final int value) {
        return "0123456789abcdef".charAt(value);
    }

    @Override
    public String toString() {
        return output.toString();
    }
}
