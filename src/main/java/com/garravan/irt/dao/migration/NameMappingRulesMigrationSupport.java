package com.garravan.irt.dao.migration;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Shared step of the migrations that complete the object name mapping rules of the landscapes:
 * the rules a landscape lacks are taken from the default rules of its platform (binary or not).
 */
@Component
@RequiredArgsConstructor
public class NameMappingRulesMigrationSupport {

    private final LandscapeDao landscapeDao;

    /**
     * Adds to each landscape of the platforms the technical and displayed name rules of the object
     * types it has none for; returns the count of landscapes changed.
     */
    public int addMissingObjectTypeRules(String organizationId, List<Platform> platforms, Collection<TrackedObjectType> objectTypes,
                                         boolean batchMode) {
        return update(organizationId, platforms, batchMode, (rules, defaults) -> {
            boolean changed = false;
            for (TrackedObjectType objectType : objectTypes) {
                changed |= copyIfMissing(rules.getObjectTypeToTechnicalNameMappingRuleMap(), defaults.getObjectTypeToTechnicalNameMappingRuleMap(), objectType);
                changed |= copyIfMissing(rules.getObjectTypeToDisplayedNameMappingRuleMap(), defaults.getObjectTypeToDisplayedNameMappingRuleMap(), objectType);
            }
            return changed;
        });
    }

    /**
     * Runs the change on the rules of each landscape of the platforms, next to the default rules of
     * the landscape; stores the landscapes where it reports a change.
     */
    public int update(String organizationId, List<Platform> platforms, boolean batchMode,
                      BiPredicate<ParameterMappingRules, ParameterMappingRules> change) {
        LandscapeSearchCriteria criteria = new LandscapeSearchCriteria(organizationId);
        criteria.setPlatforms(platforms);
        int updated = 0;
        for (Landscape landscape : landscapeDao.searchByCriteria(criteria, batchMode)) {
            Landscape.AdditionalData additionalData = landscape.getDeserializedAdditionalData();
            ParameterMappingRules rules = additionalData.getCommonObjectNameMappingRules();
            if (rules == null) {
                rules = new ParameterMappingRules();
                additionalData.setCommonObjectNameMappingRules(rules);
            }
            ParameterMappingRules defaults = ParameterMappingRules.createDefaultParameterMappingRules(
                landscape.getPlatform(), "", landscape.isBinary());
            if (change.test(rules, defaults)) {
                landscape.serializeAdditionalData();
                landscapeDao.update(landscape, batchMode);
                updated++;
            }
        }
        return updated;
    }

    private static <V> boolean copyIfMissing(Map<TrackedObjectType, V> target, Map<TrackedObjectType, V> source,
                                             TrackedObjectType objectType) {
        if (target.containsKey(objectType) || !source.containsKey(objectType)) {
            return false;
        }
        target.put(objectType, source.get(objectType));
        return true;
    }
}
