package com.garravan.irt.common.util;

/**
 * Writes Java strings as Groovy source literals.
 */
public final class GroovyLiteralUtils {

    private GroovyLiteralUtils() {
    }

    /**
     * Gives a single-quoted Groovy string literal (never interpolated) with backslashes, quotes
     * and control characters escaped, or the bare word null for null.
     */
    public static String wrapAsGroovyStringLiteralOrNull(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder literal = new StringBuilder(value.length() + 2).append('\'');
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\' -> literal.append("\\\\");
                case '\'' -> literal.append("\\'");
                case '\n' -> literal.append("\\n");
                case '\r' -> literal.append("\\r");
                case '\t' -> literal.append("\\t");
                case '\b' -> literal.append("\\b");
                case '\f' -> literal.append("\\f");
                default -> {
                    if (c < 0x20) {
                        literal.append(String.format("\\u%04x", (int) c));
                    } else {
                        literal.append(c);
                    }
                }
            }
        }
        return literal.append('\'').toString();
    }
}
