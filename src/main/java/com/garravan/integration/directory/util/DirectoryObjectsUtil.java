package com.garravan.integration.directory.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for Integration Directory object keys.
 */
public final class DirectoryObjectsUtil {

    private DirectoryObjectsUtil() {
    }

    /**
     * A key part as the directory compares it: blank and "*" stand for "any" and become null,
     * other values are trimmed.
     */
    public static String normalize(String value) {
        String trimmed = StringUtils.trimToNull(value);
        return "*".equals(trimmed) ? null : trimmed;
    }
}
