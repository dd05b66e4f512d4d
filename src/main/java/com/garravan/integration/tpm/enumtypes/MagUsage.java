package com.garravan.integration.tpm.enumtypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * How a MAG version is used: as the base of other versions, derived from a base, or on its own.
 */
public enum MagUsage {
    BASE("Base"),
    DERIVED("Derived"),
    STANDALONE("Standalone");

    private final String label;

    MagUsage(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Classifies every MAG version of the map (version id to its base version id, null when it
     * has none): DERIVED when it has a base, BASE when another version names it as base, else
     * STANDALONE.
     */
    public static Map<String, MagUsage> classifyAll(Map<String, String> versionIdToBaseVersionId) {
        Set<String> baseIds = new HashSet<>();
        versionIdToBaseVersionId.values().stream().filter(Objects::nonNull).forEach(baseIds::add);
        Map<String, MagUsage> usages = new HashMap<>();
        versionIdToBaseVersionId.forEach((versionId, baseVersionId) -> usages.put(versionId,
            baseVersionId != null ? DERIVED : baseIds.contains(versionId) ? BASE : STANDALONE));
        return usages;
    }
}
