package com.garravan.irt.testing.integrationobject.cpi;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Normalizes the run steps filter of CPI test and recording configurations before they are
 * saved.
 */
@Service
public class CpiRunStepsFilterService {

    /**
     * The filter with its entries trimmed, blank entries dropped and duplicates removed, sorted;
     * null gives an empty filter.
     */
    public Set<String> normalizeRunStepsFilter(Set<String> runStepsFilter) {
        Set<String> normalized = new TreeSet<>();
        if (runStepsFilter == null) {
            return normalized;
        }
        for (String runStep : runStepsFilter) {
            if (StringUtils.isNotBlank(runStep)) {
                normalized.add(runStep.trim());
            }
        }
        return normalized;
    }
}
