/*
 * Runs per organization as a DataMigration. It loads the organization's binary CPI landscapes,
 * splits them into chains, sorts each chain and walks it once, computing a DISCOVERY_CONTENT
 * package rule for each segment. The walk carries three pieces of state from segment to segment:
 * the target system IDs already seen, the previous segment's source system ID and the rule
 * computed for that segment. The two compute methods only see what the walk passes them. Each
 * segment is saved right after its rule is computed, replacing any rule of that kind already
 * stored.
 */
package com.garravan.irt.dao.migration.v2606;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterType;
import com.garravan.irt.common.model.devops.parametermappingrules.RuleType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * <p>Back-fills the {@code discoveryContentPostfixMappingRule} into
 * {@link ParameterMappingRules} for binary CPI landscapes that already exist in the system.</p>
 *
 * <p><b>Scope:</b></p>
 * <ul>
 *     <li>Only CPI landscapes of <b>binary type</b> are processed.</li>
 *     <li>Both standalone landscapes and composite segments are handled: landscapes are grouped by
 *     {@code compositeLandscapeId}; standalone landscapes (with no {@code compositeLandscapeId}) are treated
 *     as single-element chains.</li>
 * </ul>
 *
 * <p><b>Approach:</b></p>
 * <ul>
 *     <li>Each chain is sorted by {@code orderNumber} (segment order).</li>
 *     <li>For {@link TransportWorkflow#LATEST_VERSION}, the rule for a segment is computed
 *     from the <em>previous</em> segment (its source system and the rule produced for it); for other
 *     workflows, from the source system of the chain head and the target systems already seen in the chain.</li>
 * </ul>
 */
@Slf4j
@Service
public class InitDiscoveryContentPostfixMappingRule extends DataMigration {

    /**
     * Key returned by getPropertyName to the DataMigration base class.
     */
    private static final String PROPERTY_NAME = "discoveryContentPostfixMappingRuleInitialized";

    private final LandscapeDao landscapeDao;

    public InitDiscoveryContentPostfixMappingRule(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        LandscapeDao landscapeDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.landscapeDao = landscapeDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        log.debug("#processForOrganization: organizationId={}, batchMode={}", organizationId, batchMode);

        LandscapeSearchCriteria criteria = new LandscapeSearchCriteria(organizationId);
        criteria.setBinaryLandscape(true);
        criteria.setPlatforms(Collections.singletonList(Platform.CPI));
        criteria.setInitAgentProperties(true);

        List<Landscape> landscapes = landscapeDao.searchByCriteria(criteria, batchMode);

        // An organization without matching landscapes returns before grouping, so nothing is saved
        // and nothing is logged at info level.
        if (landscapes.isEmpty()) {
            log.debug("No binary CPI landscapes found for organization {}. Nothing to initialize.", organizationId);
            return;
        }

        Map<String, List<Landscape>> groupedByComposite = groupByCompositeLandscape(landscapes);

        log.info("Initializing discoveryContentPostfixMappingRule for organization {}: {} binary CPI landscape(s) grouped into {} chain(s).",
            organizationId, landscapes.size(), groupedByComposite.size());

        for (List<Landscape> chain : groupedByComposite.values()) {
            // The chain must be sorted before the walk, because both the chain head and the
            // previous-segment state assume segment order. List.sort is stable, so equal order
            // numbers keep their search order.
            chain.sort(Comparator.comparingInt(Landscape::getOrderNumber));
            initDiscoveryContentRulesForChain(chain, batchMode);
        }

        log.info("Finished initializing discoveryContentPostfixMappingRule for organization {}.", organizationId);
    }

    /**
     * Each standalone landscape is keyed by a prefix plus its own ID, so it forms a one-element
     * chain and never joins another. LinkedHashMap keeps the chains in the order their first
     * landscape was found.
     */
    private Map<String, List<Landscape>> groupByCompositeLandscape(List<Landscape> landscapes) {
        Map<String, List<Landscape>> grouped = new LinkedHashMap<>();
        for (Landscape landscape : landscapes) {
            // A null, empty or whitespace-only composite ID counts as standalone.
            String key = StringUtils.isBlank(landscape.getCompositeLandscapeId())
                ? "standalone::" + landscape.getId()
                : landscape.getCompositeLandscapeId();
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(landscape);
        }
        return grouped;
    }

    private void initDiscoveryContentRulesForChain(List<Landscape> chain, boolean batchMode) {
        // Read from the first segment after sorting; the locked-version branch compares every
        // target against this system.
        String chainHeadSourceSystemId = chain.get(0).getSourceLandscapeItem().getAgentSystemId();

        log.debug("Processing landscape chain: compositeLandscapeId={}, size={}, chainHeadSourceSystemId={}.",
            chain.get(0).getCompositeLandscapeId(), chain.size(), chainHeadSourceSystemId);

        // Filled only after a segment's rule is computed, so a segment's own target counts as seen
        // only if an earlier segment targeted it.
        Set<String> processedTargetSystemIds = new HashSet<>();

        // Both start as null, which the latest-version computation reads as having no previous
        // segment.
        ParameterMappingRule previousComputedRule = null;
        String previousSourceSystemId = null;

        for (Landscape landscape : chain) {
            LandscapeItem sourceItem = landscape.getSourceLandscapeItem();
            // Only the first target item of each segment is considered.
            LandscapeItem targetItem = landscape.getFirstTargetLandscapeItem();
            String currentSourceSystemId = sourceItem.getAgentSystemId();
            String currentTargetSystemId = targetItem.getAgentSystemId();
            String currentTargetSystemDescription = targetItem.getSystemDescription();
            TransportWorkflow workflow = landscape.getTransportWorkflow();
            boolean isTargetAlreadyUsedBefore = processedTargetSystemIds.contains(currentTargetSystemId);

            // The workflow is read per segment, so one chain can mix both computations. The
            // carried state is updated after every segment, whatever its workflow.
            ParameterMappingRule computedRule = workflow == TransportWorkflow.LATEST_VERSION
                ? computeDiscoveryContentRuleForLatestVersion(
                    currentSourceSystemId,
                    currentTargetSystemId,
                    currentTargetSystemDescription,
                    previousSourceSystemId,
                    previousComputedRule
                )
                : computeDiscoveryContentRuleForLockedVersion(
                    currentTargetSystemId,
                    currentTargetSystemDescription,
                    chainHeadSourceSystemId,
                    isTargetAlreadyUsedBefore
                );

            log.debug("Computed discoveryContentPostfixMappingRule for landscape {} (orderNumber={}): workflow={}, sourceSystemId={}, targetSystemId={}, targetSystemDescription={}, targetAlreadyUsedBefore={}, ruleType={}, oldValue={}, newValue={}.",
                landscape.getId(),
                landscape.getOrderNumber(),
                workflow,
                currentSourceSystemId,
                currentTargetSystemId,
                currentTargetSystemDescription,
                isTargetAlreadyUsedBefore,
                computedRule.getRuleType(),
                computedRule.getOldValue(),
                computedRule.getNewValue()
            );

            applyRuleAndPersist(landscape, computedRule, batchMode);

            // Updated after saving, so the next segment sees this one as its predecessor.
            processedTargetSystemIds.add(currentTargetSystemId);
            previousComputedRule = computedRule;
            previousSourceSystemId = currentSourceSystemId;
        }
    }

    /**
     * Replaces whatever discoveryContentPostfixMappingRule the landscape had, leaves its other
     * mapping rules as they are, and saves the landscape.
     */
    private void applyRuleAndPersist(Landscape landscape, ParameterMappingRule computedRule, boolean batchMode) {
        Landscape.AdditionalData additionalData = landscape.getDeserializedAdditionalData();
        ParameterMappingRules rules = additionalData.getCommonObjectNameMappingRules();

        rules.setDiscoveryContentPostfixMappingRule(computedRule);

        // This runs after the change and before the update, so the saved landscape carries the new
        // rule.
        landscape.serializeAdditionalData();
        landscapeDao.update(landscape, batchMode);

        log.debug("Initialized discoveryContentPostfixMappingRule for landscape {} (orderNumber={}, compositeLandscapeId={}): ruleType={}",
            landscape.getId(),
            landscape.getOrderNumber(),
            landscape.getCompositeLandscapeId(),
            computedRule.getRuleType()
        );
    }

    /**
     * Computes the discoveryContentPostfixMappingRule for a segment with the
     * {@link TransportWorkflow#LATEST_VERSION} workflow.
     *
     * <p>Uses the source system of the previous segment and the rule computed for it.</p>
     */
    protected ParameterMappingRule computeDiscoveryContentRuleForLatestVersion(
        String currentSourceSystemId,
        String currentTargetSystemId,
        String currentTargetSystemDescription,
        String previousSourceSystemId,
        ParameterMappingRule previousComputedRule
    ) {
        // Every path starts from NO_ACTION for DISCOVERY_CONTENT packages and overrides only the
        // fields set below.
        ParameterMappingRule rule = buildDefaultDiscoveryContentRule();

        // A segment counts as idempotent when its source and target system IDs are equal; a null
        // source never counts.
        boolean currentLandscapeIsIdempotent = currentSourceSystemId != null && currentSourceSystemId.equals(currentTargetSystemId);

        if (currentLandscapeIsIdempotent) {
            // Example with segments A->A, A->A, A->B: the first has no previous source, so it gets
            // ADD_DOT_AND_POSTFIX with A's target description. The second repeats source A, so it
            // gets REPLACE_POSTFIX from the first rule's newValue to its own description.
            boolean isFirstIdempotentInChain = previousSourceSystemId == null || !previousSourceSystemId.equals(currentSourceSystemId);
            if (isFirstIdempotentInChain) {
                rule.setRuleType(RuleType.ADD_DOT_AND_POSTFIX);
                rule.setNewValue(currentTargetSystemDescription);
            } else {
                rule.setRuleType(RuleType.REPLACE_POSTFIX);
                rule.setOldValue(previousComputedRule != null ? previousComputedRule.getNewValue() : null);
                rule.setNewValue(currentTargetSystemDescription);
            }
            return rule;
        }

        // True when the previous segment had the same source system; the previous target is not
        // checked. In the example, A->B after A->A gets REMOVE_DOT_AND_POSTFIX with the previous
        // newValue as oldValue. Any other non-idempotent segment keeps NO_ACTION.
        boolean isPreviousLandscapeIdempotent = previousSourceSystemId != null && previousSourceSystemId.equals(currentSourceSystemId);
        if (isPreviousLandscapeIdempotent) {
            rule.setRuleType(RuleType.REMOVE_DOT_AND_POSTFIX);
            String previousNewValue = previousComputedRule != null ? previousComputedRule.getNewValue() : null;
            rule.setOldValue(previousNewValue);
        }
        return rule;
    }

    /**
     * Uses the chain head's source rather than the previous segment. A segment gets
     * ADD_DOT_AND_POSTFIX with its target description when it targets the head's source system or
     * a system an earlier segment already targeted; otherwise it keeps NO_ACTION. Example with
     * head source A: A->B gives NO_ACTION, B->A gives ADD with A's description, and a later ->B
     * gives ADD with B's description.
     */
    protected ParameterMappingRule computeDiscoveryContentRuleForLockedVersion(
        String currentTargetSystemId,
        String currentTargetSystemDescription,
        String chainHeadSourceSystemId,
        boolean wasCurrentTargetSystemAlreadyTargetBefore
    ) {
        ParameterMappingRule rule = buildDefaultDiscoveryContentRule();

        // A null head source never matches.
        boolean isCurrentLandscapeIdempotent = chainHeadSourceSystemId != null && chainHeadSourceSystemId.equals(currentTargetSystemId);
        if (isCurrentLandscapeIdempotent || wasCurrentTargetSystemAlreadyTargetBefore) {
            rule.setRuleType(RuleType.ADD_DOT_AND_POSTFIX);
            rule.setNewValue(currentTargetSystemDescription);
        }
        return rule;
    }

    /**
     * Shared starting point for both compute methods; each call builds a fresh rule, so no rule
     * instance is shared between segments.
     */
    private ParameterMappingRule buildDefaultDiscoveryContentRule() {
        return ParameterMappingRule.builder()
            .parameterType(ParameterType.DISCOVERY_CONTENT)
            .ruleType(RuleType.NO_ACTION)
            .objectType(TrackedObjectType.PACKAGE)
            .build();
    }
}
