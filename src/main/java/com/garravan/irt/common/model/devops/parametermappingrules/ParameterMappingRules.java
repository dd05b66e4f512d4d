package com.garravan.irt.common.model.devops.parametermappingrules;

import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Parameter mapping rules that reflect differences between the source landscape and the target landscape.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ParameterMappingRules implements Serializable {

    /**
     * The default source pattern splits a value at its last "|", because the first group is
     * greedy. For example, "a|b|c" gives $1 "a|b" and $2 "c". Assuming the templates below are
     * used as the replacement for this match, a value of "Orders|DEV" produces the results shown
     * in each constant's comment.
     */
    private static final String DEFAULT_SOURCE_NAME_PATTERN = "(.*)\\|(.*)";

    /**
     * "Orders|DEV" becomes "ZDEVOrders".
     */
    private static final String DEFAULT_TARGET_PACKAGE_TECHNICAL_NAME_TEMPLATE = "Z$2$1";

    /**
     * "Orders|DEV" becomes "Z_DEV|Orders".
     */
    private static final String DEFAULT_TARGET_PACKAGE_DISPLAYED_NAME_TEMPLATE = "Z_$2|$1";

    /**
     * "Orders|DEV" becomes "Orders_DEV".
     */
    private static final String DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE = "$1_$2";

    /**
     * "Orders|DEV" becomes "Orders|DEV". The two parts keep their order, so the displayed name
     * stays recognisable.
     */
    private static final String DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE = "$1|$2";

    /**
     * This is a format string. The %s is filled with the API Management prefix, while $1 and $2
     * are left for the regex replacement. For example, prefix "v" gives "v$1_$2", and "Orders|DEV"
     * then becomes "vOrders_DEV". A null prefix is formatted as the text "null".
     */
    private static final String DEFAULT_TARGET_API_MANAGEMENT_OBJECT_TECHNICAL_NAME_TEMPLATE = "%s$1_$2";

    /**
     * "Orders|DEV" becomes "/DEVOrders".
     */
    private static final String DEFAULT_SENDER_URL_TEMPLATE = "/$2$1";

    /**
     * "Orders|DEV" becomes "Orders-DEV".
     */
    private static final String DEFAULT_BASE_PATH_TEMPLATE = "$1-$2";

    /**
     * Deserialized as LinkedHashMap so the rule order is kept. Validation messages follow that
     * order.
     */
    @JsonDeserialize(as = LinkedHashMap.class)
    private Map<TrackedObjectType, ParameterMappingRule> objectTypeToTechnicalNameMappingRuleMap;

    @JsonDeserialize(as = LinkedHashMap.class)
    private Map<TrackedObjectType, ParameterMappingRule> objectTypeToDisplayedNameMappingRuleMap;

    /**
     * This single field holds either the sender URL rule or the API proxy base path rule.
     * Whichever setter runs last wins.
     */
    private ParameterMappingRule urlPathMappingRule;

    private ParameterMappingRule queueNameMappingRule;

    private ParameterMappingRule discoveryContentPostfixMappingRule;

    private ParameterMappingRule pidNameMappingRule;

    /**
     * Utility method which creates default {@link ParameterMappingRules} depending on the provided platform value.
     *
     * @param platform platform for which {@link ParameterMappingRules} object should be created.
     * @return {@link ParameterMappingRules} object.
     */
    public static ParameterMappingRules createDefaultParameterMappingRules(
        Platform platform,
        String apiManagementVirtualObjectPrefix,
        boolean binary
    ) {
        // A null platform throws NullPointerException here, because switching on a null enum does
        // that. Platforms without their own branch get an empty rule set. In that set every lookup
        // finds no rule, so every name passes through unchanged.
        return switch (platform) {
            case CPI -> createCpiDefaultParameterMappingRules(binary);
            case API_MANAGEMENT -> createApiManagementDefaultParameterMappingRules(apiManagementVirtualObjectPrefix, binary);
            default -> new ParameterMappingRules();
        };
    }

    private static ParameterMappingRules createCpiDefaultParameterMappingRules(boolean binary) {
        // In binary mode every rule is NO_ACTION, so names are kept as they are. This mode also
        // adds PID and discovery-content rules, which the regex mode leaves null. A null rule also
        // means the name passes through unchanged.
        if (binary) {
            return new ParameterMappingRules()
                .addTechnicalNameMappingRule(TrackedObjectType.PACKAGE)
                .addDisplayedNameMappingRule(TrackedObjectType.PACKAGE)
                .addTechnicalNameMappingRule(TrackedObjectType.CPI_IFLOW)
                .addDisplayedNameMappingRule(TrackedObjectType.CPI_IFLOW)
                .addTechnicalNameMappingRule(TrackedObjectType.VALUE_MAPPING)
                .addDisplayedNameMappingRule(TrackedObjectType.VALUE_MAPPING)
                .addTechnicalNameMappingRule(TrackedObjectType.SCRIPT_COLLECTION)
                .addDisplayedNameMappingRule(TrackedObjectType.SCRIPT_COLLECTION)
                .addTechnicalNameMappingRule(TrackedObjectType.CPI_MESSAGE_MAPPING)
                .addDisplayedNameMappingRule(TrackedObjectType.CPI_MESSAGE_MAPPING)
                .addTechnicalNameMappingRule(TrackedObjectType.CPI_FUNCTION_LIBRARIES)
                .addDisplayedNameMappingRule(TrackedObjectType.CPI_FUNCTION_LIBRARIES)
                .addTechnicalNameMappingRule(TrackedObjectType.CPI_IMPORTED_ARCHIVES)
                .addDisplayedNameMappingRule(TrackedObjectType.CPI_IMPORTED_ARCHIVES)
                .addSenderUrlMappingRule()
                .addQueueNameMappingRule()
                .addPidMappingRule()
                .addDiscoveryPackageMappingRule();
        } else {
            return new ParameterMappingRules()
                .addTechnicalNameMappingRule(TrackedObjectType.PACKAGE, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_PACKAGE_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(TrackedObjectType.PACKAGE, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_PACKAGE_DISPLAYED_NAME_TEMPLATE)
                .addTechnicalNameMappingRule(TrackedObjectType.CPI_IFLOW, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(TrackedObjectType.CPI_IFLOW, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                .addTechnicalNameMappingRule(TrackedObjectType.VALUE_MAPPING, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(TrackedObjectType.VALUE_MAPPING, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                .addTechnicalNameMappingRule(TrackedObjectType.SCRIPT_COLLECTION, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(TrackedObjectType.SCRIPT_COLLECTION, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                .addTechnicalNameMappingRule(TrackedObjectType.CPI_MESSAGE_MAPPING, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(TrackedObjectType.CPI_MESSAGE_MAPPING, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                .addTechnicalNameMappingRule(TrackedObjectType.CPI_FUNCTION_LIBRARIES, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(TrackedObjectType.CPI_FUNCTION_LIBRARIES, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                .addTechnicalNameMappingRule(TrackedObjectType.CPI_IMPORTED_ARCHIVES, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(TrackedObjectType.CPI_IMPORTED_ARCHIVES, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                .addSenderUrlMappingRule(DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_SENDER_URL_TEMPLATE)
                .addQueueNameMappingRule();
        }
    }

    private static ParameterMappingRules createApiManagementDefaultParameterMappingRules(
        String apiManagementVirtualObjectPrefix,
        boolean binary
    ) {
        if (binary) {
            return new ParameterMappingRules()
                .addTechnicalNameMappingRule(TrackedObjectType.API_PROXY)
                .addDisplayedNameMappingRule(TrackedObjectType.API_PROXY)
                .addTechnicalNameMappingRule(TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP)
                .addTechnicalNameMappingRule(TrackedObjectType.KEY_VALUE_MAP)
                .addBasePathMappingRule();
        } else {
            // The prefix is inserted once here, so all three API Management technical-name rules
            // share the same template.
            String targetApiManagementObjectTechnicalNameTemplate =
                String.format(DEFAULT_TARGET_API_MANAGEMENT_OBJECT_TECHNICAL_NAME_TEMPLATE, apiManagementVirtualObjectPrefix);

            return new ParameterMappingRules()
                .addTechnicalNameMappingRule(TrackedObjectType.API_PROXY, DEFAULT_SOURCE_NAME_PATTERN, targetApiManagementObjectTechnicalNameTemplate)
                .addDisplayedNameMappingRule(TrackedObjectType.API_PROXY, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                .addTechnicalNameMappingRule(TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP, DEFAULT_SOURCE_NAME_PATTERN, targetApiManagementObjectTechnicalNameTemplate)
                .addTechnicalNameMappingRule(TrackedObjectType.KEY_VALUE_MAP, DEFAULT_SOURCE_NAME_PATTERN, targetApiManagementObjectTechnicalNameTemplate)
                .addBasePathMappingRule(DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_BASE_PATH_TEMPLATE);
        }
    }


    /**
     * Returns {@link TrackedObjectType} -> {@link ParameterMappingRule} map.
     * Map is lazily initialized if necessary.
     *
     * @return {@link TrackedObjectType} -> {@link ParameterMappingRule} map.
     */
    public Map<TrackedObjectType, ParameterMappingRule> getObjectTypeToTechnicalNameMappingRuleMap() {
        // Lazy initialisation means callers, and the add methods, never see a null map. This also
        // holds after deserialisation or after the no-args constructor.
        if (objectTypeToTechnicalNameMappingRuleMap == null) {
            objectTypeToTechnicalNameMappingRuleMap = new LinkedHashMap<>();
        }
        return objectTypeToTechnicalNameMappingRuleMap;
    }

    /**
     * Returns {@link TrackedObjectType} -> {@link ParameterMappingRule} for displayed name map.
     * Map is lazily initialized if necessary.
     *
     * @return {@link TrackedObjectType} -> {@link ParameterMappingRule} map.
     */
    public Map<TrackedObjectType, ParameterMappingRule> getObjectTypeToDisplayedNameMappingRuleMap() {
        if (objectTypeToDisplayedNameMappingRuleMap == null) {
            objectTypeToDisplayedNameMappingRuleMap = new LinkedHashMap<>();
        }
        return objectTypeToDisplayedNameMappingRuleMap;
    }


    /**
     * Adds a single {@link ParameterMappingRule} object to the
     * {@link #getObjectTypeToTechnicalNameMappingRuleMap()} map for the given object type.
     *
     * @param objectType          object type.
     * @param sourceNamePattern   source name regex pattern.
     * @param targetNameTemplate  target name replacement string.
     * @return current {@link ParameterMappingRules} object.
     */
    public ParameterMappingRules addTechnicalNameMappingRule(TrackedObjectType objectType, String sourceNamePattern, String targetNameTemplate) {
        // An existing rule for the same object type is replaced, not added alongside.
        getObjectTypeToTechnicalNameMappingRuleMap().put(
            objectType,
            ParameterMappingRule.builder()
                .parameterType(ParameterType.TECHNICAL_NAME)
                .ruleType(RuleType.REPLACE_BY_REGEX)
                .objectType(objectType)
                .sourceValueRegex(sourceNamePattern)
                .targetValueTemplate(targetNameTemplate)
                .build()
        );
        return this;
    }

    /**
     * Adds a single {@link ParameterMappingRule} object to the {@link #getObjectTypeToDisplayedNameMappingRuleMap()} map
     * for the given object type.
     *
     * @param objectType          object type.
     * @param sourceNamePattern   source name regex pattern.
     * @param targetNameTemplate  target name replacement string.
     * @return current {@link ParameterMappingRules} object.
     */
    public ParameterMappingRules addDisplayedNameMappingRule(TrackedObjectType objectType, String sourceNamePattern, String targetNameTemplate) {
        getObjectTypeToDisplayedNameMappingRuleMap().put(
            objectType,
            ParameterMappingRule.builder()
                .parameterType(ParameterType.DISPLAYED_NAME)
                .ruleType(RuleType.REPLACE_BY_REGEX)
                .objectType(objectType)
                .sourceValueRegex(sourceNamePattern)
                .targetValueTemplate(targetNameTemplate)
                .build()
        );
        return this;
    }

    /**
     * Adds a single {@link ParameterMappingRule} object to the
     * {@link #getObjectTypeToTechnicalNameMappingRuleMap()} map for the given object type.
     *
     * @param objectType          object type.
     * @return current {@link ParameterMappingRules} object.
     */
    public ParameterMappingRules addTechnicalNameMappingRule(TrackedObjectType objectType) {
        getObjectTypeToTechnicalNameMappingRuleMap().put(
            objectType,
            ParameterMappingRule.builder()
                .parameterType(ParameterType.TECHNICAL_NAME)
                .ruleType(RuleType.NO_ACTION)
                .objectType(objectType)
                .build()
        );
        return this;
    }

    /**
     * Adds a single {@link ParameterMappingRule} object to the {@link #getObjectTypeToDisplayedNameMappingRuleMap()} map
     * for the given object type.
     *
     * @param objectType          object type.
     * @return current {@link ParameterMappingRules} object.
     */
    public ParameterMappingRules addDisplayedNameMappingRule(TrackedObjectType objectType) {
        getObjectTypeToDisplayedNameMappingRuleMap().put(
            objectType,
            ParameterMappingRule.builder()
                .parameterType(ParameterType.DISPLAYED_NAME)
                .ruleType(RuleType.NO_ACTION)
                .objectType(objectType)
                .build()
        );
        return this;
    }

    /**
     * Adds a single {@link ParameterMappingRule} object with type {@link RuleType#ADD_PREFIX}.
     *
     * @param objectType    object type.
     * @param parameterType parameter type.
     * @param prefix        prefix string.
     * @return current {@link ParameterMappingRules} object (fluent api style).
     */
    public ParameterMappingRules updateAddPrefixMappingRule(TrackedObjectType objectType, ParameterType parameterType, String prefix) {
        ParameterMappingRule parameterMappingRule = ParameterMappingRule.createAddPrefixRule(objectType, parameterType, prefix);
        // SENDER_URL and BASE_PATH share the URL path rule slot. QUEUE_NAME, PID and
        // DISCOVERY_CONTENT have their own slots, and DISPLAYED_NAME goes into the displayed-name
        // map. Every other parameter type goes into the technical-name map.
        switch (parameterType) {
            case SENDER_URL, BASE_PATH -> setUrlPathMappingRule(parameterMappingRule);
            case QUEUE_NAME -> setQueueNameMappingRule(parameterMappingRule);
            case DISPLAYED_NAME -> getObjectTypeToDisplayedNameMappingRuleMap().put(objectType, parameterMappingRule);
            case PID -> setPidNameMappingRule(parameterMappingRule);
            case DISCOVERY_CONTENT -> setDiscoveryContentPostfixMappingRule(parameterMappingRule);
            default -> getObjectTypeToTechnicalNameMappingRuleMap().put(
                objectType,
                ParameterMappingRule.createAddPrefixRule(objectType, parameterType, prefix)
            );
        }
        return this;
    }

    /**
     * Adds a {@link ParameterMappingRule} object covering URL paths for IFLOWS.
     *
     * @param sourceUrlPattern  source URL pattern.
     * @param targetUrlTemplate target URL pattern.
     * @return current {@link ParameterMappingRules} object (fluent style).
     */
    public ParameterMappingRules addSenderUrlMappingRule(String sourceUrlPattern, String targetUrlTemplate) {
        // This overwrites any base path rule, because both rules use the same field.
        this.urlPathMappingRule = ParameterMappingRule.builder()
            .parameterType(ParameterType.SENDER_URL)
            .ruleType(RuleType.REPLACE_BY_REGEX)
            .objectType(TrackedObjectType.CPI_IFLOW)
            .sourceValueRegex(sourceUrlPattern)
            .targetValueTemplate(targetUrlTemplate)
            .build();
        return this;
    }

    /**
     * Adds a {@link ParameterMappingRule} object covering queue names for IFLOWS.
     *
     * @param queueNamePattern  source queue name pattern.
     * @param queueNameTemplate target queue name pattern.
     * @return current {@link ParameterMappingRules} object (fluent style).
     */
    public ParameterMappingRules addQueueNameMappingRule(String queueNamePattern, String queueNameTemplate) {
        this.queueNameMappingRule = ParameterMappingRule.builder()
            .parameterType(ParameterType.QUEUE_NAME)
            .ruleType(RuleType.REPLACE_BY_REGEX)
            .objectType(TrackedObjectType.CPI_IFLOW)
            .sourceValueRegex(queueNamePattern)
            .targetValueTemplate(queueNameTemplate)
            .build();
        return this;
    }

    /**
     * Adds a {@link ParameterMappingRule} object covering URL paths for IFLOWS.
     *
     * @return current {@link ParameterMappingRules} object (fluent style).
     */
    public ParameterMappingRules addSenderUrlMappingRule() {
        this.urlPathMappingRule = ParameterMappingRule.builder()
            .parameterType(ParameterType.SENDER_URL)
            .ruleType(RuleType.NO_ACTION)
            .objectType(TrackedObjectType.CPI_IFLOW)
            .build();
        return this;
    }

    /**
     * Adds a {@link ParameterMappingRule} object covering queue names for IFLOWS.
     *
     * @return current {@link ParameterMappingRules} object (fluent style).
     */
    public ParameterMappingRules addQueueNameMappingRule() {
        this.queueNameMappingRule = ParameterMappingRule.builder()
            .parameterType(ParameterType.QUEUE_NAME)
            .ruleType(RuleType.NO_ACTION)
            .objectType(TrackedObjectType.CPI_IFLOW)
            .build();
        return this;
    }

    /**
     * Adds a {@link ParameterMappingRule} object covering discovery content names for packages.
     *
     * @return current {@link ParameterMappingRules} object (fluent style).
     */
    public ParameterMappingRules addDiscoveryPackageMappingRule() {
        this.discoveryContentPostfixMappingRule = ParameterMappingRule.builder()
            .parameterType(ParameterType.DISCOVERY_CONTENT)
            .ruleType(RuleType.NO_ACTION)
            .objectType(TrackedObjectType.PACKAGE)
            .build();
        return this;
    }

    /**
     * Adds a {@link ParameterMappingRule} object covering base paths for API PROXIES.
     *
     * @param sourceUrlPattern  source URL pattern.
     * @param targetUrlTemplate target URL pattern.
     * @return current {@link ParameterMappingRules} object (fluent style).
     */
    public ParameterMappingRules addBasePathMappingRule(String sourceUrlPattern, String targetUrlTemplate) {
        // This overwrites any sender URL rule, because both rules use the same field.
        this.urlPathMappingRule = ParameterMappingRule.builder()
            .parameterType(ParameterType.BASE_PATH)
            .ruleType(RuleType.REPLACE_BY_REGEX)
            .objectType(TrackedObjectType.API_PROXY)
            .sourceValueRegex(sourceUrlPattern)
            .targetValueTemplate(targetUrlTemplate)
            .build();
        return this;
    }

    /**
     * Adds a {@link ParameterMappingRule} object covering base paths for API PROXIES.
     *
     * @return current {@link ParameterMappingRules} object (fluent style).
     */
    public ParameterMappingRules addBasePathMappingRule() {
        this.urlPathMappingRule = ParameterMappingRule.builder()
            .parameterType(ParameterType.BASE_PATH)
            .ruleType(RuleType.NO_ACTION)
            .objectType(TrackedObjectType.API_PROXY)
            .build();
        return this;
    }


    /**
     * Adds a {@link ParameterMappingRule} object covering PID & ID objects for PARTNER DIRECTORY.
     *
     * @return current {@link ParameterMappingRules} object (fluent style).
     */
    public ParameterMappingRules addPidMappingRule() {
        this.pidNameMappingRule = ParameterMappingRule.builder()
            .parameterType(ParameterType.PID)
            .ruleType(RuleType.NO_ACTION)
            .objectType(TrackedObjectType.PD_PARTNER)
            .build();
        return this;
    }

    /**
     * Returns target technical name for the given {@link TrackedObject}.
     *
     * @param sourceTrackedObject tracked object to be mapped.
     * @return target technical name that is ready for deployment into target runtime landscape.
     */
    public String getTargetTechnicalName(TrackedObject sourceTrackedObject) {
        // Only the version returned when the versioned flag is set is passed on. Without it, the
        // API proxy version split is skipped.
        return getTargetTechnicalName(
            sourceTrackedObject.getName(),
            sourceTrackedObject.getVersionIfVersionedFlagIsTrue(),
            sourceTrackedObject.getObjectType()
        );
    }

    /**
     * Returns target technical name for the given source value and object type (package, artifact etc).
     *
     * @param sourceTechnicalName source technical name.
     * @param objectType          object type (package, artifact etc).
     * @return target technical name that is ready for deployment into target runtime landscape.
     */
    public String getTargetTechnicalName(String sourceTechnicalName, TrackedObjectType objectType) {
        // A null version skips the API proxy version split, so the whole name is mapped as one
        // value.
        return getTargetTechnicalName(sourceTechnicalName, null, objectType);
    }

    /**
     * Returns target technical name for the given source value, version value and object type (package, artifact etc).
     *
     * @param sourceTechnicalName source technical name.
     * @param version             object version.
     * @param objectType          object type (package, artifact etc).
     * @return target technical name that is ready for deployment into target runtime landscape.
     */
    public String getTargetTechnicalName(String sourceTechnicalName, String version, TrackedObjectType objectType) {
        ParameterMappingRule parameterMappingRule = getObjectTypeToTechnicalNameMappingRuleMap().get(objectType);

        if (TrackedObjectType.API_PROXY.equals(objectType) && StringUtils.isNotEmpty(version)) {
            // The version is placed between "_" and the end of the name, so only a trailing
            // "_<version>" is split off. For example, with version "1" and name "Orders_1", group
            // 1 is "Orders" and group 2 is "1". Only "Orders" is mapped, then "_1" is appended
            // again, so the version suffix survives the rule unchanged. If nothing matches, the
            // whole name goes through the normal lookup below.
            Pattern versionPattern = Pattern.compile(String.format("(.*)_(%s$)", version));
            Matcher versionMatcher = versionPattern.matcher(sourceTechnicalName);

            if (versionMatcher.find()) {
                String oldApiManagementObjectName = versionMatcher.group(1);
                String oldVersion = versionMatcher.group(2);

                String newApiManagementObjectName = getTargetName(oldApiManagementObjectName, parameterMappingRule);

                return String.format("%s_%s", newApiManagementObjectName, oldVersion);
            }
        }

        // Partner Directory types are checked after the API proxy branch and before the per-type
        // map. When a PID rule exists, it replaces any technical-name rule stored for that type.
        if (TrackedObjectType.isPartnerDirectoryParameter(objectType) && Optional.ofNullable(pidNameMappingRule).isPresent()) {
            return createTargetNameFromPidRule(sourceTechnicalName);
        }

        return getTargetName(sourceTechnicalName, parameterMappingRule);
    }

    /**
     * Returns target technical name for the given source value (for discover content).
     *
     * @param sourceTechnicalName source technical for discover content.
     * @return target technical name that is ready for deployment into target runtime landscape.
     */
    public String getDiscoveryContentTechnicalName(String sourceTechnicalName) {
        return getTargetName(sourceTechnicalName, discoveryContentPostfixMappingRule);
    }


    /**
     * Returns target displayed name for the given source value (for discover content).
     *
     * @param sourceDisplayedName source displayed name for discover content.
     * @return target displayed name that is ready for deployment into target runtime landscape.
     */
    public String getDiscoveryContentDisplayedName(String sourceDisplayedName, TrackedObjectType trackedObjectType) {
        // CPI main object types keep their source displayed name. Only other types get the
        // discovery-content rule.
        if (TrackedObjectType.getCpiMainObjectTypes().contains(trackedObjectType)) {
            return sourceDisplayedName;
        } else {
            return getTargetName(sourceDisplayedName, discoveryContentPostfixMappingRule);
        }
    }

    /**
     * Returns target technical name for the given PID rule and technical name
     *
     * @param technicalName source technical name.
     * @return target technical name that is ready for deployment into target runtime landscape.
     */
    public String createTargetNameFromPidRule(String technicalName) {
        // The technical name is expected to hold a PID and an ID separated by "|". Only the PID
        // part is mapped. For example, "P1|ID7" becomes "<mapped P1>|ID7".
        String[] pidAndId = StringUtils.split(technicalName, "|");
        String pid = getTargetName(pidAndId[0], pidNameMappingRule);

        return String.format("%s|%s", pid, pidAndId[1]);
    }


    /**
     * Returns target technical name for the given source value and object type (package, artifact etc).
     *
     * @param sourceTechnicalName source technical name.
     * @param objectType          object type (package, artifact etc).
     * @param version             object version.
     * @param landscapeItem       used to get the suffix to be added.
     * @return target technical name that is ready for deployment into target runtime landscape.
     */
    public String getTargetTechnicalName(String sourceTechnicalName, String version, TrackedObjectType objectType, LandscapeItem landscapeItem) {
        // Only virtual landscape items change the name. For a null or non-virtual item the source
        // name is returned unchanged. For a virtual item, "|<system description>" is appended so
        // the default pattern can split it. For example, "Orders" on "QA" becomes "Orders|QA", and
        // the artifact template then gives "Orders_QA".
        if (landscapeItem != null && landscapeItem.isVirtual()) {
            ParameterMappingRule parameterMappingRule = getObjectTypeToTechnicalNameMappingRuleMap().get(objectType);

            if (TrackedObjectType.API_PROXY.equals(objectType) && StringUtils.isNotEmpty(version)) {
                // Same version split as in the three-argument overload. The difference is that the
                // system description is joined to the base name with "|" before mapping. For
                // example, "Orders_1" on system "QA" maps "Orders|QA" and then re-appends "_1".
                Pattern versionPattern = Pattern.compile(String.format("(.*)_(%s$)", version));
                Matcher versionMatcher = versionPattern.matcher(sourceTechnicalName);

                if (versionMatcher.find()) {
                    String oldName = versionMatcher.group(1);
                    String oldVersion = versionMatcher.group(2);

                    String newApiManagementObjectName =
                        getTargetName(String.format("%s|%s", oldName, landscapeItem.getSystemDescription()), parameterMappingRule);

                    return String.format("%s_%s", newApiManagementObjectName, oldVersion);
                }
            }

            // For Partner Directory types the system description is not appended. Only the PID
            // part is mapped.
            if (TrackedObjectType.isPartnerDirectoryParameter(objectType) && Optional.ofNullable(pidNameMappingRule).isPresent()) {
                return createTargetNameFromPidRule(sourceTechnicalName);
            }

            return getTargetName(String.format("%s|%s", sourceTechnicalName, landscapeItem.getSystemDescription()), parameterMappingRule);
        } else {
            return sourceTechnicalName;
        }
    }

    /**
     * Returns target displayed name for the given source displayed name and object type (package, artifact etc).
     *
     * @param sourceDisplayedName source displayed name.
     * @param objectType          object type (package, artifact etc).
     * @return target displayed name that is ready for deployment into target runtime landscape.
     */
    public String getTargetDisplayedName(String sourceDisplayedName, TrackedObjectType objectType) {
        ParameterMappingRule parameterMappingRule = getObjectTypeToDisplayedNameMappingRuleMap().get(objectType);
        return getTargetName(sourceDisplayedName, parameterMappingRule);
    }

    /**
     * Returns target displayed name for the given source displayed name and object type (package, artifact etc).
     *
     * @param sourceDisplayedName source displayed name.
     * @param objectType          object type (package, artifact etc).
     * @param landscapeItem       used to get the suffix to be added.
     * @return target displayed name that is ready for deployment into target runtime landscape.
     */
    public String getTargetDisplayedName(String sourceDisplayedName, TrackedObjectType objectType, LandscapeItem landscapeItem) {
        // For a null or non-virtual item the displayed name is returned unchanged. Otherwise the
        // system description is appended after "|" before mapping.
        if (landscapeItem != null && landscapeItem.isVirtual()) {
            return getTargetName(
                String.format("%s|%s", sourceDisplayedName, landscapeItem.getSystemDescription()),
                getObjectTypeToDisplayedNameMappingRuleMap().get(objectType)
            );
        } else {
            return sourceDisplayedName;
        }
    }

    /**
     * Returns target url path for the given source url path.
     *
     * @param sourceUrlPath source url path.
     * @return target url path that is ready for deployment into target runtime landscape.
     */
    public String getTargetUrlPath(String sourceUrlPath, String version) {
        if (StringUtils.isNotEmpty(version)) {
            // Dots are dropped because the version appears in URL paths without them. For example,
            // "1.0" becomes "10". The path "/10/orders" then splits into version "10" and rest
            // "/orders". Only "/orders" is mapped, and the result is rebuilt as "/10" followed by
            // the mapped rest.
            version = version.replace(".", "");

            Pattern versionPattern = Pattern.compile(String.format("/(%s)(/.*$)", version));
            Matcher versionMatcher = versionPattern.matcher(sourceUrlPath);

            if (versionMatcher.find()) {
                String oldUrlPath = versionMatcher.group(2);
                String oldVersion = versionMatcher.group(1);

                String newUrlPath = getTargetName(oldUrlPath, urlPathMappingRule);

                return String.format("/%s%s", oldVersion, newUrlPath);
            }
        }

        // Reached when no version is given or the path does not contain "/<version>/...". In that
        // case the whole path is mapped.
        return getTargetName(sourceUrlPath, urlPathMappingRule);
    }

    /**
     * Returns target queue name for the given source queue name.
     *
     * @param sourceQueueName source queue name.
     * @return target queue name that is ready for deployment into target runtime landscape.
     */
    public String getTargetQueueName(String sourceQueueName) {
        // The rule is applied first. The 80-character cut below applies only to the mapped result.
        String fullTargetQueueName = getTargetName(sourceQueueName, queueNameMappingRule);
        // externalized parameters are kept without truncation
        Matcher externalizedParametersMatcher = CpiIntegrationConstants.EXTERNALIZED_PARAMETERS_PATTERN.matcher(fullTargetQueueName);
        // matches() requires the whole name to be an externalized parameter reference. A name that
        // only contains one is still truncated.
        if (externalizedParametersMatcher.matches()) {
            return fullTargetQueueName;
        }
        // StringUtils.substring returns a null input as null and leaves names of 80 characters or
        // fewer untouched.
        return StringUtils.substring(fullTargetQueueName, 0, 80);
    }

    /**
     * Returns target url path for the given source url path.
     *
     * @param sourceUrlPath source url path.
     * @return target url path that is ready for deployment into target runtime landscape.
     */
    public String getTargetUrlPathUsingLandscapeItem(String sourceUrlPath, LandscapeItem landscapeItem) {
        if (landscapeItem != null && landscapeItem.isVirtual()) {
            // externalized parameters are kept as is
            Matcher externalizedParametersMatcher = CpiIntegrationConstants.EXTERNALIZED_PARAMETERS_PATTERN.matcher(sourceUrlPath);
            // An externalized parameter reference is returned before any system description is
            // appended.
            if (externalizedParametersMatcher.matches()) {
                return sourceUrlPath;
            }
            return getTargetName(String.format("%s|%s", sourceUrlPath, landscapeItem.getSystemDescription()), urlPathMappingRule);
        } else {
            return sourceUrlPath;
        }
    }

    /**
     * Returns target queue name for the given source queue name.
     *
     * @param sourceQueueName source queue name.
     * @param landscapeItem   landscape item.
     * @return target queue name that is ready for deployment into target runtime landscape.
     */
    public String getTargetQueueNameUsingLandscapeItem(String sourceQueueName, LandscapeItem landscapeItem) {
        if (landscapeItem != null && landscapeItem.isVirtual()) {
            // externalized parameters are kept as is
            Matcher externalizedParametersMatcher = CpiIntegrationConstants.EXTERNALIZED_PARAMETERS_PATTERN.matcher(sourceQueueName);
            if (externalizedParametersMatcher.matches()) {
                return sourceQueueName;
            }
            // Here the system description is put in front with "_", unlike the "|" suffix used for
            // other names. For example, queue "Q1" on "QA" becomes "QA_Q1" before the rule is
            // applied. The result is then cut to 80 characters.
            String targetQueueName = getTargetName(String.format("%s_%s", landscapeItem.getSystemDescription(), sourceQueueName), queueNameMappingRule);
            return StringUtils.substring(targetQueueName, 0, 80);
        } else {
            return sourceQueueName;
        }
    }

    /**
     * Validates all parameter mapping rules, which were stored in the current {@link ParameterMappingRules} instance.
     *
     * @return validation errors as single string. If there are no validation errors
     * then an empty string will be returned.
     */
    public String validateMappingRules() {
        // All errors are concatenated in a fixed order: technical-name map, displayed-name map,
        // URL path, queue, PID, then discovery content. Null rule fields are skipped. An empty
        // result means no rule reported an error.
        StringBuilder validationErrors = new StringBuilder();

        validateMappingRules(validationErrors, getObjectTypeToTechnicalNameMappingRuleMap());
        validateMappingRules(validationErrors, getObjectTypeToDisplayedNameMappingRuleMap());

        if (urlPathMappingRule != null) {
            validationErrors.append(urlPathMappingRule.validate());
        }

        if (queueNameMappingRule != null) {
            validationErrors.append(queueNameMappingRule.validate());
        }

        if (pidNameMappingRule != null) {
            validationErrors.append(pidNameMappingRule.validate());
        }

        if (discoveryContentPostfixMappingRule != null) {
            validationErrors.append(discoveryContentPostfixMappingRule.validate());
        }

        return validationErrors.toString();
    }

    /**
     * A missing rule is treated as identity, so types without a rule keep their source name. This
     * method also receives the null PID and discovery rules left unset in regex mode.
     */
    String getTargetName(String sourceName, ParameterMappingRule parameterMappingRule) {
        if (parameterMappingRule == null) {
            return sourceName;
        }

        return parameterMappingRule.getTargetName(sourceName);
    }

    private void validateMappingRules(
        StringBuilder validationErrors,
        Map<TrackedObjectType, ParameterMappingRule> objectTypeToNameMappingRuleMap
    ) {
        // Each rule's own validate output is appended as returned, with no separator added here.
        for (Map.Entry<TrackedObjectType, ParameterMappingRule> entry : objectTypeToNameMappingRuleMap.entrySet()) {
            ParameterMappingRule mappingRule = entry.getValue();
            String mappingRuleValidationErrors = mappingRule.validate();
            validationErrors.append(mappingRuleValidationErrors);
        }
    }
}
