/*
 * Decides, before a transport step runs, whether a CPI object may be imported into a target
 * system, whether an import of only an IFlow configuration may proceed, and whether a Discover
 * package may be copied. Each public check runs a fixed chain of guards. A failing guard usually
 * writes a SKIPPED status and a message into the shared ObjectTransportContext and returns false,
 * so callers read the outcome from both the boolean and the context. Several guards also change
 * the target TransportItem, and some persist it through the inherited transportDao. The package
 * copy check fetches name-to-version maps of documents and runtime artifacts from the Discover API
 * and from stored source objects, maps source names onto Discover base names, and requires the two
 * maps to be equal.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.DiscoverContentApiClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiIntegrationDocument;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version.VersionValidator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Spring bean built by constructor injection. transportDao goes to the superclass, and the
 * updateTransportItem calls below use it.
 */
@Service
@Slf4j
public class CpiObjectImportExecutionValidator extends AbstractCpiObjectTransportExecutionValidator {

    /**
     * Runtime artifact kinds requested from Discover when a package copy is validated. The source
     * side of the same comparison is filtered by TrackedObjectType.getCpiRuntimeArtifactTypes(),
     * so a kind covered by only one of the two lists appears on only one side of the comparison.
     */
    private static final Set<CpiArtifactType> CPI_RUNTIME_ARTIFACT_TYPES = Set.of(
        CpiArtifactType.IFLOW,
        CpiArtifactType.VALUE_MAPPING,
        CpiArtifactType.SCRIPT_COLLECTION,
        CpiArtifactType.MESSAGE_MAPPING,
        CpiArtifactType.FUNCTION_LIBRARIES,
        CpiArtifactType.IMPORTED_ARCHIVES
    );

    /**
     * Used both to search for the target object by criteria and to load the document children of a
     * source package.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final SecurityContentCredentialDao securityContentCredentialDao;
    /**
     * Resolves the current IFlow configuration object of a source IFlow, and the latest runtime
     * artifacts of a source package.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;

    private final TargetTransportItemHandler targetTransportItemHandler;

    private final VersionValidator versionValidator;
    /**
     * Compares the previous-stage object with the target object. Its Integer result can be null,
     * and the checks in this class only act on it after a null check.
     */
    private final CpiObjectVersionComparator cpiObjectVersionComparator;

    /**
     * Reads package documents and artifacts from Discover, using a request context built for the
     * target agent.
     */
    private final DiscoverContentApiClient discoverContentApiClient;

    public CpiObjectImportExecutionValidator(
        TransportDao transportDao,
        TrackedObjectDao trackedObjectDao,
        SecurityContentCredentialDao securityContentCredentialDao,
        TrackedObjectSearchService trackedObjectSearchService,
        RequestContextCreationService requestContextCreationService,
        TargetTransportItemHandler targetTransportItemHandler,
        VersionValidator versionValidator,
        CpiObjectVersionComparator cpiObjectVersionComparator,
        DiscoverContentApiClient discoverContentApiClient
    ) {
        // The superclass keeps the DAO, so inherited helpers and the persistence calls in this
        // class share one instance.
        super(transportDao);
        this.trackedObjectDao = trackedObjectDao;
        this.securityContentCredentialDao = securityContentCredentialDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.versionValidator = versionValidator;
        this.cpiObjectVersionComparator = cpiObjectVersionComparator;
        this.requestContextCreationService = requestContextCreationService;
        this.discoverContentApiClient = discoverContentApiClient;
    }

    /**
     * Main import gate for one object in one transport step. Returns false to stop processing of
     * the object. The local guards set the context status and message before doing so. Order
     * matters: the duplicate-processing checks run before the reset, the package pair is confirmed
     * before the target lookup that reads its right side, and the version comparison is computed
     * once and passed to every later check.
     */
    public boolean validateIfItIsPossibleToPerformImport(ObjectTransportContext objectTransportContext,
                                                         Agent targetAgent,
                                                         String targetObjectName,
                                                         TrackedObjectType objectType,
                                                         Transport transport,
                                                         LandscapeItem targetLandscapeItem,
                                                         TransportItem prevTransportItem,
                                                         TransportItem targetTransportItem,
                                                         Map<String, TransportItem> transportItemsMap,
                                                         Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage,
                                                         String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
                                                         Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
                                                         boolean suppressExecutionWarnings) {
        // Clears the previous item's error message first, so even the early returns below leave it
        // cleared.
        cleanupErrorMessageFromTransportItem(prevTransportItem);

        // If either duplicate-processing check reports the object as already handled, the method
        // returns before resetting the target item's validation state, so that item keeps whatever
        // state it has.
        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
            return false;
        }

        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedInAnotherTransport(objectTransportContext, targetTransportItem, alreadyProcessedCpiObjectsMap, targetObjectName)) {
            return false;
        }

        // Reached only when the object still has to be handled in this transport.
        resetValidationStateForTargetTransportItem(targetTransportItem);

        // In non-binary landscapes, the previous stage must have a successful or already-existing
        // status; binary landscapes pass this guard unconditionally.
        if (!checkIfStatusOfPreviousTransportItemAllowsImport(objectTransportContext, transport, targetTransportItem, transportItemsMap)) {
            return false;
        }

        // Partner directory and security content objects are exempt from the package check,
        // because they are not bound to a package.
        if (!checkIfPrevAndTargetPackagesAreFound(objectTransportContext, objectType, prevPackageAndTargetPackage)) {
            return false;
        }

        // The configuration consistency check applies only to IFlows on landscape items without
        // approval, and only when an id was captured before synchronization. A null id simply
        // skips it here, while the configuration-only path treats a null id as an error.
        if (TrackedObjectType.CPI_IFLOW.equals(objectType) && !targetLandscapeItem.isRequireApproval()) {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            if (iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization != null &&
                !validateIfIFlowConfigurationWasNotUpdatedDuringInitialSynchronization(sourceTrackedObject, objectTransportContext, iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization)) {
                return false;
            }
        }

        // Security content may only be imported when the source object has a stored credential
        // record; when it does not, the inherited absence handler records the outcome and the
        // import stops.
        if (TrackedObjectType.isSecurityContentObject(objectType)) {
            boolean includesGarravanCredentials = validateSecurityContentGarravanCredentials(
                objectTransportContext,
                targetTransportItem,
                objectType
            );
            if (!includesGarravanCredentials) {
                return false;
            }
        }

        // The lookup is narrowed to the target package when one is known. When several released
        // versions match, the first result is used.
        TrackedObject targetTrackedObject = findTargetTrackedObject(targetAgent, targetObjectName, objectType, prevPackageAndTargetPackage);

        // When the target object is missing, this only fails transports created for importing just
        // the IFlow configuration.
        if (!checkIfTargetObjectExistsWhenItIsRequired(objectTransportContext, targetTrackedObject, transport)) {
            return false;
        }

        // The previous-stage object is the version being imported. The sign of the comparison is
        // read as in the messages below: negative means the version to import is lower than the
        // target, positive means it is higher.
        TrackedObject prevTrackedObject = objectTransportContext.getPrevTrackedObject();
        Integer targetVersionComparisonResult = cpiObjectVersionComparator.compareVersions(prevTrackedObject, targetTrackedObject);

        // In binary landscapes, configure-only packages whose version to import is behind the
        // target are skipped with an error. This source-side check runs first and is limited to
        // PACKAGE objects.
        if (transport.getLandscape().isBinary()
            && checkIfConfigureOnlyContentHasPendingSourceUpdate(
            objectTransportContext,
            objectType,
            prevTrackedObject,
            targetTrackedObject,
            targetVersionComparisonResult,
            targetObjectName
        )) {
            return false;
        }

        // The second binary-landscape check covers any object type. When the version to import is
        // ahead of the target, it records a warning and leaves the item not imported.
        if (transport.getLandscape().isBinary()) {
            if (checkIfConfigureOnlyContentHasPendingTargetUpdate(
                objectTransportContext,
                targetTransportItem,
                prevTrackedObject,
                targetTrackedObject,
                targetVersionComparisonResult,
                targetObjectName
            )) {
                return false;
            }
        }

        // Delegates the remaining version rules, passing the precomputed comparison and the
        // warning suppression flag.
        if (!versionValidator.checkIfVersionIsCompliant(objectTransportContext, transport, prevTransportItem, targetTransportItem,
            prevTrackedObject, targetTrackedObject, targetVersionComparisonResult, suppressExecutionWarnings)) {
            return false;
        }

        // The final step decides whether an existing equal target means skipping. Its return value
        // becomes the result of the whole check.
        return checkIfImportAllowedWhenObjectAlreadyExists(
            objectTransportContext,
            objectType,
            transport,
            targetTransportItem,
            targetTrackedObject,
            targetVersionComparisonResult
        );
    }

    /**
     * Example: version to import 1.0.2 against target 1.0.5 gives a negative comparison, so for a
     * configure-only PACKAGE the context becomes SKIPPED and the message asks to update the source
     * first. The message is appended, so earlier text in the context is kept. Only the context
     * changes; no transport item is modified or persisted.
     */
    boolean checkIfConfigureOnlyContentHasPendingSourceUpdate(ObjectTransportContext objectTransportContext,
                                                              TrackedObjectType objectType,
                                                              TrackedObject prevTrackedObject,
                                                              TrackedObject targetTrackedObject,
                                                              Integer targetVersionComparisonResult,
                                                              String targetObjectName) {
        if (TrackedObjectType.PACKAGE.equals(objectType)
            && objectTransportContext.getSourceTrackedObject().isConfigureOnlyContent()
            && targetTrackedObject != null
            && targetVersionComparisonResult != null
            && targetVersionComparisonResult < 0) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext
                .appendToErrorMessage(
                    String.format(
                        "Standard (Discover) content %s has a pending update in the source system (design version to import %s is less than design version of target object %s). %s",
                        targetObjectName,
                        prevTrackedObject.getVersion(),
                        targetTrackedObject.getVersion(),
                        "Update the source system to the newest version and start the transport again."
                    )
                );
            return true;
        }
        return false;
    }

    /**
     * Returns true if the source object is {@code configureOnlyContent} and the version to import is ahead of the target version.
     * In that case a validation warning is added to the target transport item, the item is marked as {@code NOT_IMPORTED_YET}
     * and the context as {@code SKIPPED}.
     */
    boolean checkIfConfigureOnlyContentHasPendingTargetUpdate(ObjectTransportContext objectTransportContext,
                                                              TransportItem targetTransportItem,
                                                              TrackedObject prevTrackedObject,
                                                              TrackedObject targetTrackedObject,
                                                              Integer targetVersionComparisonResult,
                                                              String targetObjectName) {
        // No object type filter applies here, unlike the source-side check. Example: target 1.0.1
        // against version to import 1.0.3 gives a positive comparison, so the warning path runs.
        if (objectTransportContext.getSourceTrackedObject().isConfigureOnlyContent()
            && targetTrackedObject != null
            && targetVersionComparisonResult != null
            && targetVersionComparisonResult > 0) {
            String warning = String.format(
                "The target object version of standard (Discover) content %s is behind the one in the source system (design version of target object %s is less than design version to import %s).",
                targetObjectName,
                targetTrackedObject.getVersion(),
                prevTrackedObject.getVersion()
            );
            List<String> validationWarnings = targetTransportItem.getDeserializedAdditionalData().getValidationWarnings();
            // Validation can run again for the same item, so a warning is added only when the
            // identical text is not already in the list.
            if (!validationWarnings.contains(warning)) {
                validationWarnings.add(warning);
            }
            targetTransportItem.setStatus(TransportItemStatus.NOT_IMPORTED_YET);
            // The edited additional data is serialized before the DAO update, so the warning list
            // and the new status are stored together.
            targetTransportItem.serializeAdditionalData();
            transportDao.updateTransportItem(targetTransportItem);

            // The context is linked to the item it just updated, and the warning is mirrored into
            // the context's warning text.
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.appendToWarningMessage(warning);
            return true;
        }
        return false;
    }

    /**
     * Gate for transports that import only an IFlow configuration. An IFlow with the same version
     * must already exist in the target package. Returns true only in that case, after pointing the
     * target item at the existing IFlow. Every other outcome returns false, and the local failures
     * set SKIPPED with an error message.
     */
    public boolean validateIfItIsPossibleToImportIFlowConfiguration(
        ObjectTransportContext objectTransportContext,
        Agent targetAgent,
        String newCpiObjectId,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        IntegrationPackage targetPackage,
        String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap
    ) {
        // The same duplicate-processing checks as the main import gate, keyed by the new object
        // id.
        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
            return false;
        }

        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedInAnotherTransport(objectTransportContext, targetTransportItem, alreadyProcessedCpiObjectsMap, newCpiObjectId)) {
            return false;
        }

        // Checked before the search below, which reads the package's technical name.
        if (targetPackage == null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext
                .setErrorMessage(
                    "Unexpected error. Target package not found!"
                );
            return false;
        }

        // Without approval, a missing pre-synchronization configuration id is an error here, not a
        // skipped check as in the main import gate.
        if (!targetLandscapeItem.isRequireApproval()) {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();

            if (iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext
                    .setErrorMessage(
                        "Unexpected error. Can't find IFlow configuration tracked object related to this IFlow in transportTrackedObjectsResult"
                    );
                return false;
            }

            if (!validateIfIFlowConfigurationWasNotUpdatedDuringInitialSynchronization(
                sourceTrackedObject,
                objectTransportContext,
                iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization
            )) {
                return false;
            }
        }

        // Looks for the released IFlow by the new object id inside the target package.
        List<TrackedObject> targetTrackedObjectsResult = searchLatestNotDeletedReleasedVersionOfTargetTrackedObject(
            targetAgent,
            newCpiObjectId,
            TrackedObjectType.CPI_IFLOW,
            targetPackage.getTechnicalName()
        );

        // The result size picks the branch: more than one match is an error, exactly one must have
        // an equal version, and none means the required target IFlow is missing.
        if (CollectionUtils.size(targetTrackedObjectsResult) > 1) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext
                .setErrorMessage(
                    String.format(
                        "Unexpected error. Found %d latest versions of %s",
                        CollectionUtils.size(targetTrackedObjectsResult),
                        newCpiObjectId
                    )
                );
            return false;
        } else if (CollectionUtils.size(targetTrackedObjectsResult) == 1) {
            TrackedObject targetTrackedObject = targetTrackedObjectsResult.get(0);

            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();

            // Uses the inherited version comparator on the raw version strings. Example: source
            // 1.0.3 against target 1.0.2 gives a non-zero result, so the transport is skipped and
            // the message asks for a full transport instead.
            int comparisonResult = versionNumberComparator.compare(sourceTrackedObject.getVersion(), targetTrackedObject.getVersion());

            if (comparisonResult != 0) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext
                    .setErrorMessage(
                        String.format(
                            "Version of the source IFlow (%s) should be equal to the version of the existing IFlow (%s) because current transport has been created only for IFlow configuration. To process the full transport revert the ticket back to Development stage and process 'Start Transport' operation.",
                            sourceTrackedObject.getVersion(),
                            targetTrackedObject.getVersion()
                        )
                    );
                return false;
            } else {
                // With equal versions, the item is pointed at the existing target IFlow and that
                // IFlow's id is recorded as the state before import. These changes are made in
                // memory; this method makes no DAO call.
                targetTransportItem.setTrackedObject(targetTrackedObject);
                targetTransportItem.setTrackedObjectId(targetTrackedObject.getId());
                targetTransportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
                targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(targetTrackedObject.getId());

                objectTransportContext.setTransportItemId(targetTransportItem.getId());
                objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);

                return true;
            }
        } else {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext
                .setErrorMessage(
                    "Target IFlow is not found. It's required for transports created with importing only IFlow configuration option"
                );
            return false;
        }
    }

    /**
     * Validates copying a Discover package. The source package must not be older than the Discover
     * package, and its documents and runtime artifacts must match Discover by name and version
     * after name normalization. Returns false with a SKIPPED status and a detailed message on the
     * first mismatch found.
     */
    public boolean validateIfItIsPossibleToCopyPackage(
        ObjectTransportContext objectTransportContext,
        IntegrationPackage targetDiscoverIntegrationPackage,
        Agent sourceAgent,
        Agent targetAgent,
        TrackedObject sourcePackage,
        boolean batchMode
    ) {
        String packageTechnicalName = targetDiscoverIntegrationPackage.getTechnicalName();

        // The source package must not be behind the Discover package version.
        if (versionNumberComparator.compare(sourcePackage.getVersion(), targetDiscoverIntegrationPackage.getVersion()) < 0) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                CpiTransportConfigurationUtils.sourceBehindDiscoverContentMessage(
                    String.format(
                        "Package %s cannot be transported because the source has a pending update available ",
                        packageTechnicalName),
                    sourcePackage.getVersion(),
                    targetDiscoverIntegrationPackage.getVersion()
                )
            );
            return false;
        }

        // One request context for the target agent serves both Discover calls below.
        RequestContext targetAgentRequestContext = requestContextCreationService.createRequestContext(targetAgent);

        // Comparing names and versions of documents from Discover with found in tool.
        // Source names are matched to Discover names by their longest base prefix on a "." boundary
        // for comparison without changing either side's data.
        Map<String, String> targetPackageDocumentVersionsByName = discoverContentApiClient.getDocumentsByPackage(
                targetAgentRequestContext,
                packageTechnicalName,
                Set.of(
                    TrackedObjectType.URL_DOCUMENT.name(),
                    TrackedObjectType.FILE_DOCUMENT.name()
                )
            ).stream()
            .collect(
                Collectors.toMap(
                    CpiIntegrationDocument::getTechnicalName,
                    CpiIntegrationDocument::getVersion,
                    (existingValue, replacementValue) -> existingValue
                )
            );
        // Source documents are the document children of the source package. In both document maps,
        // the merge function keeps the first version seen for a duplicate name; without it,
        // Collectors.toMap would throw IllegalStateException.
        Map<String, String> sourcePackageDocumentVersionsByName = trackedObjectDao.getChildObjectsByIdsAndObjectTypes(
                Collections.singletonList(sourcePackage.getId()),
                ImmutableList.of(TrackedObjectType.FILE_DOCUMENT, TrackedObjectType.URL_DOCUMENT),
                batchMode
            ).stream()
            .collect(
                Collectors.toMap(
                    TrackedObject::getName,
                    TrackedObject::getVersion,
                    (existingValue, replacementValue) -> existingValue
                )
            );

        // Only the source keys are rewritten. Map equality then requires the same names and, for
        // each name, the same version string.
        Map<String, String> normalizedSourceDocumentVersionsByName = normalizeSourceNamesToDiscoverBase(sourcePackageDocumentVersionsByName, targetPackageDocumentVersionsByName.keySet());
        if (!targetPackageDocumentVersionsByName.equals(normalizedSourceDocumentVersionsByName)) {
            // Left is the normalized source and right is Discover. The same difference feeds the
            // log line and the user message.
            MapDifference<String, String> difference = Maps.difference(normalizedSourceDocumentVersionsByName, targetPackageDocumentVersionsByName);
            log.warn(
                "Package {}: documents differ between source and target. Only in source: {}. Only in target: {}. Different versions (source, target): {}.",
                packageTechnicalName,
                difference.entriesOnlyOnLeft(),
                difference.entriesOnlyOnRight(),
                difference.entriesDiffering()
            );
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(buildPackageContentMismatchMessage(packageTechnicalName, "documents", difference));
            return false;
        }

        // Comparing names and versions of CPI Artifacts from Discover with found in tool.
        // Source names are matched to target names the same way as for documents above.
        Map<String, String> targetPackageCpiArtifactVersionsByName = discoverContentApiClient.getArtifactsByPackage(
                targetAgentRequestContext,
                packageTechnicalName,
                targetDiscoverIntegrationPackage.getDisplayedName(),
                targetDiscoverIntegrationPackage.getExternalId(),
                CPI_RUNTIME_ARTIFACT_TYPES
            ).stream()
            .collect(Collectors.toMap(
                    CpiArtifact::getTechnicalName,
                    CpiArtifact::getVersion,
                    (existingValue, replacementValue) -> existingValue
                )
            );
        // Selects the latest non-deleted runtime artifacts of the source agent whose package name
        // equals the source package's name, scoped to the target agent's organization.
        TrackedObjectSearchCriteria criteria = TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
            .agentId(sourceAgent.getId())
            .swcNames(List.of(sourcePackage.getName()))
            .isDeleted(false)
            .isLastObjects(true)
            .objectTypes(TrackedObjectType.getCpiRuntimeArtifactTypes().stream().toList())
            .build();
        // Duplicate artifact names keep the first version seen, as in the document maps.
        Map<String, String> sourcePackageCpiArtifactVersionsByName = trackedObjectSearchService.searchByCriteria(criteria, false, batchMode).stream()
            .collect(
                Collectors.toMap(
                    TrackedObject::getName,
                    TrackedObject::getVersion,
                    (existingValue, replacementValue) -> existingValue
                )
            );

        // Artifacts are compared exactly like documents. This check runs only after the documents
        // have matched.
        Map<String, String> normalizedSourceCpiArtifactVersionsByName = normalizeSourceNamesToDiscoverBase(sourcePackageCpiArtifactVersionsByName, targetPackageCpiArtifactVersionsByName.keySet());
        if (!targetPackageCpiArtifactVersionsByName.equals(normalizedSourceCpiArtifactVersionsByName)) {
            MapDifference<String, String> difference = Maps.difference(normalizedSourceCpiArtifactVersionsByName, targetPackageCpiArtifactVersionsByName);
            log.warn(
                "Package {}: CPI artifacts differ between source and target. Only in source: {}. Only in target: {}. Different versions (source, target): {}.",
                packageTechnicalName,
                difference.entriesOnlyOnLeft(),
                difference.entriesOnlyOnRight(),
                difference.entriesDiffering()
            );
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(buildPackageContentMismatchMessage(packageTechnicalName, "CPI artifacts", difference));
            return false;
        }
        // Reached only when both the document maps and the artifact maps are equal.
        return true;
    }

    /**
     * Normalizes the keys of source object names to Discover (target) base names to compare by name.
     *
     * <p>Each source name is matched to the longest target base name that it starts with on a "." boundary.
     * Source names without a matching base name are kept as they are.
     */
    private Map<String, String> normalizeSourceNamesToDiscoverBase(Map<String, String> sourceVersionsByName, Set<String> discoverBaseNames) {
        // Example: source names a.b and a.b.c with Discover base a.b. The entry a.b maps to
        // itself. The entry a.b.c also finds base a.b, but that base is already a source name, so
        // a.b.c keeps its own key and later shows up as present only in source. For two non-exact
        // collisions such as x.1 and x.2 onto base x, the entry set order of the source map
        // decides which one takes x.
        Map<String, String> normalized = new HashMap<>();
        for (Map.Entry<String, String> sourceEntry : sourceVersionsByName.entrySet()) {
            String sourceName = sourceEntry.getKey();
            // pick the longest target base name that the source name starts with on a dot-separated boundary
            String baseName = discoverBaseNames.stream()
                .filter(base -> startsWithDiscoverBase(sourceName, base))
                .max(Comparator.comparingInt(String::length))
                .orElse(sourceName);
            // If two source names collide onto the same base name, the later one (or the one that is not an exact
            // match when the base name itself is a source name) keeps its own source name, so the comparison that
            // follows reports it as a mismatch.
            boolean baseTaken = normalized.containsKey(baseName)
                || (!baseName.equals(sourceName) && sourceVersionsByName.containsKey(baseName));
            // Values are never changed; only the key can differ from the source name.
            normalized.put(baseTaken ? sourceName : baseName, sourceEntry.getValue());
        }
        return normalized;
    }

    /**
     * True when {@code sourceName} starts with {@code baseName} on a dot-separated boundary, i.e. the source name equals
     * the Discover base name or only adds whole additional name parts after a ".".
     */
    private boolean startsWithDiscoverBase(String sourceName, String baseName) {
        // Example with base Flow: Flow.v2 matches because a dot follows the base, while Flowx
        // fails because x follows it.
        if (!sourceName.startsWith(baseName)) {
            return false;
        }
        if (sourceName.length() == baseName.length()) {
            return true; // exact match
        }
        // require a "." right after the base, so the base name is never split in the middle of a segment
        return sourceName.charAt(baseName.length()) == '.';
    }

    /**
     * Builds the error message when source package content (documents or CPI artifacts) doesn't match Discover,
     * with details on what is missing, extra or which versions differ.
     */
    private String buildPackageContentMismatchMessage(String packageTechnicalName, String contentLabel, MapDifference<String, String> difference) {
        // Example output: "Package P cannot be copied from Discover because its documents do not
        // match the source. Present only in source: [A]. Different versions: B (source 1.0.1,
        // Discover 1.0.2)." Only the non-empty parts of the difference are appended.
        StringBuilder message = new StringBuilder(
            String.format(
                "Package %s cannot be copied from Discover because its %s do not match the source.",
                packageTechnicalName, contentLabel
            )
        );
        if (!difference.entriesOnlyOnLeft().isEmpty()) {
            message.append(String.format(" Present only in source: %s.", difference.entriesOnlyOnLeft().keySet()));
        }
        if (!difference.entriesOnlyOnRight().isEmpty()) {
            message.append(String.format(" Present only in Discover: %s.", difference.entriesOnlyOnRight().keySet()));
        }
        if (!difference.entriesDiffering().isEmpty()) {
            String versionDifferences = difference.entriesDiffering().entrySet()
                .stream()
                .map(entry -> String.format(
                        "%s (source %s, Discover %s)",
                        entry.getKey(),
                        entry.getValue().leftValue(),
                        entry.getValue().rightValue()
                    )
                )
                .collect(Collectors.joining(", "));
            message.append(String.format(" Different versions: %s.", versionDifferences));
        }
        return message.toString();
    }

    /**
     * Compares the configuration id captured before synchronization with the id of the
     * configuration object found now. A different id means the configuration changed meanwhile, so
     * the transport is skipped and the message points the user to a compare.
     */
    private boolean validateIfIFlowConfigurationWasNotUpdatedDuringInitialSynchronization(
        TrackedObject sourceTrackedObject,
        ObjectTransportContext objectTransportContext,
        String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization
    ) {
        // The captured id is the receiver of equals, so the check requires it to be non-null; both
        // callers ensure that before calling.
        TrackedObject trackedObjectIFlowConfiguration = trackedObjectSearchService.getIFlowConfigurationTrackedObject(sourceTrackedObject, false);

        if (!iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization.equals(trackedObjectIFlowConfiguration.getId())) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext
                .setErrorMessage(
                    "IFlow configuration tracked object related to this IFlow was updated during the initial synchronization. Click 'Compare' button to check if it has the expected state"
                );
            return false;
        }

        return true;
    }

    /**
     * Fails when the item of the previous stage did not reach a successful, already-existing or
     * source status.
     */
    private boolean checkIfStatusOfPreviousTransportItemAllowsImport(ObjectTransportContext objectTransportContext,
                                                                     Transport transport,
                                                                     TransportItem targetTransportItem,
                                                                     Map<String, TransportItem> transportItemsMap) {
        if (transport.getLandscape().isBinary()) {
            // no enforcement between individual TS in Binary landscape
            return true;
        }

        // Requires the map to contain the previous item's id; the status and landscape item of the
        // entry found are read without a null check.
        TransportItem previousTransportItem = transportItemsMap.get(targetTransportItem.getPrevTransportItemId());

        List<TransportItemStatus> allowedStatuses = List.of(
            TransportItemStatus.IMPORTED_SUCCESSFULLY,
            TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
            TransportItemStatus.SOURCE
        );
        // Example: a previous item that is still NOT_IMPORTED_YET is not in the allowed list, so
        // the message names the previous system and import is stopped.
        if (!allowedStatuses.contains(previousTransportItem.getStatus())) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                String.format(
                    "This Tracked Object was not successfully imported to %s. So it is impossible to import it to the next system",
                    previousTransportItem.getLandscapeItem().getSystemDescription()
                )
            );
            return false;
        }

        return true;
    }

    private boolean checkIfPrevAndTargetPackagesAreFound(ObjectTransportContext objectTransportContext,
                                                         TrackedObjectType objectType,
                                                         Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage
    ) {
        // A null pair passes. For package-bound objects, a missing source package is reported
        // before a missing target package, so only one message is set.
        if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(objectType)
            && prevPackageAndTargetPackage != null && prevPackageAndTargetPackage.getLeft() == null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("Unexpected error: related package from current source system wasn't found!");
            return false;
        } else if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(objectType)
            && prevPackageAndTargetPackage != null && prevPackageAndTargetPackage.getRight() == null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("Unexpected error: related package from target system wasn't found!");
            return false;
        }

        return true;
    }

    /**
     * Looks up the credential record by the source object's id. Returns false only when none
     * exists, after the inherited handler has recorded the absence on the item and the context.
     */
    private boolean validateSecurityContentGarravanCredentials(
        ObjectTransportContext objectTransportContext,
        TransportItem targetTransportItem,
        TrackedObjectType objectType) {
        TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();

        SecurityContentCredential sourceSecurityContentCredential = securityContentCredentialDao.selectByTrackedObjectId(sourceTrackedObject.getId());
        if (sourceSecurityContentCredential == null) {
            log.debug("sourceTrackedObject {} doesnt have sourceSecurityContentCredential in the tool", sourceTrackedObject.getName());
            handleSecurityContentCredentialAbsence(
                targetTransportItem,
                objectTransportContext,
                objectType,
                sourceTrackedObject.getName()
            );
            return false;
        }
        return true;
    }

    private TrackedObject findTargetTrackedObject(Agent targetAgent,
                                                  String targetObjectName,
                                                  TrackedObjectType objectType,
                                                  Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage
    ) {
        // A null pair or a null right side leads to a search without a package filter.
        String targetPackageTechnicalName = Optional.ofNullable(prevPackageAndTargetPackage)
            .map(Pair::getRight)
            .map(IntegrationPackage::getTechnicalName)
            .orElse(null);

        return searchLatestNotDeletedReleasedVersionOfTargetTrackedObject(
            targetAgent,
            targetObjectName,
            objectType,
            targetPackageTechnicalName
        ).stream().findFirst().orElse(null);
    }

    /**
     * Only fails when no target object exists and the transport imports just the IFlow
     * configuration; any other case passes.
     */
    private boolean checkIfTargetObjectExistsWhenItIsRequired(
        ObjectTransportContext objectTransportContext,
        TrackedObject targetTrackedObject,
        Transport transport) {
        if (targetTrackedObject == null && transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext
                .setErrorMessage(
                    "Target tracked object is not found. It's required for transports created with importing only IFlow configuration option"
                );
            return false;
        }
        return true;
    }

    /**
     * When the target exists with an equal version, or the transport imports only the IFlow
     * configuration, the item is marked as already existing, stored with the target id as the
     * state before import, and the context status is set. The return value is then true only for
     * CPI_IFLOW; for example, an equal VALUE_MAPPING returns false. Without a target object, with
     * a null comparison, or with different versions in a full transport, the method returns true.
     */
    private boolean checkIfImportAllowedWhenObjectAlreadyExists(
        ObjectTransportContext objectTransportContext,
        TrackedObjectType objectType,
        Transport transport,
        TransportItem targetTransportItem,
        TrackedObject targetTrackedObject,
        Integer targetVersionComparisonResult
    ) {
        if (targetTrackedObject != null && targetVersionComparisonResult != null) {
            boolean objectVersionsAreEqual = targetVersionComparisonResult == 0;
            if (objectVersionsAreEqual || transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {
                targetTransportItem.setTrackedObject(targetTrackedObject);
                targetTransportItem.setTrackedObjectId(targetTrackedObject.getId());
                targetTransportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
                targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(targetTrackedObject.getId());
                // Serializing before the update stores the state-before-import id together with
                // the new status.
                targetTransportItem.serializeAdditionalData();
                transportDao.updateTransportItem(targetTransportItem);

                objectTransportContext.setTransportItemId(targetTransportItem.getId());
                objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
                return objectType == TrackedObjectType.CPI_IFLOW;
            }
        }
        return true;
    }

    /**
     * Returns every released, current, non-deleted object of one type and one name on the target
     * agent. The search is limited to one package only when a package name is given, so the caller
     * decides how to handle several results.
     */
    private List<TrackedObject> searchLatestNotDeletedReleasedVersionOfTargetTrackedObject(Agent targetAgent, String targetObjectName,
                                                                                           TrackedObjectType objectType, String targetPackageName
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
            .isReleasedVersions(true)
            .useAliveActualVersion()
            .agentId(targetAgent.getId())
            .objectTypes(List.of(objectType))
            .objectNames(List.of(targetObjectName))
            .swcNames(targetPackageName != null ? List.of(targetPackageName) : null)
            .build();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
    }

}
