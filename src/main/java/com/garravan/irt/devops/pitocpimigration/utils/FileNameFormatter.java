package com.garravan.irt.devops.pitocpimigration.utils;

import java.util.regex.Pattern;

/**
 * Turns object names into names safe for files and folders of the migration archives.
 */
public final class FileNameFormatter {

    private static final Pattern UNSAFE_CHARACTERS = Pattern.compile("[^A-Za-z0-9._-]");

    private FileNameFormatter() {
    }

    /**
     * Replaces every character other than letters, digits, dot, underscore and dash with an underscore;
     * null stays null.
     */
    public static String formatStringForFileName(String value) {
        if (value == null) {
            return null;
        }
        return UNSAFE_CHARACTERS.matcher(value).replaceAll("_");
    }
}
