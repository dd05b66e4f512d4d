/*
 * Converts the legacy replacementStrategyParameters array in each landscape's additional-data JSON
 * into ReplacementRule objects of type SUBSTRING. For every landscape of the organization,
 * extractReplacementStrategyParameters reads the raw JSON string into a list of string maps, and
 * each map becomes the parameters of one rule. The rules are set on the deserialized additional
 * data, which is serialized back before the landscape is updated. Landscapes without a non-empty
 * array are never written.
 */
package com.garravan.irt.dao.migration.v2510;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.util.ReplacementRule;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Slf4j
@Service
public class InitializeReplacementRules extends DataMigration {

    private static final String PROPERTY_NAME = "replacementRulesInitialized";

    private final LandscapeDao landscapeDao;
    /**
     * The injected mapper is used both to read the raw JSON tree and to convert the array node
     * into maps.
     */
    private final ObjectMapper objectMapper;

    public InitializeReplacementRules(PlatformTransactionManager platformTransactionManager,
                                      OrganizationDao organizationDao, PropertyDao propertyDao,
                                      @Value("${irt.deployment-type}") String deploymentType,
                                      LandscapeDao landscapeDao,
                                      ObjectMapper objectMapper) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.landscapeDao = landscapeDao;
        this.objectMapper = objectMapper;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        // batchMode is passed through to each LandscapeDao call.
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        for (Landscape landscape : landscapes) {
            String additionalData = landscape.getAdditionalData();

            List<Map<String, String>> replacementStrategyParametersMaps =
                extractReplacementStrategyParameters(additionalData, landscape.getName());
            // A missing key, a non-array value or an empty array each skip the landscape without
            // updating it.
            if (replacementStrategyParametersMaps == null || replacementStrategyParametersMaps.isEmpty()) {
                continue;
            }

            List<ReplacementRule> replacementRules = new ArrayList<>();
            // Each map becomes one rule, in array order. For example, [{"a":"b"},{"c":"d"}] yields
            // two SUBSTRING rules whose parameters are those two maps.
            for (Map<String, String> replacementStrategyParametersMap : replacementStrategyParametersMaps) {
                ReplacementRule replacementRule = ReplacementRule.builder()
                    .ruleType(ReplacementRule.ReplacementRuleType.SUBSTRING)
                    .build();
                replacementRule.setParameters(replacementStrategyParametersMap);
                replacementRules.add(replacementRule);
            }
            // The rules replace the list held by the deserialized data. Serializing afterwards is
            // what puts the change into the additional-data string that update stores.
            landscape.getDeserializedAdditionalData().setReplacementRules(replacementRules);
            landscape.serializeAdditionalData();
            landscapeDao.update(landscape, batchMode);
        }
        // Logged once per organization, whether or not any landscape was changed.
        log.info("replacementStrategyParameters of landscapes were changed by ReplacementRule class with default rule type 'SUBSTRING'");
    }

    private List<Map<String, String>> extractReplacementStrategyParameters(String jsonString, String landscapeName) {
        try {
            JsonNode root = objectMapper.readTree(jsonString);
            // get returns null for an absent key, which the next check turns into a null result.
            JsonNode replacementStrategyParametersNode = root.get("replacementStrategyParameters");

            if (replacementStrategyParametersNode == null || !replacementStrategyParametersNode.isArray()) {
                return null;
            }

            return objectMapper.convertValue(
                replacementStrategyParametersNode,
                new TypeReference<List<Map<String, String>>>() {}
            );

        } catch (JacksonException e) {
            // A parse error is rethrown unchecked with the landscape name. This stops processing
            // of the organization's remaining landscapes.
            throw new RuntimeException(String.format("Can't read replacementStrategyParameters of landscape: %s", landscapeName), e);
        }
    }


}
