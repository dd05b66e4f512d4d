/*
 * Validates a transport before it runs and records the problems it finds both on the source
 * transport items and on a returned TransportValidationResult. validateTransport rejects
 * unsupported registry types and clears old messages on source items. It checks that source
 * objects are the latest version, then dispatches by registry type to the Integration Directory,
 * API management or Cloud Integration checks, and finally runs the tag and denying-rule
 * validators. Within a dispatch, a map from transport item id to the item's current transport
 * configuration is fetched once and shared by the later checks. Most checks run only on binary
 * landscapes, and each failure sets the result invalid and adds the same message to the result and
 * to the item.
 */
package com.garravan.irt.devops.transport.validation;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.DiscoverContentApiClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.gitpipelines.GitPipelineValidationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ProIcoTransportConfigurationData;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.common.model.transport.RelatedObjectInfo;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRowConverter;
import com.garravan.irt.devops.namingvalidation.domain.validators.ObjectNamingConventionRulesValidator;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.DenyingRulesValidator;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.TagValidator;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.VersionNumberComparator;
import com.garravan.irt.devops.transport.validation.cpi.CpiDefaultValuesForEdgeRuntimeValidator;
import com.garravan.irt.devops.transport.validation.cpi.CpiExternalizedSchedulerConfigurationValidator;
import com.garravan.irt.service.GitPipelineValidationServiceFacade;
import com.garravan.irt.service.LicenseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CHANNEL;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.COMPONENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.ICO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PARTY;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.RECEIVER_AGREEMENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SCENARIO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SENDER_AGREEMENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SYSTEM;

/**
 * Performs validation of transport.
 *
 */
@Slf4j
@Service
@AllArgsConstructor
public class TransportValidator {

    /**
     * Object types for which a current transport configuration is fetched; source items of any
     * other type, and all non-source items, get an empty Optional in the shared configuration map.
     */
    private static final List<TrackedObjectType> allowedTrackedObjectTypesForTransportConfiguration = TrackedObjectType.getAllowedForTransportConfiguration();
    /**
     * Maps a source object type to the related object types that must already exist on the target
     * system. Types with no entry, such as PARTY itself, get an empty set through getOrDefault, so
     * none of their related objects are checked.
     */
    private static final Map<TrackedObjectType, Set<TrackedObjectType>> REQUIRED_DEPENDENCIES_PER_TYPE = new HashMap<>();

    static {
        REQUIRED_DEPENDENCIES_PER_TYPE.put(COMPONENT, SetUtils.hashSet(PARTY));
        REQUIRED_DEPENDENCIES_PER_TYPE.put(SYSTEM, SetUtils.hashSet(PARTY));
        REQUIRED_DEPENDENCIES_PER_TYPE.put(CHANNEL, SetUtils.hashSet(COMPONENT, SYSTEM));
        REQUIRED_DEPENDENCIES_PER_TYPE.put(ICO, SetUtils.hashSet(COMPONENT, SYSTEM, CHANNEL));
        REQUIRED_DEPENDENCIES_PER_TYPE.put(SENDER_AGREEMENT, SetUtils.hashSet(COMPONENT, SYSTEM, CHANNEL));
        REQUIRED_DEPENDENCIES_PER_TYPE.put(RECEIVER_AGREEMENT, SetUtils.hashSet(COMPONENT, SYSTEM, CHANNEL));
        // SCENARIO lists every other dependency type, so a scenario's related parties, components,
        // systems, channels, ICOs and agreements are all checked on the target.
        REQUIRED_DEPENDENCIES_PER_TYPE.put(SCENARIO, SetUtils.hashSet(PARTY, COMPONENT, SYSTEM, CHANNEL, ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT));
    }

    /**
     * Returns the current transport configuration per source item, including related object info
     * and per-landscape-item object metadata that the naming and dependency checks read.
     */
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    private final DenyingRulesValidator denyingRulesValidator;
    /**
     * Resolves a source object name to its mapped object on a given target landscape item; both
     * the dependency check and the uniqueness check use it.
     */
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;
    private final GitPipelineValidationServiceFacade gitPipelineValidationServiceFacade;
    private final LicenseService licenseService;
    private final NamingConventionRulesDao namingConventionRulesDao;
    private final TagDao tagDao;
    private final TagValidator tagValidator;
    private final CpiExternalizedSchedulerConfigurationValidator cpiExternalizedSchedulerConfigurationValidator;
    private final CpiDefaultValuesForEdgeRuntimeValidator cpiDefaultValuesForEdgeRuntimeValidator;
    private final DiscoverContentApiClient discoverContentApiClient;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Compares version strings; a negative result is read below as the source version ranking
     * before the Discover version.
     */
    private final VersionNumberComparator versionNumberComparator = new VersionNumberComparator();


    /**
     * Returns the aggregated result; item-level messages are written into each item's deserialized
     * additional data as a side effect, so they are visible only through this Transport instance.
     */
    public TransportValidationResult validateTransport(Transport transport) {
        log.debug("#validateTransport(Transport transport): {}", transport);
        // Fixed to false here and passed unchanged to every DAO, service and validator call that
        // follows.
        boolean batchMode = false;

        // The registry type check runs first, so an unsupported transport fails with an
        // ApplicationException before any item is touched.
        if (!RegistryType.getRegistryTypesThatSupportTransportValidation().contains(transport.getDeserializedAdditionalData().getRegistryType())) {
            throw new ApplicationException(String.format(
                "Transport validation is available only for INTEGRATION_DIRECTORY, CLOUD_INTEGRATION and API_MANAGEMENT transports " +
                    "but Transport %s has %s registry type",
                transport.getTechnicalTransportId(),
                transport.getDeserializedAdditionalData().getRegistryType()
            ));
        }

        // Every later check appends to these lists, so without clearing them a repeated validation
        // would duplicate the messages of the previous run; only source items are reset.
        transport.getTransportItems().stream()
            .filter(TransportItem::isSourceTransportItem)
            .forEach(transportItem -> {
                transportItem.getDeserializedAdditionalData().getValidationWarnings().clear();
                transportItem.getDeserializedAdditionalData().getValidationErrors().clear();
            });

        // The result starts valid; each failing check sets it to false and appends a message, and
        // nothing sets it back to true.
        TransportValidationResult transportValidationResult = TransportValidationResult.valid();

        // Composite landscapes that use the locked-version workflow skip the latest-version rule
        // entirely.
        if (!transport.getLandscape().isCompositeWithLockedVersionWorkflow()) {
            validateLatestVersions(transport, transportValidationResult);
        }

        // Any other registry type has already been rejected by the check above, so the switch
        // needs no default branch.
        switch (transport.getDeserializedAdditionalData().getRegistryType()) {
            case INTEGRATION_DIRECTORY:
                validateProTransport(transport, transportValidationResult, batchMode);
                break;
            case API_MANAGEMENT:
                validateApiManagementTransport(transport, transportValidationResult, batchMode);
                break;
            case CLOUD_INTEGRATION:
                validateCpiTransport(transport, transportValidationResult, batchMode);
                break;
        }
        // These two run for every supported registry type after the type-specific checks; the
        // denying-rule validator receives the result and can mark it as well.
        tagValidator.createWarningsIfObjectsAreLinkedWithLandscapeValidationTags(transport, batchMode);
        denyingRulesValidator.requireThatTransportDoesntHaveDeniedOrExcludedObjects(transportValidationResult, transport, batchMode);
        return transportValidationResult;
    }

    /**
     * Flags each source item whose tracked object is not the actual version, then adds a single
     * transport-level error if any item was flagged. Example: with three source items of which one
     * is stale, that item gets "Not latest version" and the result gets one transport-level error.
     */
    private void validateLatestVersions(Transport transport, TransportValidationResult transportValidationResult) {
        boolean hasNotLatestVersions = false;
        for (TransportItem transportItem : transport.getSourceTransportItems()) {
            // Versioned TPM objects are exempt from the latest-version rule.
            if (TrackedObjectType.isVersionedTpmObject(transportItem.getTrackedObject().getObjectType())) {
                continue;
            }
            if (!transportItem.getTrackedObject().isActualVersion()) {
                transportItem.getDeserializedAdditionalData().getValidationErrors().add("Not latest version");
                hasNotLatestVersions = true;
            }
        }
        if (hasNotLatestVersions) {
            transportValidationResult.setValid(false);
            transportValidationResult.getValidationErrors().add("Transport has not latest source objects");
        }
    }

    /**
     * Runs in this order: fetch configurations once, copy configuration errors, check required
     * dependencies on the target, check uniqueness of target names, then naming rules, all reading
     * the same map.
     */
    private void validateProTransport(Transport transport, TransportValidationResult transportValidationResult, boolean batchMode) {
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap = fetchTransportConfigurationsForSourceTransportItems(transport);

        validateTransportConfigurations(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap);

        validateRequiredDependenciesExistenceOnTargetSystem(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap, batchMode);

        validateUniquenessOfTargetObjects(transportValidationResult, transport, batchMode);

        validateNamingConventionRulesInTargetObjectName(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap, batchMode);
    }

    /**
     * API management reuses only the configuration error and naming rule checks; it has no
     * dependency or uniqueness checks.
     */
    private void validateApiManagementTransport(Transport transport, TransportValidationResult transportValidationResult, boolean batchMode) {
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap = fetchTransportConfigurationsForSourceTransportItems(transport);

        validateTransportConfigurations(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap);

        validateNamingConventionRulesInTargetObjectName(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap, batchMode);
    }

    /**
     * The external resource and Discover package checks do not need configurations, so the map is
     * fetched only after them. The Git pipeline step adds warnings only and never marks the result
     * invalid.
     */
    private void validateCpiTransport(Transport transport, TransportValidationResult transportValidationResult, boolean batchMode) {
        validateThatTargetAgentContainsAllExternalResources(transportValidationResult, transport, batchMode);
        validateThatConfigureOnlyPackagesAreUpToDateWithDiscover(transportValidationResult, transport, batchMode);
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap = fetchTransportConfigurationsForSourceTransportItems(transport);
        validateNamingConventionRulesInTargetObjectName(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap, batchMode);
        validateThatGitPipelineValidationsAreSuccessful(transport, batchMode);
        cpiExternalizedSchedulerConfigurationValidator.validatePresenceOfExternalizedSchedulerConfiguration(transport, sourceTransportItemIdToTransportConfigurationMap);
        cpiDefaultValuesForEdgeRuntimeValidator.validateThatDefaultValuesWillBeSetForEdgeRuntime(transport, sourceTransportItemIdToTransportConfigurationMap);
    }

    /**
     * Runs only on binary landscapes. Groups configure-only source items by package technical
     * name, resolves each package's source version and finds the matching Discover package through
     * the first target landscape item's agent. Every item of a package whose source version ranks
     * below the Discover version gets an error.
     */
    void validateThatConfigureOnlyPackagesAreUpToDateWithDiscover(TransportValidationResult transportValidationResult, Transport transport, boolean batchMode) {
        if (!transport.getLandscape().isBinary()) {
            return;
        }

        // A LinkedHashMap keeps packages in the order their items first appear in the transport,
        // so they are checked in that order.
        Map<String, List<TransportItem>> packageTechnicalNameToSourceItems = new LinkedHashMap<>();
        for (TransportItem transportItem : transport.getSourceTransportItems()) {
            TrackedObject trackedObject = transportItem.getTrackedObject();
            if (trackedObject == null || !trackedObject.isConfigureOnlyContent()) {
                continue;
            }
            // A package item is keyed by its own name and any other artifact by its SWC name, so a
            // package and its artifacts fall into the same group.
            String packageTechnicalName = resolvePackageTechnicalName(trackedObject);
            if (packageTechnicalName == null) {
                continue;
            }
            packageTechnicalNameToSourceItems.computeIfAbsent(packageTechnicalName, key -> new ArrayList<>()).add(transportItem);
        }

        // No configure-only content in the transport means no remote calls are made.
        if (packageTechnicalNameToSourceItems.isEmpty()) {
            return;
        }

        // A version comes from an attached PACKAGE item in the group when one exists, otherwise
        // from a single search on the source agent.
        Map<String, String> packageTechnicalNameToSourceVersion = resolveSourcePackageVersions(transport, packageTechnicalNameToSourceItems, batchMode);
        Agent targetAgent = agentDao.getByIdAndOrganizationId(
            transport.getLandscape().getFirstTargetLandscapeItem().getAgentId(),
            transport.getOrganizationId(),
            batchMode
        );
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        // The Discover package list is fetched once per call and reused to match every package
        // name.
        Set<IntegrationPackage> discoveryIntegrationPackages = new HashSet<>(discoverContentApiClient.getDiscoveryIntegrationPackages(targetRequestContext));

        boolean hasSourceWithPendingUpdate = false;
        for (Map.Entry<String, List<TransportItem>> entry : packageTechnicalNameToSourceItems.entrySet()) {
            String packageTechnicalName = entry.getKey();
            String sourcePackageVersion = packageTechnicalNameToSourceVersion.get(packageTechnicalName);
            // A missing source version, missing match or missing Discover package each only log a
            // warning and skip that package; none of them fails validation.
            if (sourcePackageVersion == null) {
                log.warn("Cannot check pending source update for package {}: source package version was not found", packageTechnicalName);
                continue;
            }

            String discoverPackageTechnicalName = CpiTransportConfigurationUtils.findMatchingDiscoverPackageTechnicalName(discoveryIntegrationPackages, packageTechnicalName);
            if (discoverPackageTechnicalName == null) {
                log.warn("Cannot check pending source update for package {}: Discover content package was not found", packageTechnicalName);
                continue;
            }

            // The match yields only a technical name, so the package is loaded by that name to
            // read its version.
            IntegrationPackage discoverPackage = discoverContentApiClient.findIntegrationPackageByTechnicalName(targetRequestContext, discoverPackageTechnicalName);
            if (discoverPackage == null) {
                log.warn("Cannot check pending source update for package {}: Discover content package {} was not found", packageTechnicalName, discoverPackageTechnicalName);
                continue;
            }

            // An equal or higher source version passes; only a source version that the comparator
            // ranks lower counts as a pending update.
            if (versionNumberComparator.compare(sourcePackageVersion, discoverPackage.getVersion()) < 0) {
                String validationError = CpiTransportConfigurationUtils.sourceBehindDiscoverContentMessage(
                    "Standard (Discover) content has a pending update in the source system ",
                    sourcePackageVersion,
                    discoverPackage.getVersion()
                );
                // The same message goes to every item grouped under this package, including
                // artifacts whose package item is not in the transport.
                entry.getValue().forEach(transportItem ->
                    transportItem.getDeserializedAdditionalData().getValidationErrors().add(validationError)
                );
                hasSourceWithPendingUpdate = true;
            }
        }

        // One transport-level error is added no matter how many packages lag behind.
        if (hasSourceWithPendingUpdate) {
            transportValidationResult.setValid(false);
            transportValidationResult.getValidationErrors().add("Transport has standard (Discover) content with a pending update in the source system");
        }
    }

    /**
     * Every transport item id gets an entry, source or not, so later lookups by an item of this
     * transport never return null; only source items of allowed types carry a configuration.
     */
    private Map<String, Optional<CurrentTransportConfiguration>> fetchTransportConfigurationsForSourceTransportItems(Transport transport) {
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap = new HashMap<>();
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.isSourceTransportItem() && allowedTrackedObjectTypesForTransportConfiguration.contains(transportItem.getTrackedObjectType())) {
                // Related object info is requested because the dependency check reads
                // getRelatedObjectInfoList; passwords in the returned configuration may be
                // replaced as part of the call.
                CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                    GetCurrentTransportConfigurationRequest.builder()
                        .organizationId(transport.getOrganizationId())
                        .landscape(transport.getLandscape())
                        .trackedObjectId(transportItem.getTrackedObjectId())
                        .trackedObjectType(transportItem.getTrackedObjectType())
                        .initRelatedObjectInfo(true)
                        .build()
                );
                sourceTransportItemIdToTransportConfigurationMap.put(transportItem.getId(), Optional.of(currentTransportConfiguration));
            } else {
                sourceTransportItemIdToTransportConfigurationMap.put(transportItem.getId(), Optional.empty());
            }
        }
        return sourceTransportItemIdToTransportConfigurationMap;
    }

    /**
     * Both conditions must hold: naming validation enabled on the landscape and a binary
     * landscape. Both are evaluated, so each failing condition writes its own debug line before
     * false is returned.
     */
    private boolean checkIfTransportIsEligibleForNamingConventionRulesValidation(Transport transport) {
        boolean eligibleTransportForNamingConventionRulesResult = true;
        log.debug("start checkIfTransportIsEligibleForNamingConventionRulesValidation -- transportId {} ", transport.getId());
        if (!transport.getLandscape().isEnableNamingValidation()) {
            log.debug("landscape not eligible for naming convention rules validation -- transportId {} ", transport.getId());
            eligibleTransportForNamingConventionRulesResult = false;
        }
        if (!transport.getLandscape().isBinary()) {
            log.debug("landscape is not binary and eligible for naming convention rules validation -- transportId {} ", transport.getId());
            eligibleTransportForNamingConventionRulesResult = false;
        }
        return eligibleTransportForNamingConventionRulesResult;
    }

    private void validateNamingConventionRulesInTargetObjectName(TransportValidationResult transportValidationResult, Transport transport, Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap, boolean batchMode) {
        // The second condition only guards against a null map; a present map with empty entries
        // still proceeds.
        if (!checkIfTransportIsEligibleForNamingConventionRulesValidation(transport)
            || !Optional.ofNullable(sourceTransportItemIdToTransportConfigurationMap).isPresent()) {
            return;
        }
        List<TransportItem> transportItems = transport.getTransportItems()
            .stream().filter(TransportItem::isSourceTransportItem)
            .collect(Collectors.toList());

        if (transportItems.isEmpty()) {
            log.debug("source transport items list is empty -- transportId {} ", transport.getId());
            return;
        }

        // Rules are looked up by the source landscape's agent, while the names they are tested
        // against are target object names.
        NamingConventionRules namingConventionRules = namingConventionRulesDao.getByAgentId(transport.getLandscape().getSourceAgentId(), batchMode);
        if (!Optional.ofNullable(namingConventionRules).isPresent()) {
            log.debug("there are no naming convention rules connected to source landscape agent -- transportId {} ", transport.getId());
            return;
        }

        List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows = NamingConventionRuleCsvRowConverter.convertCsvStringToObject(namingConventionRules.getRulesCsv());

        // An empty parse result is treated as a parse failure and disables the check for the whole
        // transport.
        if (namingConventionRulesCsvRows.isEmpty()) {
            log.debug("error parsing the naming convention csv file -- transportId {} ", transport.getId());
            return;
        }

        // Per source item: skip without a configuration, skip without tags on the object's group,
        // error on more than one tag, otherwise select rules by tag name and object type and test
        // the target name.
        transportItems.forEach(transportItem -> {
            Optional<CurrentTransportConfiguration> currentTransportConfiguration = sourceTransportItemIdToTransportConfigurationMap.get(transportItem.getId());
            if (!currentTransportConfiguration.isPresent()) {
                log.debug("there is no current transport configuration -- transportId {} ", transport.getId());
                // A return inside this lambda skips only the current item, not the rest of the
                // transport.
                return;
            }
            // Tags are looked up by the tracked object's group id, so the single tag decides which
            // rule rows apply.
            List<Tag> tags = tagDao.selectTagsByTrackedObjectGroupIdAndOrganizationId(transportItem.getTrackedObject().getGroupId(), transport.getOrganizationId(), batchMode);

            if (!Optional.ofNullable(tags).isPresent() || tags.isEmpty()) {
                log.debug("there is no tag associated with groupId {} ,transportId {} ", transportItem.getTrackedObject().getGroupId(), transport.getId());
                return;
            }

            // Metadata for the first target landscape item supplies the target object name used in
            // both the rule test and the error messages.
            TransportConfigurationObjectMetadata transportConfigurationObjectMetadata = currentTransportConfiguration.get()
                .getLandscapeItemToTransportConfigurationObjectMetadataMap()
                .get(transport.getLandscape().getFirstTargetLandscapeItemId());

            // An empty list was already handled, so any size other than one here means several
            // tags.
            if (tags.size() != 1) {
                addValidationErrorToTransportItemAndValidationResult(transportItem, transportValidationResult, transport,
                    "Object with type %s which is mapped with source object with name %s has more than one tag assigned pointing to naming convention rules. Landscape: %s. Transport: %s",
                    transportConfigurationObjectMetadata);
                log.error("object with groupId {} has more than one naming convention rules tag  ,transportId {} ", transportItem.getTrackedObject().getGroupId(), transport.getId());
                return;
            }

            // A rule row applies when its name equals the tag's name and its object type string
            // converts to the item's type; TrackedObjectType.valueOf throws
            // IllegalArgumentException for a string that matches no constant.
            Predicate<NamingConventionRuleCsvRow> namingConventionRuleCsvFilter =
                namingConventionRuleCsvRow -> namingConventionRuleCsvRow.getName()
                    .equals(tags.get(0).getName())
                    && TrackedObjectType.valueOf(namingConventionRuleCsvRow.getObjectType())
                    .equals(transportItem.getTrackedObject().getObjectType());

            List<NamingConventionRuleCsvRow> filteredNamingConventionRuleCsvRows = namingConventionRulesCsvRows.stream()
                .filter(namingConventionRuleCsvFilter)
                .collect(Collectors.toList());

            // A tag with no rules for this object type leaves the item unchecked.
            if (filteredNamingConventionRuleCsvRows.isEmpty()) {
                log.debug("there was no namingConventionRulesCsvRows for this tag name {} ,transportId {} ", tags.get(0).getName(), transport.getId());
                return;
            }

            // True means the target name complies with the filtered rule rows; only false adds an
            // error.
            boolean targetObjectValidationResult = ObjectNamingConventionRulesValidator.validateTrackedObjectName(filteredNamingConventionRuleCsvRows, transportConfigurationObjectMetadata.getObjectName());

            if (!targetObjectValidationResult) {
                addValidationErrorToTransportItemAndValidationResult(transportItem, transportValidationResult, transport,
                    "Object with type %s which is mapped with source object with name %s, is not compliant with naming convention rules. Landscape: %s. Transport: %s",
                    transportConfigurationObjectMetadata);
            }
        });
        log.debug("finish validateNamingConventionRulesInTargetObjectName -- transportId {} ", transport.getId());
    }

    /**
     * Fills four placeholders in order: object type, target object name, landscape name and
     * technical transport id, so every message passed in must have exactly four %s; the text goes
     * to the log, the result and the item.
     */
    private void addValidationErrorToTransportItemAndValidationResult(TransportItem transportItem, TransportValidationResult transportValidationResult, Transport transport, String errorMessage, TransportConfigurationObjectMetadata transportConfigurationObjectMetadata) {
        String errorMsg = String.format(errorMessage,
            transportItem.getTrackedObject().getObjectType(),
            transportConfigurationObjectMetadata.getObjectName(),
            transport.getLandscape().getName(),
            transport.getTechnicalTransportId()
        );
        log.warn(errorMsg);
        transportValidationResult.setValid(false);
        transportValidationResult.getValidationErrors().add(errorMsg);
        transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMsg);
    }

    /**
     * Copies each source item's configuration errors into both the result and the item; items with
     * an empty Optional or no errors are left untouched.
     */
    private void validateTransportConfigurations(TransportValidationResult validationResult, Transport transport, Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap) {
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (!transportItem.isSourceTransportItem()) {
                continue;
            }
            sourceTransportItemIdToTransportConfigurationMap.get(transportItem.getId()).ifPresent(
                currentTransportConfiguration -> {
                    if (CollectionUtils.isNotEmpty(currentTransportConfiguration.getValidationErrors())) {
                        validationResult.setValid(false);
                        validationResult.getValidationErrors().addAll(currentTransportConfiguration.getValidationErrors());
                        transportItem.getDeserializedAdditionalData().getValidationErrors().addAll(currentTransportConfiguration.getValidationErrors());
                    }
                }
            );
        }
    }

    /**
     * Runs only on binary landscapes. Collects the source objects that the transport itself
     * carries, then for each source item keeps the related objects of required types that are
     * neither carried nor excluded by ICO projection, and checks each one against name mappings on
     * the first target landscape item.
     */
    private void validateRequiredDependenciesExistenceOnTargetSystem(
        TransportValidationResult validationResult,
        Transport transport,
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap,
        boolean batchMode
    ) {
        if (!transport.getLandscape().isBinary()) {
            return;
        }

        String sourceLandscapeItemId = transport.getLandscape().getSourceLandscapeItemId();
        // Only the first target landscape item is checked, even when the landscape has several.
        String targetLandscapeItemId = transport.getLandscape().getTargetLandscapeItems().get(0).getId();

        // Related objects that are themselves in the transport will arrive with it, so they are
        // left out; membership relies on RelatedObjectInfo equality with the values built by
        // getRelatedObjectInfo.
        Set<RelatedObjectInfo> sourceObjectsThatShouldNotBeValidated = sourceTransportItemIdToTransportConfigurationMap.values().stream()
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(currentTransportConfiguration -> getRelatedObjectInfo(sourceLandscapeItemId, currentTransportConfiguration))
            .collect(Collectors.toSet());

        transport.getTransportItems().stream()
            .filter(TransportItem::isSourceTransportItem)
            .forEach(transportItem -> {
                    // A fresh empty set for types without required dependencies makes the type
                    // filter below drop all of their related objects.
                    Set<TrackedObjectType> typesOfRequiredDependencies = REQUIRED_DEPENDENCIES_PER_TYPE.getOrDefault(transportItem.getTrackedObjectType(), new HashSet<>());
                    sourceTransportItemIdToTransportConfigurationMap.get(transportItem.getId())
                        .ifPresent(currentTransportConfiguration -> {
                            // Sorting by object type uses the enum's declaration order, so errors
                            // for one item come out grouped by type.
                            List<RelatedObjectInfo> relatedSourceObjectsThatMustBeValidatedOnTargetSystem = currentTransportConfiguration.getRelatedObjectInfoList().stream()
                                .filter(relatedObjectInfo -> typesOfRequiredDependencies.contains(relatedObjectInfo.getObjectType()))
                                .filter(relatedObjectInfo -> !sourceObjectsThatShouldNotBeValidated.contains(relatedObjectInfo))
                                .filter(relatedObjectInfo -> !isObjectExcludedByProjection(
                                    transport,
                                    sourceTransportItemIdToTransportConfigurationMap,
                                    transportItem.getTrackedObject(),
                                    currentTransportConfiguration,
                                    relatedObjectInfo
                                ))
                                .sorted(Comparator.comparing(RelatedObjectInfo::getObjectType))
                                .collect(Collectors.toList());

                            // Each remaining related object is checked separately and can add its
                            // own error to the item.
                            relatedSourceObjectsThatMustBeValidatedOnTargetSystem.forEach(sourceObjectInfo ->
                                validateSourceObject(validationResult, transport, batchMode, sourceLandscapeItemId, targetLandscapeItemId, transportItem, sourceObjectInfo)
                            );
                        });
                }
            );
    }

    /**
     * Looks up the related source object's mapping on the target landscape item. No mapping yields
     * a missing-mapping error; a mapping without a tracked group id, or whose related object is
     * deleted, yields a missing-dependency error. Either error goes to the result and the item.
     */
    private void validateSourceObject(
        TransportValidationResult validationResult,
        Transport transport,
        boolean batchMode,
        String sourceLandscapeItemId,
        String targetLandscapeItemId,
        TransportItem transportItem,
        RelatedObjectInfo sourceObjectInfo
    ) {
        Map<RelatedObjectInfo, List<String>> sourceObjectToValidationErrorsCache = new HashMap<>();
        if (sourceObjectToValidationErrorsCache.containsKey(sourceObjectInfo)) {
            transportItem.getDeserializedAdditionalData().getValidationErrors().addAll(sourceObjectToValidationErrorsCache.get(sourceObjectInfo));
            return;
        }
        sourceObjectToValidationErrorsCache.put(sourceObjectInfo, new ArrayList<>());
        // Arguments are the organization, the target landscape item, the related object's type and
        // source name, and the source landscape item the name comes from.
        TrackedObjectNameMapping targetObjectNameMappingEntry = trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
            transport.getOrganizationId(),
            targetLandscapeItemId,
            sourceObjectInfo.getObjectType(),
            sourceObjectInfo.getObjectName(),
            sourceLandscapeItemId,
            batchMode
        );

        // Without a mapping the object's target name is unknown, so the message names the source
        // object and landscape and the method stops.
        if (targetObjectNameMappingEntry == null) {
            String errorMsg = String.format(
                "Couldn't find object name mapping for source object %s. Landscape: %s",
                sourceObjectInfo,
                transport.getLandscape().getName()
            );
            log.warn(errorMsg);
            validationResult.setValid(false);
            validationResult.getValidationErrors().add(errorMsg);
            transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMsg);
            sourceObjectToValidationErrorsCache.get(sourceObjectInfo).add(errorMsg);
            return;
        }

        // A mapping exists but points to no tracked target object, or the target object was
        // deleted, so the dependency is absent on the target.
        if (targetObjectNameMappingEntry.getTrackedObjectGroupId() == null || targetObjectNameMappingEntry.isRelatedObjectDeleted()) {
            String validationErrorMsg = String.format(
                "Dependency is missing: %s %s mapped from source object %s doesn't exist on target system",
                targetObjectNameMappingEntry.getObjectType().getTitle(),
                targetObjectNameMappingEntry.getObjectName(),
                sourceObjectInfo.getObjectName()
            );
            validationResult.setValid(false);
            validationResult.getValidationErrors().add(validationErrorMsg);
            transportItem.getDeserializedAdditionalData().getValidationErrors().add(validationErrorMsg);
            sourceObjectToValidationErrorsCache.get(sourceObjectInfo).add(validationErrorMsg);

        }
    }

    /**
     * Runs only on binary landscapes. For each source item and each target landscape item, looks
     * up the mapped target name and records it per object type and target item; a later item that
     * maps to an already recorded name gets an error. Example: two CHANNEL items both mapped to
     * "X" on target T leave the first untouched and give the second an error.
     */
    private void validateUniquenessOfTargetObjects(
        TransportValidationResult validationResult, Transport transport, boolean batchMode
    ) {
        if (!transport.getLandscape().isBinary()) {
            return;
        }

        String sourceLandscapeItemId = transport.getLandscape().getSourceLandscapeItemId();

        Map<TrackedObjectType, Map<String, Set<String>>> objectTypeToMapOfTargetLandscapeItemIdToObjectNamesMap = new HashMap<>();
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (!transportItem.isSourceTransportItem()) {
                continue;
            }
            TrackedObjectType objectType = transportItem.getTrackedObjectType();
            // Names are grouped per object type, so the same target name for two different types
            // is allowed.
            Map<String, Set<String>> targetLandscapeItemIdToObjectNamesMap = objectTypeToMapOfTargetLandscapeItemIdToObjectNamesMap.computeIfAbsent(objectType, k -> new HashMap<>());

            transport.getLandscape().getTargetLandscapeItems().forEach(landscapeItem -> {
                TrackedObjectNameMapping nameMapping = trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                    transport.getOrganizationId(),
                    landscapeItem.getId(),
                    objectType,
                    transportItem.getTrackedObject().getName(),
                    sourceLandscapeItemId,
                    batchMode
                );
                // Source objects without a mapping on this target item are skipped here, not
                // reported.
                if (nameMapping == null) {
                    return;
                }
                Set<String> objectNames = targetLandscapeItemIdToObjectNamesMap.computeIfAbsent(landscapeItem.getId(), k -> new HashSet<>());
                if (objectNames.contains(nameMapping.getObjectName())) {
                    String errorMsg = String.format("Source object with type %s, that will be mapped to object with name %s, already exist. Landscape: %s. Transport: %s",
                        objectType, nameMapping.getObjectName(), transport.getLandscape().getName(), transport.getTechnicalTransportId());
                    log.warn(errorMsg);
                    validationResult.setValid(false);
                    validationResult.getValidationErrors().add(errorMsg);
                    transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMsg);
                } else {
                    objectNames.add(nameMapping.getObjectName());
                }
            });
        }
    }

    /**
     * Only ICO source objects can exclude a dependency; SCENARIO and every other type return
     * false. The cast requires ICO configuration data to be a ProIcoTransportConfigurationData,
     * otherwise a ClassCastException is thrown.
     */
    private boolean isObjectExcludedByProjection(
        Transport transport,
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap,
        TrackedObject sourceObject,
        CurrentTransportConfiguration sourceObjectTransportConfiguration,
        RelatedObjectInfo relatedObjectInfoToCheck
    ) {
        if (TrackedObjectType.SCENARIO.equals(sourceObject.getObjectType())) {
            return false;
        }

        if (TrackedObjectType.ICO.equals(sourceObject.getObjectType())) {
            return isDependentObjectExcludedByIcoProjection(
                sourceObject,
                ((ProIcoTransportConfigurationData) sourceObjectTransportConfiguration.getTransportConfigurationData()).getReceiverProjectionConfigs(),
                relatedObjectInfoToCheck
            );
        }

        return false;
    }

    /**
     * Decides by the dependent object's type whether the ICO's receiver projections exclude it;
     * with no projection configs nothing is excluded.
     */
    protected boolean isDependentObjectExcludedByIcoProjection(
        TrackedObject sourceIcoObject,
        List<ReceiverProjectionConfig> icoReceiverProjectionConfig,
        RelatedObjectInfo dependentObjectToCheck
    ) {
        if (CollectionUtils.isEmpty(icoReceiverProjectionConfig)) {
            return false;
        }

        // A Supplier rebuilds the stream on each use, because a Java stream can be consumed only
        // once.
        Supplier<Stream<ReceiverProjectionConfig>> excludedReceivers = () -> icoReceiverProjectionConfig.stream()
            .filter(ReceiverProjectionConfig::isExcluded);
        TrackedObjectType dependentObjectType = dependentObjectToCheck.getObjectType();
        String dependentObjectName = dependentObjectToCheck.getObjectName();

        switch (dependentObjectType) {
            // A party is excluded only when no kept receiver's name starts with the party name
            // plus "|". Example: receivers "P1|C1" excluded and "P1|C2" kept leave P1 included;
            // with both excluded, or with no kept receivers at all, noneMatch is true and P1 is
            // excluded.
            case PARTY:
                Supplier<Stream<ReceiverProjectionConfig>> excludableReceivers = () -> icoReceiverProjectionConfig.stream()
                    .filter(receiverProjectionConfig -> !receiverProjectionConfig.isExcluded());
                return excludableReceivers.get().noneMatch(receiver -> receiver.getName().startsWith(dependentObjectName + "|"));

            // A component or system is excluded when an excluded receiver's name equals the object
            // name exactly.
            case COMPONENT:
            case SYSTEM:
                return excludedReceivers.get().anyMatch(receiver -> dependentObjectName.equals(receiver.getName()));

            case CHANNEL:
                // A channel is excluded outright when the receiver for its communication component
                // is fully excluded.
                String componentID = TrackedObject.getCommunicationComponentIDFromName(dependentObjectName).toString();

                boolean isReceiverFullyExcluded = excludedReceivers.get()
                    .anyMatch(receiver -> componentID.equals(receiver.getName()));
                if (isReceiverFullyExcluded) {
                    return true;
                }
                // Collects excluded interfaces from every receiver, excluded or not, as the
                // receiver name plus "|" plus the interface config name.
                Set<String> excludedInterfaces = new HashSet<>();
                for (ReceiverProjectionConfig receiverProjectionConfigEntry : icoReceiverProjectionConfig) {
                    excludedInterfaces.addAll(receiverProjectionConfigEntry.getInterfaceProjectionConfigs()
                        .stream()
                        .filter(InterfaceProjectionConfig::isExcluded)
                        .map(interfaceProjectionConfig -> receiverProjectionConfigEntry.getName() + "|" + interfaceProjectionConfig.getName())
                        .collect(Collectors.toList())
                    );
                }
                // Takes the first outbound processing that uses this channel and builds
                // "receiver|interface|namespace|swcv", with a blank software component version
                // turned into an empty string. The channel is excluded only if that key is among
                // the excluded interfaces; a null list or no matching entry means not excluded.
                List<OutboundProcessing> outboundProcessingList = sourceIcoObject.getDeserializedAdditionalData().getOutboundProcessingList();
                Optional<String> receiverInterfaceRelatedToReceiverChannel = CollectionUtils.emptyIfNull(outboundProcessingList).stream()
                    .filter(outboundProcessing -> outboundProcessing.getCommunicationChannel().toString().equals(dependentObjectName))
                    .findFirst()
                    .map(outboundProcessing -> String.format(
                        "%s|%s|%s|%s",
                        outboundProcessing.getReceiver().toString(),
                        outboundProcessing.getReceiverInterface().getName(),
                        outboundProcessing.getReceiverInterface().getNamespace(),
                        StringUtils.defaultIfBlank(outboundProcessing.getReceiverInterface().getSoftwareComponentVersionID(), "")
                    ));
                return receiverInterfaceRelatedToReceiverChannel.map(excludedInterfaces::contains).orElse(false);
        }
        // Any other dependent type, such as an ICO or an agreement, is never excluded by
        // projection.
        return false;
    }

    /**
     * True only when every ICO entry excludes the object; an entry without projection configs
     * counts as an empty list and so returns false, while an empty map returns true because
     * allMatch on an empty stream is true.
     */
    protected boolean isDependentObjectExcludedByAllIcoProjectionsWhereItIsPresented(
        Transport transport,
        Map<String, Optional<List<ReceiverProjectionConfig>>> sourceIcoTransportItemToReceiverProjectionConfigForIcosThatHaveCurrentDependentObject,
        RelatedObjectInfo relatedObjectInfo
    ) {
        return sourceIcoTransportItemToReceiverProjectionConfigForIcosThatHaveCurrentDependentObject.entrySet().stream()
            .allMatch(entry ->
                isDependentObjectExcludedByIcoProjection(
                    getTransportItem(transport, entry.getKey()).getTrackedObject(),
                    entry.getValue().orElse(new ArrayList<>()),
                    relatedObjectInfo
                )
            );
    }

    /**
     * Optional.get throws NoSuchElementException when no item in the transport has the given id.
     */
    private TransportItem getTransportItem(Transport transport, String transportItemId) {
        return transport.getTransportItems().stream()
            .filter(item -> item.getId().equals(transportItemId))
            .findFirst()
            .get();
    }

    /**
     * Describes the item's own object on the source side: name and group id come from the source
     * landscape item's metadata, and the type is converted from the configuration data type, so it
     * can be compared with related object infos.
     */
    private RelatedObjectInfo getRelatedObjectInfo(
        String sourceLandscapeItemId,
        CurrentTransportConfiguration currentTransportConfiguration
    ) {
        TransportConfigurationObjectMetadata objectMetadata = currentTransportConfiguration.getLandscapeItemToTransportConfigurationObjectMetadataMap()
            .get(sourceLandscapeItemId);
        return RelatedObjectInfo.builder()
            .objectName(objectMetadata.getObjectName())
            .objectType(TransportConfigurationDataType.toTrackedObjectType(currentTransportConfiguration.getTransportConfigurationData().getType()))
            .objectGroupId(objectMetadata.getTrackedObjectGroupId())
            .build();
    }

    /**
     * Runs only on binary landscapes. Collects the external resources carried by the transport,
     * loads the first target landscape item's agent and throws if it is missing, then checks each
     * source item of a type that can reference external resources.
     */
    private void validateThatTargetAgentContainsAllExternalResources(
        TransportValidationResult validationResult,
        Transport transport,
        boolean batchMode
    ) {
        if (!transport.getLandscape().isBinary()) {
            return;
        }

        // Resources in this set arrive with the transport, so they need not already exist on the
        // target.
        Set<TrackedObject> externalResourcesFromTransport = transport.getTransportItems().stream()
            .filter(item -> item.isSourceTransportItem()
                && TrackedObjectType.getCpiExternalResourcesTypes().contains(item.getTrackedObject().getObjectType()))
            .map(TransportItem::getTrackedObject)
            .collect(Collectors.toSet());

        Agent targetAgent = agentDao.getByIdAndOrganizationId(
            transport.getLandscape().getFirstTargetLandscapeItem().getAgentId(),
            transport.getOrganizationId(),
            batchMode
        );

        if (targetAgent == null) {
            throw new ApplicationException(String.format(
                "Cannot find agent with id %s",
                transport.getLandscape().getFirstTargetLandscapeItem().getAgentId())
            );
        }

        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.isSourceTransportItem() &&
                TrackedObjectType.getCpiObjectTypesHavingExternalResources().contains(transportItem.getTrackedObject().getObjectType())) {
                validateThatTargetAgentContainsAllExternalResources(
                    validationResult,
                    transportItem,
                    externalResourcesFromTransport,
                    transport.getLandscape(),
                    targetAgent,
                    batchMode
                );
            }
        }
    }

    /**
     * Runs only when Git integration is enabled on the source agent, and validates the Git
     * integration license end date first. For each source iFlow, a disabled or successful pipeline
     * result adds nothing, a missing validation file adds a specific warning, and any other status
     * adds a warning with the pipeline content.
     */
    private void validateThatGitPipelineValidationsAreSuccessful(Transport transport, boolean batchMode) {
        Agent sourceAgent = agentDao.getByIdAndOrganizationId(
            transport.getLandscape().getSourceAgentId(),
            transport.getOrganizationId(),
            batchMode
        );
        if (!sourceAgent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
            return;
        }
        licenseService.validateGitIntegrationLicenseEndDate(sourceAgent.getOrganizationId(), batchMode);

        for (TransportItem transportItem : transport.getTransportItems()) {
            if (!transportItem.isSourceTransportItem() || !TrackedObjectType.CPI_IFLOW.equals(transportItem.getTrackedObject().getObjectType())) {
                continue;
            }

            TrackedObject iFlow = transportItem.getTrackedObject();
            GitPipelineValidationResult gitPipelineValidationResult = gitPipelineValidationServiceFacade.getPipelineValidationResult(sourceAgent, iFlow);

            GitPipelineValidationResult.Status gitPipelineValidationStatus = gitPipelineValidationResult.getStatus();

            if (!GitPipelineValidationResult.Status.VALIDATION_DISABLED.equals(gitPipelineValidationStatus) &&
                !GitPipelineValidationResult.Status.SUCCESS.equals(gitPipelineValidationStatus)) {
                String warningMessage;
                if (GitPipelineValidationResult.Status.FILE_NOT_FOUND.equals(gitPipelineValidationStatus)) {
                    warningMessage = String.format(
                        "Agent %s has a property 'Integrate with Git Pipelines' enabled but a file pipeline-validation.txt is not found for the IFlow",
                        sourceAgent.getSystemId()
                    );
                } else {
                    warningMessage = String.format(
                        "Git validation status: %s. Content: %s.",
                        gitPipelineValidationStatus,
                        gitPipelineValidationResult.getPipelineValidationContent()
                    );
                }
                // Pipeline problems become item warnings only; neither the result's validity nor
                // its error list changes.
                transportItem.getDeserializedAdditionalData().getValidationWarnings().add(warningMessage);
            }
        }
    }

    /**
     * Checks one item. Loads its first-level children on the source agent and keeps external
     * resources that are not in the transport and not configure-only. Converts them to the names
     * expected on the first target item, grouped by type, removes those found on the target agent,
     * and adds one error if any remain.
     */
    void validateThatTargetAgentContainsAllExternalResources(
        TransportValidationResult validationResult,
        TransportItem transportItem,
        Set<TrackedObject> externalResourcesFromTransport,
        Landscape landscape,
        Agent targetAgent,
        boolean batchMode
    ) {
        TrackedObject trackedObject = transportItem.getTrackedObject();

        List<TrackedObject> externalResourcesFromSourceAgent = trackedObjectSearchService
            .getChildObjects1stLevel(
                trackedObject.getAgentId(),
                trackedObject.getId(),
                trackedObject.getOrganizationId(),
                batchMode
            )
            .stream()
            .filter(externalResource -> TrackedObjectType.getCpiExternalResourcesTypes().contains(externalResource.getObjectType())
                && !externalResourcesFromTransport.contains(externalResource)
                && !externalResource.isConfigureOnlyContent()
            )
            .toList();

        if (externalResourcesFromSourceAgent.isEmpty()) {
            return;
        }

        // createNewTechnicalName turns each source resource name into the technical name it should
        // have on the first target landscape item, and the names are grouped per resource type
        // into sets.
        Map<TrackedObjectType, Set<String>> objectTypeToNewResourcesNamesMap = externalResourcesFromSourceAgent.stream()
            .collect(
                Collectors.groupingBy(
                    TrackedObject::getObjectType,
                    Collectors.mapping(
                        externalResource ->
                            CpiTransportConfigurationUtils.createNewTechnicalName(
                                externalResource.getName(),
                                landscape.getFirstTargetLandscapeItem(),
                                externalResource.getObjectType(),
                                externalResource.isConfigureOnlyContent(),
                                landscape
                            ),
                        Collectors.toSet()
                    )
                )
            );

        // Combined with &= so it stays false once any resource type has names left over.
        boolean isItemValid = true;

        for (Map.Entry<TrackedObjectType, Set<String>> objectTypeToNewResourcesNamesEntry : objectTypeToNewResourcesNamesMap.entrySet()) {
            TrackedObjectType resourcesType = objectTypeToNewResourcesNamesEntry.getKey();
            Set<String> resourcesNames = objectTypeToNewResourcesNamesEntry.getValue();

            // Removal mutates the set held in the map, so the message below lists only the names
            // still missing on the target.
            removeExistingResourcesNamesFromSet(resourcesNames, resourcesType, landscape, targetAgent, batchMode);
            isItemValid &= resourcesNames.isEmpty();
        }

        if (!isItemValid) {
            String message;
            // The message is chosen by the item's own type; an item type without a case here
            // throws an ApplicationException.
            switch (trackedObject.getObjectType()) {
                case CPI_IFLOW:
                    message = String.format(
                        "Target agent doesn't contain the following external resources.%nScript collections: %s%n Message mappings: %s%n Function libraries: %s%nThat's why the iFlow won't work after transport",
                        StringUtils.join(objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.SCRIPT_COLLECTION, new HashSet<>()), ", "),
                        StringUtils.join(objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.CPI_MESSAGE_MAPPING, new HashSet<>()), ", "),
                        StringUtils.join(objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>()), ", ")
                    );
                    break;
                case CPI_MESSAGE_MAPPING:
                    message = String.format(
                        "Target agent doesn't contain the following external resources.%nFunction libraries: %s%nThat's why the Message Mapping won't work after transport",
                        StringUtils.join(objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>()), ", ")
                    );
                    break;
                case CPI_FUNCTION_LIBRARIES:
                    message = String.format(
                        "Target agent doesn't contain the following external resources.%nImported archives: %s%nThat's why the Function library won't work after transport",
                        StringUtils.join(objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.CPI_IMPORTED_ARCHIVES, new HashSet<>()), ", ")
                    );
                    break;
                default:
                    throw new ApplicationException(String.format(
                        "Unexpected tracked object type %s is used in the external validation method",
                        trackedObject.getObjectType()
                    ));
            }
            String errorMsg = message;
            log.warn(errorMsg);
            validationResult.setValid(false);
            validationResult.getValidationErrors().add(errorMsg);
            transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMsg);

        }
    }

    /**
     * Searches the target agent for alive actual versions of this resource type with the given
     * names, collects their packages, loads each package's artifacts from the runtime and removes
     * every technical name found from the caller's set.
     */
    private void removeExistingResourcesNamesFromSet(
        Set<String> resourcesNames,
        TrackedObjectType resourcesType,
        Landscape landscape,
        Agent targetAgent,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
            .agentId(targetAgent.getId())
            .objectTypes(Collections.singletonList(resourcesType))
            .objectNames(new ArrayList<>(resourcesNames))
            .useAliveActualVersion()
            .build();

        // Collecting into a set of PackageInfo, which compares all three fields, loads each
        // package's artifacts only once even when several resources share it.
        Set<PackageInfo> packageInfoSet = trackedObjectSearchService.searchByCriteria(searchCriteria, false, batchMode).stream()
            .map(trackedResource -> PackageInfo.builder()
                .technicalName(trackedResource.getSwcName())
                .displayedName(trackedResource.getDeserializedAdditionalData().getPackageDisplayedName())
                .externalId(trackedResource.getDeserializedAdditionalData().getPackageExternalId())
                .build())
            .collect(Collectors.toSet());

        for (PackageInfo packageInfo : packageInfoSet) {
            List<CpiIntegrationObjectData> resources = cpiIntegrationObjectDataRuntimeLoader.getArtifactsByPackage(
                targetAgent,
                packageInfo.getTechnicalName(),
                packageInfo.getDisplayedName(),
                packageInfo.getExternalId(),
                resourcesType
            );

            for (CpiIntegrationObjectData resource : resources) {
                resourcesNames.remove(resource.getTechnicalName());
            }
        }
    }

    /**
     * A package is keyed by its own name and any other object by its SWC name; a null result makes
     * the caller skip the item.
     */
    private String resolvePackageTechnicalName(TrackedObject trackedObject) {
        if (TrackedObjectType.PACKAGE.equals(trackedObject.getObjectType())) {
            return trackedObject.getName();
        }
        return trackedObject.getSwcName();
    }

    /**
     * Returns package technical name to source version. A PACKAGE item in the group supplies its
     * version directly; the remaining names are resolved with one search on the source agent.
     * Packages found by neither stay absent, and the caller logs and skips them.
     */
    private Map<String, String> resolveSourcePackageVersions(
        Transport transport,
        Map<String, List<TransportItem>> packageTechnicalNameToSourceItems,
        boolean batchMode
    ) {
        Map<String, String> packageTechnicalNameToSourceVersion = new HashMap<>();
        Set<String> packageTechnicalNamesToLoad = new HashSet<>();

        packageTechnicalNameToSourceItems.forEach((packageTechnicalName, sourceItems) -> {
            Optional<TrackedObject> attachedPackage = sourceItems.stream()
                .map(TransportItem::getTrackedObject)
                .filter(trackedObject -> TrackedObjectType.PACKAGE.equals(trackedObject.getObjectType()))
                .findFirst();

            if (attachedPackage.isPresent()) {
                packageTechnicalNameToSourceVersion.put(packageTechnicalName, attachedPackage.get().getVersion());
            } else {
                packageTechnicalNamesToLoad.add(packageTechnicalName);
            }
        });

        if (packageTechnicalNamesToLoad.isEmpty()) {
            return packageTechnicalNameToSourceVersion;
        }

        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(transport.getOrganizationId())
            .agentId(transport.getLandscape().getSourceAgentId())
            .objectTypes(Collections.singletonList(TrackedObjectType.PACKAGE))
            .objectNames(new ArrayList<>(packageTechnicalNamesToLoad))
            .useAliveActualVersion()
            .build();

        // Results are keyed by the found package's name, which the search restricted to the
        // requested names.
        trackedObjectSearchService.searchByCriteria(searchCriteria, false, batchMode)
            .forEach(sourcePackage -> packageTechnicalNameToSourceVersion.put(sourcePackage.getName(), sourcePackage.getVersion()));

        return packageTechnicalNameToSourceVersion;
    }

    /**
     * Holds the package fields needed to load runtime artifacts; equals and hashCode from Lombok
     * cover all three fields, which lets the set above merge duplicates.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @Builder
    private static class PackageInfo {
        private String technicalName;
        private String displayedName;
        private String externalId;
    }

}
