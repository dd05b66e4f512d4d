package com.garravan.irt.common.util;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

public final class RegexUtils {

    private RegexUtils() {
    }

    /**
     * Blank or null input counts as valid; only non-blank text has to compile.
     */
    public static void assertValidRegex(String regex, String fieldName) {
        if (StringUtils.isBlank(regex)) {
            return;
        }
        try {
            Pattern.compile(regex);
        } catch (PatternSyntaxException ex) {
            // Only the syntax description is kept, not the whole message with the pattern echoed
            // back.
            throw new IllegalArgumentException(fieldName + " contains invalid regex: " + ex.getDescription());
        }
    }
}
