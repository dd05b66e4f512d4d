package com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison;

import java.util.Comparator;

/**
 * Compares dotted version numbers ("1.0.10" is after "1.0.9") part by part, numerically where
 * both parts are numbers, else as text; a missing part counts as 0 and null is before any
 * version.
 */
public class VersionNumberComparator implements Comparator<String> {

    @Override
    public int compare(String firstVersion, String secondVersion) {
        if (firstVersion == null || secondVersion == null) {
            return firstVersion == null ? (secondVersion == null ? 0 : -1) : 1;
        }
        String[] firstParts = firstVersion.trim().split("\\.");
        String[] secondParts = secondVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            String firstPart = i < firstParts.length ? firstParts[i] : "0";
            String secondPart = i < secondParts.length ? secondParts[i] : "0";
            int result = comparePart(firstPart, secondPart);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int comparePart(String firstPart, String secondPart) {
        boolean firstIsNumber = firstPart.chars().allMatch(Character::isDigit) && !firstPart.isEmpty();
        boolean secondIsNumber = secondPart.chars().allMatch(Character::isDigit) && !secondPart.isEmpty();
        if (firstIsNumber && secondIsNumber) {
            return new java.math.BigInteger(firstPart).compareTo(new java.math.BigInteger(secondPart));
        }
        return firstPart.compareTo(secondPart);
    }
}
