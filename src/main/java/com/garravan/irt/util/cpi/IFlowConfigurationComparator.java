/*
 * Compares two lists of external configuration parameters, each keyed by parameter key and data
 * type together with its value. areEqual reports whether both lists hold the same key, type and
 * value triples in any order. The difference method lists the source entries the target lacks or
 * holds with another value. Both methods build lookup maps through indexByIdentity.
 */
package com.garravan.irt.util.cpi;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

public final class IFlowConfigurationComparator {

    private IFlowConfigurationComparator() {
    }

    public static boolean areEqual(
            List<CpiExternalConfiguration> firstCpiExternalConfigurations,
            List<CpiExternalConfiguration> secondCpiExternalConfigurations
    ) {
        // CollectionUtils.size counts null as 0, so a null list and an empty list compare as
        // equal.
        int firstSize = CollectionUtils.size(firstCpiExternalConfigurations);
        int secondSize = CollectionUtils.size(secondCpiExternalConfigurations);
        if (firstSize != secondSize) {
            return false;
        }

        Map<ConfigurationIdentity, String> firstValueByIdentity = indexByIdentity(firstCpiExternalConfigurations);
        Map<ConfigurationIdentity, String> secondValueByIdentity = indexByIdentity(secondCpiExternalConfigurations);

        // Repeated key and type pairs collapse into one map entry, so a shrunken map means the
        // list held duplicates, and such lists are reported unequal rather than compared.
        if (firstValueByIdentity.size() != firstSize || secondValueByIdentity.size() != secondSize) {
            return false;
        }

        // Map equality ignores order, so [a=1, b=2] equals [b=2, a=1], while a=1 against a=3 fails
        // on the value.
        return firstValueByIdentity.equals(secondValueByIdentity);
    }

    public static List<CpiExternalConfiguration> getDifferencesBetweenSourceAndTargetConfigurations(
            List<CpiExternalConfiguration> sourceConfigurations,
            List<CpiExternalConfiguration> targetConfigurations
    ) {
        // A null or empty source has nothing to upload, so an empty list is returned whatever the
        // target holds.
        if (CollectionUtils.isEmpty(sourceConfigurations)) {
            return Collections.emptyList();
        }

        Map<ConfigurationIdentity, String> targetValueByIdentity = indexByIdentity(targetConfigurations);
        List<CpiExternalConfiguration> configurationsToUpload = new ArrayList<>();

        for (CpiExternalConfiguration sourceConfiguration : sourceConfigurations) {
            ConfigurationIdentity identity = new ConfigurationIdentity(
                    sourceConfiguration.parameterKey(),
                    sourceConfiguration.dataType()
            );
            // The explicit key check is needed because get also returns null for a missing key,
            // which would otherwise match a source entry whose value is null.
            boolean missingOnTarget = !targetValueByIdentity.containsKey(identity);
            if (
                    missingOnTarget
                            || !Objects.equals(targetValueByIdentity.get(identity), sourceConfiguration.parameterValue())
            ) {
                configurationsToUpload.add(sourceConfiguration);
            }
        }
        return configurationsToUpload;
    }

    private static Map<ConfigurationIdentity, String> indexByIdentity(List<CpiExternalConfiguration> cpiExternalConfigurations) {
        Map<ConfigurationIdentity, String> valueByIdentity = new HashMap<>();
        if (cpiExternalConfigurations == null) {
            return valueByIdentity;
        }
        for (CpiExternalConfiguration configuration : cpiExternalConfigurations) {
            // When a pair repeats, the last value in list order wins.
            valueByIdentity.put(
                    new ConfigurationIdentity(configuration.parameterKey(), configuration.dataType()),
                    configuration.parameterValue()
            );
        }
        return valueByIdentity;
    }

    /**
     * Record equality covers both fields, so the same key under two data types counts as two
     * separate parameters.
     */
    private record ConfigurationIdentity(String parameterKey, String dataType) {
    }
}
