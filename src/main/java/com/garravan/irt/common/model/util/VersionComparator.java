package com.garravan.irt.common.model.util;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class VersionComparator {

    /**
     * Compares two version strings, ensuring that a "Draft" version is always considered the latest.
     *
     * @param v1 the first version string
     * @param v2 the second version string
     * @return a negative integer if v1 < v2, zero if v1 equals v2, or a positive integer if v1 > v2
     */
    @Deprecated
    public static int compareVersionsDraftLast(String v1, String v2) {
        // Only the exact, case-sensitive string "Draft" gets special treatment; anything else goes
        // through the numeric comparison.
        boolean v1Draft = "Draft".equals(v1);
        boolean v2Draft = "Draft".equals(v2);
        if (v1Draft && v2Draft) {
            return 0; // Both are Draft
        }
        if (v1Draft) {
            return 1; // v1 is Draft
        }
        if (v2Draft) {
            return -1;
        }
        // Both directions are checked because isNewVersionLower returns false for equal or blank
        // input; a blank version therefore compares equal to anything.
        if (isNewVersionLower(v1, v2)) {
            return -1;// v1 is lower
        }
        if (isNewVersionLower(v2, v1)) {
            return 1; // v2 is lower
        }
        return 0; // versions are equal
    }

    /**
     * Determines if a new version string is lower than an old version
     * string while ensuring Draft versions are always higher.
     *
     * @param newVersion the new version to compare
     * @param oldVersion the old version to compare
     * @return true if newVersion < oldVersion, false otherwise
     */
    @Deprecated
    public static boolean isNewVersionLowerDraftLast(String newVersion, String oldVersion) {
        return compareVersionsDraftLast(newVersion, oldVersion) < 0;
    }

    /**
     * Compares two version strings.
     * - "1.0.0-1" < "1.0.0"
     * - "1.0" == "1.0.0" (missing trailing numbers are treated as 0)
     * - "1.0.0" == "1.0.0"
     *
     * @param v1 the first version string
     * @param v2 the second version string
     * @return a negative integer if v1 < v2, zero if v1 == v2, or a positive integer if v1 > v2
     */
    public static int compareVersions(String v1, String v2) {
        // A blank argument makes both checks false, so blank compares equal to every version.
        if (isNewVersionLower(v1, v2)) {
            return -1;// v1 is lower
        }
        if (isNewVersionLower(v2, v1)) {
            return 1; // v2 is lower
        }
        return 0; // versions are equal
    }

    /**
     * Compares two version strings.
     *
     * <p>This method determines whether the {@code newVersion} is lower than the {@code oldVersion}
     * by comparing their numeric parts and applying special rules for pre-release suffixes.</p>
     *
     * <p><b>Comparison rules:</b></p>
     * <ul>
     *   <li>The comparison is based primarily on the numeric parts of the version (major.minor.patch).</li>
     *   <li>Shorter version numbers are padded with zeros to match the length of the longer one
     *       (e.g., {@code "1.0" == "1.0.0"}).</li>
     *   <li>If the numeric parts are equal, the pre-release suffixes are compared using these rules:
     *       <ul>
     *         <li>A version without a pre-release suffix is considered higher than one with a pre-release suffix
     *             (e.g., {@code "1.0.0"} > {@code "1.0.0-1"}).</li>
     *         <li>If both versions have pre-release suffixes, they are compared <b>lexicographically</b> as strings
     *             (e.g., {@code "alpha" < "beta"}).</li>
     *       </ul>
     *   </li>
     *   <li>If either version string is <b>blank</b>, the method logs the issue and returns {@code false}.</li>
     * </ul>
     *
     * <p><b>Examples:</b></p>
     * <pre>{@code
     * isNewVersionLower("1.0.0-1", "1.0.0") // true  — pre-release < final release
     * isNewVersionLower("1.0", "1.0.0")     // false — equal via padding
     * isNewVersionLower("1.0.0", "1.0.0")   // false — exactly equal
     * isNewVersionLower("1.0.0-alpha", "1.0.0-beta") // true
     * }</pre>
     *
     * @param newVersion the candidate (potentially newer or older) version string
     * @param oldVersion the version string to compare against
     * @return {@code true} if {@code newVersion} is strictly lower than {@code oldVersion},
     *         {@code false} otherwise or if one of the versions is blank
     */
    public static boolean isNewVersionLower(String newVersion, String oldVersion) {
        log.debug("#isNewVersionLower: newVersion={}, oldVersion={}", newVersion, oldVersion);
        if (StringUtils.isBlank(newVersion) || StringUtils.isBlank(oldVersion)) {
            log.debug("cannot proceed to version comparison ,found empty version");
            return false;
        }

        // Limit 2 splits at the first hyphen only, so "1.0.0-beta-2" has pre-release "beta-2".
        String[] newVersionParts = newVersion.split("-", 2);
        String[] oldVersionParts = oldVersion.split("-", 2);
        String[] newNumericParts = newVersionParts[0].split("\\.");
        String[] oldNumericParts = oldVersionParts[0].split("\\.");

        int newLength = newNumericParts.length;
        int oldLength = oldNumericParts.length;

        int maxLength = Math.max(newLength, oldLength);

        // Compare numeric parts
        for (int i = 0; i < maxLength; i++) {
            int newPart = 0;
            int oldPart = 0;

            // Missing or non-numeric segments count as 0, so "1.x" equals "1.0"; a numeric segment
            // too large for int still throws NumberFormatException.
            if (i < newLength && !newNumericParts[i].isEmpty() && StringUtils.isNumeric(newNumericParts[i])) {
                newPart = Integer.parseInt(newNumericParts[i]);
            }
            if (i < oldLength && !oldNumericParts[i].isEmpty() && StringUtils.isNumeric(oldNumericParts[i])) {
                oldPart = Integer.parseInt(oldNumericParts[i]);
            }

            if (newPart != oldPart) {
                // The first differing numeric segment decides, e.g. "1.10" vs "1.9" gives 10 > 9,
                // so false.
                return newPart < oldPart;
            }
        }

        if (newVersionParts.length > 1 || oldVersionParts.length > 1) {
            String newPreRelease = newVersionParts.length > 1 ? newVersionParts[1] : "";
            String oldPreRelease = oldVersionParts.length > 1 ? oldVersionParts[1] : "";

            if (!newPreRelease.isEmpty() && oldPreRelease.isEmpty()) {
                return true; // newVersion (with pre-release) is lower
            } else if (newPreRelease.isEmpty() && !oldPreRelease.isEmpty()) {
                return false; // oldVersion (with pre-release) is lower
            } else {
                // Plain String comparison, so "10" sorts below "9" and "1.0.0-10" counts as lower
                // than "1.0.0-9".
                return newPreRelease.compareTo(oldPreRelease) < 0;
            }
        }

        return false;// versions are strictly equal
    }

    /**
     * Checks whether the {@code newVersion} strictly follows the {@code oldVersion}
     * according to semantic versioning rules (major.minor.patch).
     *
     * <p>This method treats the {@code newVersion} as a <b>direct upgrade</b> of {@code oldVersion}
     * if and only if exactly one of the following conditions is true:</p>
     *
     * <ul>
     *   <li><b>Patch increment:</b> major and minor are identical; new patch = old patch + 1.</li>
     *   <li><b>Minor increment:</b> major is identical; new minor = old minor + 1; new patch = 0.</li>
     *   <li><b>Major increment:</b> new major = old major + 1; new minor = 0; new patch = 0.</li>
     *   <li><b>Pre-release progression:</b> same major.minor.patch, both versions split into the same
     *       number (more than three) of {@code .}/{@code -} separated parts, and the fourth part of the new
     *       version is lexicographically higher than the old one (e.g. {@code 8.2.0-1} → {@code 8.2.0-2}).</li>
     * </ul>
     *
     * <p>If the new version is a skip-version (e.g. jumping two minor versions) or
     * cannot be classified clearly as a single next step (e.g. {@code 8.1.0-beta.2} → {@code 8.3.2}), this method returns {@code false}.</p>
     *
     * @param newVersion the new version string (e.g. {@code 1.26.0})
     * @param oldVersion the old version string (e.g. {@code 1.25.2})
     * @return {@code true} if {@code newVersion} is the direct next version after {@code oldVersion},
     *         {@code false} otherwise.
     */
    public static boolean isDirectNextVersion(String newVersion, String oldVersion) {
        // No blank check here; null throws, and a non-numeric first segment throws
        // NumberFormatException.
        int[] newParts = extractVersionParts(newVersion);
        int[] oldParts = extractVersionParts(oldVersion);

        int majorNew = newParts[0];
        int minorNew = newParts[1];
        int patchNew = newParts[2];

        int majorOld = oldParts[0];
        int minorOld = oldParts[1];
        int patchOld = oldParts[2];

        if (majorNew == majorOld) {
            if (minorNew == minorOld) {
                return (patchNew == patchOld + 1) ||
                    (patchNew == patchOld && isNextPreRelease(newVersion, oldVersion));
            } else {
                // Any patch on the old version is ignored, e.g. "1.25.7" to "1.26.0" returns true,
                // but "1.26.1" does not.
                return (minorNew == minorOld + 1) && patchNew == 0;
            }
        } else {
            // Also true when majors differ by one regardless of old minor or patch, e.g. "1.9.3"
            // to "2.0.0".
            return (majorNew == majorOld + 1) && minorNew == 0 && patchNew == 0;
        }
    }

    private static int[] extractVersionParts(String version) {
        // Splits on both dots and hyphens, so pre-release tokens land at index 3 and later.
        String[] parts = version.split("[.-]");
        int major = Integer.parseInt(parts[0]);
        // A non-numeric segment such as "1.beta" counts as minor 0 instead of failing.
        int minor = (parts.length > 1 && StringUtils.isNumeric(parts[1])) ? Integer.parseInt(parts[1]) : 0;
        int patch = (parts.length > 2 && StringUtils.isNumeric(parts[2])) ? Integer.parseInt(parts[2]) : 0;

        return new int[]{major, minor, patch};
    }

    private static boolean isNextPreRelease(String newVersion, String oldVersion) {
        String[] newParts = newVersion.split("[.-]");
        String[] oldParts = oldVersion.split("[.-]");

        // Both versions need the same number of tokens, more than three; "8.2.0" to "8.2.0-1"
        // returns false.
        if (newParts.length == oldParts.length && newParts.length > 3) {
            // Compares the fourth token as a string, so "-10" is not considered after "-9".
            return newParts[3].compareTo(oldParts[3]) > 0;
        }
        return false;
    }

}
