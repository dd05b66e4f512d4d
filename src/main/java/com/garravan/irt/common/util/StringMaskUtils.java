package com.garravan.irt.common.util;

/**
 * Masks secrets for log output.
 */
public final class StringMaskUtils {

    private static final int VISIBLE_ENDING_LENGTH = 4;

    private StringMaskUtils() {
    }

    /**
     * Only the last 4 characters stay visible, e.g. "abcdefgh" gives "****efgh"; strings of 4
     * characters or fewer are masked entirely, and null gives "null".
     */
    public static String getMaskedStringEnding(String value) {
        if (value == null) {
            return "null";
        }
        if (value.length() <= VISIBLE_ENDING_LENGTH) {
            return "*".repeat(value.length());
        }
        return "****" + value.substring(value.length() - VISIBLE_ENDING_LENGTH);
    }
}
