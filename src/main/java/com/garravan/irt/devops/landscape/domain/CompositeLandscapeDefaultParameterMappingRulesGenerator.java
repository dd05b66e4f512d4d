/*
 * Builds the default parameter mapping rules for each step of a composite landscape, with one rule
 * set per pair of adjacent environments. generateDefaultParameterMappingRules walks the
 * environment chain, creates fresh platform defaults for each step and passes them to
 * updateDefaultRuleIfNeeds. That method either leaves the defaults alone, adds a prefix built from
 * the target's system description, or replaces or removes a prefix set by the previous step. The
 * replace and remove paths read the already-updated rules of the previous step, so steps must be
 * handled in chain order, and each step's result becomes the next step's input. The small build
 * helpers supply the exact prefix strings.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.devops.Environment;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.RuleType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.landscape.dto.response.DefaultParameterMappingRules;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds no fields; all tracking lives in locals of generateDefaultParameterMappingRules, so
 * separate calls share no state.
 */
@Slf4j
@DomainService
public class CompositeLandscapeDefaultParameterMappingRulesGenerator {

    /**
     * Returns environments.size() - 1 rule sets, where entry i covers the transport into
     * environments[i + 1]; with zero or one environment the loop bound makes the result empty.
     * Example with LATEST_VERSION and systems A, A, A, B: step 0 adds a prefix, step 1 replaces
     * it, step 2 removes it.
     */
    public List<DefaultParameterMappingRules> generateDefaultParameterMappingRules(
        List<Environment> environments,
        Platform platform,
        TransportWorkflow transportWorkflow
    ) {
        log.debug("#generateDefaultParameterMappingRules: environments={}, platform={}, transportWorkflow={}", environments, platform, transportWorkflow);
        // System ids that were a target in an earlier step; only the non-LATEST_VERSION branch
        // uses them, to detect a repeated target system.
        Set<String> processedTargetSystemIds = new HashSet<>();
        List<DefaultParameterMappingRules> defaultParameterMappingRulesForCompositeLandscape = new ArrayList<>();
        // Null for the first step; after each step it holds that step's rules as modified, which
        // replace and remove read as their old values.
        DefaultParameterMappingRules mappingRulesFromPreviousLandscape = null;
        for (int environmentIndex = 0; environmentIndex < environments.size() - 1; environmentIndex++) {
            // Under LOCKED_VERSION every step transports from the first environment; otherwise the
            // source is the environment just before the target. Example: environments E0, E1, E2
            // give E0 to E1 and E0 to E2 when locked, and E0 to E1 and E1 to E2 otherwise.
            Environment sourceEnvironment = (transportWorkflow == TransportWorkflow.LOCKED_VERSION)
                ? environments.get(0) : environments.get(environmentIndex);
            Environment targetEnvironment = environments.get(environmentIndex + 1);
            String targetEnvironmentSystemDescription = targetEnvironment.getSystemDescription();
            // A new default rule set is created for each step, so changing it never alters another
            // step's rules; the previous step's rules are only read.
            DefaultParameterMappingRules mappingRulesForCurrentLandscape = new DefaultParameterMappingRules(
                platform, true, ParameterMappingRules.createDefaultParameterMappingRules(platform, null, true)
            );
            // Evaluated before the current target is recorded, so a target counts as repeated only
            // if an earlier step already used it.
            boolean currentTargetSystemWasAlreadyTheTargetBefore = processedTargetSystemIds.contains(targetEnvironment.getSystemId());
            // Same-system step: source and target environments share a system id.
            boolean currentLandscapeIsIdempotent = sourceEnvironment.getSystemId().equals(targetEnvironment.getSystemId());

            // This is the environment before environments[i], not the previous step's source in
            // general; under LATEST_VERSION the two coincide, because that step ran from
            // environments[i-1] to environments[i].
            Environment previousSourceEnvironment = (environmentIndex > 0) ? environments.get(environmentIndex - 1) : null;
            updateDefaultRuleIfNeeds(
                sourceEnvironment,
                previousSourceEnvironment,
                transportWorkflow,
                targetEnvironmentSystemDescription,
                mappingRulesForCurrentLandscape,
                mappingRulesFromPreviousLandscape,
                currentLandscapeIsIdempotent,
                currentTargetSystemWasAlreadyTheTargetBefore
            );
            processedTargetSystemIds.add(targetEnvironment.getSystemId());
            defaultParameterMappingRulesForCompositeLandscape.add(mappingRulesForCurrentLandscape);

            // Assigned after updateDefaultRuleIfNeeds, so the next step sees the prefix values
            // this step settled on.
            mappingRulesFromPreviousLandscape = mappingRulesForCurrentLandscape;
        }
        return defaultParameterMappingRulesForCompositeLandscape;
    }

    /**
     * Changes the current step's rules in place and returns nothing; when no branch applies the
     * defaults stay untouched, for example a LATEST_VERSION cross-system step that follows another
     * cross-system step.
     */
    private void updateDefaultRuleIfNeeds(
        Environment sourceEnvironment,
        final Environment previousSourceEnvironment,
        TransportWorkflow transportWorkflow,
        String targetEnvironmentSystemDescription,
        DefaultParameterMappingRules mappingRulesForCurrentLandscape,
        DefaultParameterMappingRules mappingRulesFromPreviousLandscape,
        boolean currentLandscapeIsIdempotent,
        boolean currentTargetSystemWasAlreadyTheTargetBefore
    ) {
        if (transportWorkflow == TransportWorkflow.LATEST_VERSION) {
            if (currentLandscapeIsIdempotent) {
                // If the preceding environment shares the source's system, the previous step was
                // also within one system, so its prefix is swapped for this target's; otherwise
                // this is the first same-system step and a prefix is added.
                if (previousSourceEnvironment != null && previousSourceEnvironment.getSystemId().equals(sourceEnvironment.getSystemId())) {
                    changeRuleToReplacePrefixForNonFirstIdempotentLandscapeInTheChain(
                        mappingRulesForCurrentLandscape,
                        mappingRulesFromPreviousLandscape,
                        targetEnvironmentSystemDescription
                    );
                } else {
                    changeRuleToAddPrefix(mappingRulesForCurrentLandscape, targetEnvironmentSystemDescription);
                }
            } else {
                // A cross-system step right after a same-system step removes the prefix the
                // earlier step set; the previous rules exist here because
                // previousSourceEnvironment is non-null only from the second step on.
                boolean previousLandscapeIsIdempotent =
                    previousSourceEnvironment != null && previousSourceEnvironment.getSystemId().equals(sourceEnvironment.getSystemId());
                if (previousLandscapeIsIdempotent) {
                    changeRuleToRemovePrefixForTheFirstIdempotentLandscapeInTheChain(mappingRulesForCurrentLandscape, mappingRulesFromPreviousLandscape);
                }
            }
        } else {
            // Every workflow other than LATEST_VERSION lands here, and the previous step's rules
            // are not consulted. Example with LOCKED_VERSION and systems A, B, B: the step into
            // the first B keeps the defaults, and the step into the second B gets that
            // environment's description as a prefix.
            if (currentLandscapeIsIdempotent || currentTargetSystemWasAlreadyTheTargetBefore) { // add prefix
                changeRuleToAddPrefix(mappingRulesForCurrentLandscape, targetEnvironmentSystemDescription);
            }
        }
    }

    /**
     * Rewrites every rule to add the target's description. Example with description QA:
     * non-package technical names get QA_, package technical names QA, displayed names "QA - " or
     * "QA ", URL paths /QA, the discovery content postfix QA via ADD_DOT_AND_POSTFIX, and PIDs
     * QA_.
     */
    private void changeRuleToAddPrefix(DefaultParameterMappingRules mappingRulesForCurrentLandscape, String targetEnvironmentSystemDescription) {
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().forEach(
            (trackedObjectType, ruleFromCurrentLandscape) -> {
                ruleFromCurrentLandscape.setRuleType(RuleType.ADD_PREFIX);
                ruleFromCurrentLandscape.setNewValue(buildPrefixForDefaultTechnicalNameMapping(targetEnvironmentSystemDescription, trackedObjectType));
            }
        );
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().forEach(
            (trackedObjectType, ruleFromCurrentLandscape) -> {
                ruleFromCurrentLandscape.setRuleType(RuleType.ADD_PREFIX);
                ruleFromCurrentLandscape.setNewValue(buildPrefixForDefaultDisplayedNameMapping(targetEnvironmentSystemDescription, trackedObjectType));
            }
        );
        ParameterMappingRule urlPathMappingRuleFromCurrentLandscape = mappingRulesForCurrentLandscape.getRules().getUrlPathMappingRule();
        // The URL path, discovery content postfix and PID rules may be absent from the defaults,
        // so each is changed only when present.
        if (urlPathMappingRuleFromCurrentLandscape != null) {

            urlPathMappingRuleFromCurrentLandscape.setRuleType(RuleType.ADD_PREFIX);
            urlPathMappingRuleFromCurrentLandscape.setNewValue(buildPrefixForDefaultUrlPathMapping(targetEnvironmentSystemDescription));
        }
        ParameterMappingRule discoveryContentPostfixMappingRuleFromCurrentLandscape =
            mappingRulesForCurrentLandscape.getRules().getDiscoveryContentPostfixMappingRule();
        if (discoveryContentPostfixMappingRuleFromCurrentLandscape != null) {

            discoveryContentPostfixMappingRuleFromCurrentLandscape.setRuleType(RuleType.ADD_DOT_AND_POSTFIX);
            discoveryContentPostfixMappingRuleFromCurrentLandscape.setNewValue(targetEnvironmentSystemDescription);
        }
        ParameterMappingRule pidMappingRuleFromCurrentLandscape = mappingRulesForCurrentLandscape.getRules().getPidNameMappingRule();
        if (pidMappingRuleFromCurrentLandscape != null) {

            pidMappingRuleFromCurrentLandscape.setRuleType(RuleType.ADD_PREFIX);
            pidMappingRuleFromCurrentLandscape.setNewValue(buildPrefixForDefaultPidMapping(targetEnvironmentSystemDescription));
        }
    }

    /**
     * Turns each rule into a replacement of the previous step's new value by this target's prefix.
     * Example: the previous step added QA_ and the target description is PRE, so the rule becomes
     * REPLACE_PREFIX from QA_ to PRE_. The previous set must hold a matching rule for every entry
     * present here, since its values are read without null checks.
     */
    private void changeRuleToReplacePrefixForNonFirstIdempotentLandscapeInTheChain(
        DefaultParameterMappingRules mappingRulesForCurrentLandscape, DefaultParameterMappingRules mappingRulesFromPreviousLandscape,
        String targetEnvironmentSystemDescription
    ) {
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().forEach(
            (trackedObjectType, ruleFromCurrentLandscape) -> {
                ParameterMappingRule ruleFromPreviousLandscape =
                    mappingRulesFromPreviousLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().get(trackedObjectType);
                ruleFromCurrentLandscape.setRuleType(RuleType.REPLACE_PREFIX);
                ruleFromCurrentLandscape.setOldValue(ruleFromPreviousLandscape.getNewValue());
                ruleFromCurrentLandscape.setNewValue(buildPrefixForDefaultTechnicalNameMapping(targetEnvironmentSystemDescription, trackedObjectType));
            }
        );
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().forEach(
            (trackedObjectType, ruleFromCurrentLandscape) -> {
                ParameterMappingRule ruleFromPreviousLandscape =
                    mappingRulesFromPreviousLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().get(trackedObjectType);
                ruleFromCurrentLandscape.setRuleType(RuleType.REPLACE_PREFIX);
                ruleFromCurrentLandscape.setOldValue(ruleFromPreviousLandscape.getNewValue());
                ruleFromCurrentLandscape.setNewValue(buildPrefixForDefaultDisplayedNameMapping(targetEnvironmentSystemDescription, trackedObjectType));
            }
        );
        ParameterMappingRule urlPathMappingRuleFromCurrentLandscape = mappingRulesForCurrentLandscape.getRules().getUrlPathMappingRule();
        if (urlPathMappingRuleFromCurrentLandscape != null) {
            ParameterMappingRule urlPathMappingRuleFromPreviousLandscape = mappingRulesFromPreviousLandscape.getRules().getUrlPathMappingRule();
            urlPathMappingRuleFromCurrentLandscape.setRuleType(RuleType.REPLACE_PREFIX);
            urlPathMappingRuleFromCurrentLandscape.setOldValue(urlPathMappingRuleFromPreviousLandscape.getNewValue());
            urlPathMappingRuleFromCurrentLandscape.setNewValue(buildPrefixForDefaultUrlPathMapping(targetEnvironmentSystemDescription));
        }
        ParameterMappingRule discoveryContentPostfixMappingRuleFromCurrentLandscape =
            mappingRulesForCurrentLandscape.getRules().getDiscoveryContentPostfixMappingRule();
        if (discoveryContentPostfixMappingRuleFromCurrentLandscape != null) {

            ParameterMappingRule discoveryContentPostfixMappingRuleFromPreviousLandscape =
                mappingRulesFromPreviousLandscape.getRules().getDiscoveryContentPostfixMappingRule();
            // The postfix is swapped with REPLACE_POSTFIX, pairing with the ADD_DOT_AND_POSTFIX
            // used when it was first set.
            discoveryContentPostfixMappingRuleFromCurrentLandscape.setRuleType(RuleType.REPLACE_POSTFIX);
            discoveryContentPostfixMappingRuleFromCurrentLandscape.setOldValue(discoveryContentPostfixMappingRuleFromPreviousLandscape.getNewValue());
            discoveryContentPostfixMappingRuleFromCurrentLandscape.setNewValue(targetEnvironmentSystemDescription);
        }
        ParameterMappingRule pidMappingRuleFromCurrentLandscape = mappingRulesForCurrentLandscape.getRules().getPidNameMappingRule();
        if (pidMappingRuleFromCurrentLandscape != null) {

            ParameterMappingRule pidPathMappingRuleFromPreviousLandscape = mappingRulesFromPreviousLandscape.getRules().getPidNameMappingRule();
            pidMappingRuleFromCurrentLandscape.setRuleType(RuleType.REPLACE_PREFIX);
            pidMappingRuleFromCurrentLandscape.setOldValue(pidPathMappingRuleFromPreviousLandscape.getNewValue());
            pidMappingRuleFromCurrentLandscape.setNewValue(buildPrefixForDefaultPidMapping(targetEnvironmentSystemDescription));
        }
    }

    /**
     * Turns each rule into a removal, using the previous step's new value as the old value, and
     * sets no new value. Example: the previous step replaced QA_ with PRE_, so this step removes
     * PRE_.
     */
    private void changeRuleToRemovePrefixForTheFirstIdempotentLandscapeInTheChain(
        DefaultParameterMappingRules mappingRulesForCurrentLandscape, DefaultParameterMappingRules mappingRulesFromPreviousLandscape
    ) {
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().forEach(
            (trackedObjectType, ruleFromCurrentLandscape) -> {
                ParameterMappingRule ruleFromPreviousLandscape =
                    mappingRulesFromPreviousLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().get(trackedObjectType);
                ruleFromCurrentLandscape.setRuleType(RuleType.REMOVE_PREFIX);
                ruleFromCurrentLandscape.setOldValue(ruleFromPreviousLandscape.getNewValue());
            }
        );
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().forEach(
            (trackedObjectType, ruleFromCurrentLandscape) -> {
                ParameterMappingRule ruleFromPreviousLandscape =
                    mappingRulesFromPreviousLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().get(trackedObjectType);
                ruleFromCurrentLandscape.setRuleType(RuleType.REMOVE_PREFIX);
                ruleFromCurrentLandscape.setOldValue(ruleFromPreviousLandscape.getNewValue());
            }
        );
        ParameterMappingRule urlPathMappingRuleFromCurrentLandscape = mappingRulesForCurrentLandscape.getRules().getUrlPathMappingRule();
        if (urlPathMappingRuleFromCurrentLandscape != null) {

            ParameterMappingRule urlPathMappingRuleFromPreviousLandscape = mappingRulesFromPreviousLandscape.getRules().getUrlPathMappingRule();
            urlPathMappingRuleFromCurrentLandscape.setRuleType(RuleType.REMOVE_PREFIX);
            urlPathMappingRuleFromCurrentLandscape.setOldValue(urlPathMappingRuleFromPreviousLandscape.getNewValue());
        }
        ParameterMappingRule discoveryContentPostfixMappingRuleFromCurrentLandscape =
            mappingRulesForCurrentLandscape.getRules().getDiscoveryContentPostfixMappingRule();
        if (discoveryContentPostfixMappingRuleFromCurrentLandscape != null) {

            ParameterMappingRule discoveryContentPostfixMappingRuleFromPreviousLandscape =
                mappingRulesFromPreviousLandscape.getRules().getDiscoveryContentPostfixMappingRule();
            // Removal of the postfix uses REMOVE_DOT_AND_POSTFIX, pairing with the
            // ADD_DOT_AND_POSTFIX type used when it was added.
            discoveryContentPostfixMappingRuleFromCurrentLandscape.setRuleType(RuleType.REMOVE_DOT_AND_POSTFIX);
            discoveryContentPostfixMappingRuleFromCurrentLandscape.setOldValue(discoveryContentPostfixMappingRuleFromPreviousLandscape.getNewValue());
        }
        ParameterMappingRule pidPathMappingRuleFromCurrentLandscape = mappingRulesForCurrentLandscape.getRules().getPidNameMappingRule();
        if (pidPathMappingRuleFromCurrentLandscape != null) {

            ParameterMappingRule pidPathMappingRuleFromPreviousLandscape = mappingRulesFromPreviousLandscape.getRules().getPidNameMappingRule();
            pidPathMappingRuleFromCurrentLandscape.setRuleType(RuleType.REMOVE_PREFIX);
            pidPathMappingRuleFromCurrentLandscape.setOldValue(pidPathMappingRuleFromPreviousLandscape.getNewValue());
        }
    }

    /**
     * Package technical names get the bare description, other types an underscore after it: QA
     * versus QA_. Replace and remove reuse these exact strings from the previous step, so changing
     * the format changes what later steps match.
     */
    private String buildPrefixForDefaultTechnicalNameMapping(String targetEnvironmentSystemDescription, TrackedObjectType trackedObjectType) {
        return trackedObjectType.equals(TrackedObjectType.PACKAGE)
            ? targetEnvironmentSystemDescription
            : targetEnvironmentSystemDescription + "_";
    }

    /**
     * Displayed names use a trailing space for packages and a spaced dash otherwise, for example
     * "QA " versus "QA - ".
     */
    private String buildPrefixForDefaultDisplayedNameMapping(String targetEnvironmentSystemDescription, TrackedObjectType trackedObjectType) {
        return trackedObjectType.equals(TrackedObjectType.PACKAGE)
            ? targetEnvironmentSystemDescription + " "
            : targetEnvironmentSystemDescription + " - ";
    }

    /**
     * URL paths get a slash and the description, for example /QA.
     */
    private String buildPrefixForDefaultUrlPathMapping(String targetEnvironmentSystemDescription) {
        return "/" + targetEnvironmentSystemDescription;
    }

    private String buildPrefixForDefaultQueueNameMapping(String targetEnvironmentSystemDescription) {
        return targetEnvironmentSystemDescription + "_";
    }

    /**
     * The PID prefix is the description plus an underscore, for example QA_.
     */
    private String buildPrefixForDefaultPidMapping(String targetEnvironmentSystemDescription) {
        return targetEnvironmentSystemDescription + "_";
    }
}
