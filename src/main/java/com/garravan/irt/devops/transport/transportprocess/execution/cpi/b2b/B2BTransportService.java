/*
 * Runs the B2B part of a transport: it picks the TPM objects from a transport process, checks the
 * B2B licence, and then sends the transported agreements to the target system as one archive. Each
 * TPM object is first validated against the target. Unless something forces every object to be
 * skipped, the archive is either read from the blob store or built fresh, then uploaded, imported
 * as a task on the target and polled until that task ends or times out. Agreements may then be
 * activated or updated automatically. Finally each object is looked up on the target, and its
 * target transport item is either marked for synchronization or given an error. The
 * TransportProcess passed in is the shared state: it carries the progress log, the warning message
 * and the per-object contexts, and syncResult is called after each visible change.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.CrossActionsClient;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementMetadata;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.crossactions.ImportRequest;
import com.garravan.integration.tpm.entity.crossactions.ImportTaskResult;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.changetracking.synchronization.retriever.CloudTpmRetrieverFacade;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.AgreementTaskServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.common.util.retry.RetryResult;
import com.garravan.irt.common.util.retry.RetryUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.b2b.ArchivingOverride;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.b2b.TpmImportTaskParameters;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.B2BArchivingMismatchValidator;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.B2BImportExecutionValidator;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.util.TpmUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_AGREEMENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getTpmObjectTypesWithoutIntegrationAdvisoryObjectTypes;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM;
import static com.garravan.irt.util.TpmUtils.extractTransactionIdFromSource;

/**
 * Every collaborator is constructor-injected into a final field, so the service keeps no
 * per-transport state of its own; everything for one run lives in the TransportProcess that is
 * passed in.
 */
@Slf4j
@Service
public class B2BTransportService {

    private final TransportDao transportDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final CrossActionsClient crossActionsClient;
    private final CloudTpmRetrieverFacade cloudTpmRetrieverFacade;
    private final AgreementsArchiveBuilder agreementsArchiveBuilder;
    private final B2BImportExecutionValidator b2bImportExecutionValidator;
    private final B2BArchivingMismatchValidator b2bArchivingMismatchValidator;
    private final AgreementTaskServiceFacade agreementTaskServiceFacade;
    private final TargetTransportItemHandler targetTransportItemHandler;
    private final LicenseService licenseService;
    /**
     * Import timeout in minutes, read from the irt.devops.b2b-import-archive-timeout property with
     * a default of 5. Polling multiplies it by 60 into seconds, so the default becomes 300
     * seconds.
     */
    private final int b2bImportArchiveTimeout;

    public B2BTransportService(
        TransportDao transportDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectSearchService trackedObjectSearchService,
        RequestContextCreationService requestContextCreationService,
        CrossActionsClient crossActionsClient,
        CloudTpmRetrieverFacade cloudTpmRetrieverFacade,
        AgreementsArchiveBuilder agreementsArchiveBuilder,
        B2BImportExecutionValidator b2bImportExecutionValidator,
        B2BArchivingMismatchValidator b2bArchivingMismatchValidator,
        AgreementTaskServiceFacade agreementTaskServiceFacade,
        TargetTransportItemHandler targetTransportItemHandler,
        LicenseService licenseService,
        @Value("${irt.devops.b2b-import-archive-timeout:5}") int b2bImportArchiveTimeout
    ) {
        this.transportDao = transportDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.requestContextCreationService = requestContextCreationService;
        this.crossActionsClient = crossActionsClient;
        this.cloudTpmRetrieverFacade = cloudTpmRetrieverFacade;
        this.agreementsArchiveBuilder = agreementsArchiveBuilder;
        this.b2bImportExecutionValidator = b2bImportExecutionValidator;
        this.b2bArchivingMismatchValidator = b2bArchivingMismatchValidator;
        this.agreementTaskServiceFacade = agreementTaskServiceFacade;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.licenseService = licenseService;
        this.b2bImportArchiveTimeout = b2bImportArchiveTimeout;
    }

    /**
     * Entry point for a transport process; it returns without doing anything when the process
     * holds no TPM result items.
     */
    @Transactional
    public void transport(TransportProcess transportProcess) {
        // Keeps only the result items whose source object type is one of the TPM types without the
        // integration advisory types; all other result items are left to other handlers.
        List<ObjectTransportContext> tpmObjects = transportProcess.getResultItems().stream()
            .filter(objectTransportContext -> getTpmObjectTypesWithoutIntegrationAdvisoryObjectTypes().contains(objectTransportContext.getSourceTrackedObject().getObjectType()))
            .toList();
        // Returning here means the B2B licence is not checked at all for transports that carry no
        // TPM objects.
        if (tpmObjects.isEmpty()) {
            return;
        }

        // The licence check uses the organization that owns the transport and runs before any
        // target system is contacted.
        licenseService.validateB2BLicenseEndDate(transportProcess.getStartTransportProcessRequest().getTransport().getOrganizationId());
        transportAfterLicenceCheck(transportProcess, tpmObjects);
    }

    /**
     * The B2B part of the transport after its licence check, for its TPM objects: the archive of
     * the agreements imported into the target system, then each object looked up there.
     */
    @Transactional
    public void transportAfterLicenceCheck(TransportProcess transportProcess, List<ObjectTransportContext> tpmObjects) {
        // Only CLOUD_AGREEMENT objects make up the archive; the other TPM types are transported as
        // part of it and are only looked up on the target afterwards.
        List<TrackedObject> agreements = tpmObjects.stream()
            .map(ObjectTransportContext::getSourceTrackedObject)
            .filter(trackedObject -> trackedObject.getObjectType().equals(TrackedObjectType.CLOUD_AGREEMENT))
            .toList();

        // Returning here leaves the statuses of all TPM objects unchanged in this method.
        if (agreements.isEmpty()) {
            // not possible to build archive and import
            return;
        }

        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        // One request context for the target agent is used for the upload, the import execution
        // and the status polling.
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

        // Indexes all transport items by id. Both the target item (found through the context's
        // transportItemId) and its source item (found through getSourceTransportItemId) must be in
        // this map; otherwise get returns null and the next dereference throws.
        Map<String, TransportItem> transportItemsMap = Utils.buildIdToObjectMap(transport.getTransportItems(), AbstractEntity::getId);
        List<String> targetAgreementIds = new ArrayList<>();
        // Becomes true as soon as any single TPM object fails validation, and is never reset.
        boolean hasTpmObjectWithFailedValidation = false;

        for (ObjectTransportContext tpmObject : tpmObjects) {
            TransportItem targetTransportItem = transportItemsMap.get(tpmObject.getTransportItemId());
            TransportItem sourceTransportItem = transportItemsMap.get(targetTransportItem.getSourceTransportItemId());
            TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
            // Finds the latest not-deleted object on the target agent with the same name and type
            // as the source object, or null when the target has none yet.
            TrackedObject targetTrackedObject = trackedObjectSearchService
                .getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                    sourceTrackedObject.getName(),
                    sourceTrackedObject.getObjectType(),
                    targetAgent.getId(),
                    targetAgent.getOrganizationId()
                );
            // Target agreement ids are collected before the "already processed" check. Agreements
            // that already exist on the target therefore still count in the archiving-settings
            // validation below.
            if (sourceTrackedObject.getObjectType() == CLOUD_AGREEMENT && targetTrackedObject != null) {
                targetAgreementIds.add(targetTrackedObject.getId());
            }

            // Objects whose import was already processed, or that already exist on the target,
            // skip validation and cannot set the failure flag.
            if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(tpmObject, targetTransportItem)) {
                continue;
            }

            boolean possibleToPerformImport = b2bImportExecutionValidator.validateIfItIsPossibleToPerformImport(
                tpmObject,
                sourceTransportItem,
                targetTransportItem,
                sourceTrackedObject,
                targetTrackedObject,
                transport,
                transportProcess.getStartTransportProcessRequest().isSuppressValidationWhenPossible()
            );
            // The compound OR keeps any earlier failure. For three objects validating true, false,
            // true the flag ends as true.
            hasTpmObjectWithFailedValidation |= !possibleToPerformImport;
        }

        // We don't need to perform B2B import if any b2b object of transport is not possible to import on target system
        if (hasTpmObjectWithFailedValidation) {
            // Every TPM object is skipped, including those that passed, because they all travel in
            // one archive; the result is synced once after the loop.
            for (ObjectTransportContext objectTransportContext : tpmObjects) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                appendWarningMessageIfExist(transportProcess, objectTransportContext);
            }
            transportProcess.syncResult();
            return;
        }

        // Read before the archiving validator runs, so only errors that other objects already had
        // are taken into account.
        boolean otherObjectsHaveErrors = transportProcess.hasResultItemsWithErrors();

        // This validation runs even when the locked-version branch below ends up skipping the
        // import; its result is only acted on after that branch.
        boolean archivingSettingsValid = b2bArchivingMismatchValidator.validateArchivingSettings(
            transportProcess,
            transport,
            targetAgreementIds,
            tpmObjects
        );

        // For composite landscapes with the locked-version workflow, an error in any other object
        // blocks the B2B import. The info message tells the user to fix or suppress the errors and
        // start again.
        if (transport.getLandscape().isCompositeWithLockedVersionWorkflow() && otherObjectsHaveErrors){
            String infoMessage = "Import of B2B objects is not executed because other objects of this transport have errors or validation exceptions. " +
                "Resolve the errors (or suppress the exceptions that can be suppressed) and start the import once again - B2B objects will be imported then.";
            transportProcess.logProgress(infoMessage);

            for (ObjectTransportContext objectTransportContext : tpmObjects) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.appendToInfoMessage(infoMessage);
                appendWarningMessageIfExist(transportProcess, objectTransportContext);
            }
            transportProcess.syncResult();
            return;
        }

        // Invalid archiving settings stop the import here, and this method changes no statuses in
        // that case.
        if (!archivingSettingsValid) {
            return;
        }


        // Any failure while building, uploading, executing or waiting throws ApplicationException
        // out of importArchive. That exception is not caught here, so the lookup loop below is not
        // reached.
        ImportTaskResult importTaskResult = importArchive(targetRequestContext, transportProcess, agreements, tpmObjects);

        // Runs before the lookups, so the lookups see the agreements in their state after
        // activation or update.
        activateOrUpdateAgreementsIfAutoActivationIsEnabled(transportProcess, importTaskResult, agreements, targetAgent);

        // Caches the type-wide fetch used by the default branch, so each object type is read from
        // the target at most once per call. Five objects of one such type cause one
        // retrieveTpmObjectsPerType call.
        Map<TrackedObjectType, List<TpmObjectMetadata>> targetObjectsCache = new HashMap<>();

        // Second pass: each TPM object is looked up on the target. Exceptions are handled per
        // object, so one failing lookup does not stop the others.
        for (ObjectTransportContext objectTransportContext : tpmObjects) {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            TransportItem targetTransportItem = transportItemsMap.get(objectTransportContext.getTransportItemId());
            try {
                // Per-agreement log entries are checked only when the overall task status is
                // FAILED. They are keyed by external version id, and an agreement with no entry or
                // a non-FAILED entry is still looked up below.
                if (sourceTrackedObject.getObjectType() == CLOUD_AGREEMENT && "FAILED".equals(importTaskResult.getOverallTaskStatus())) {
                    ImportTaskResult.LogEntry logEntry = importTaskResult.getLogEntries().get(sourceTrackedObject.getExternalVersionId());
                    if (logEntry != null && "FAILED".equals(logEntry.getLogStatus())) {
                        transportProcess.logProgress(String.format("Import of '%s' agreement failed", sourceTrackedObject.getDisplayedName()));
                        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                        objectTransportContext.setErrorMessage(logEntry.getLogMessage());
                        targetTransportItem.setErrorMessage(logEntry.getLogMessage());
                        transportDao.updateTransportItem(targetTransportItem);
                        // The finally block below still runs on this continue, so warnings are
                        // logged and the result is synced for skipped agreements too.
                        continue;
                    }
                }

                // Stays null when the object is not found; each branch below retrieves it in its
                // own way for that type.
                AdministrativeData administrativeData = null;
                switch (sourceTrackedObject.getObjectType()) {
                    case CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER, CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY -> {
                        // These partner and profile types are read as an aggregated object, and
                        // its latest administrative data is used.
                        AggregatedTpmObject aggregatedTpmObject = cloudTpmRetrieverFacade.retrieveAggregatedTpmObject(sourceTrackedObject, targetAgent);
                        if (aggregatedTpmObject != null) {
                            administrativeData = aggregatedTpmObject.resolveLatestAdministrativeData();
                        }
                    }

                    case CLOUD_AGREEMENT_TEMPLATE -> {
                        // Agreement templates are matched on the target by the source object's
                        // external version id.
                        AgreementTemplateMetadata agreementTemplateMetadata = cloudTpmRetrieverFacade.retrieveAgreementTemplateByExternalVersionId(sourceTrackedObject, targetAgent);
                        if (agreementTemplateMetadata != null) {
                            administrativeData = agreementTemplateMetadata.resolveLatestAdministrativeData();
                        }
                    }

                    case CLOUD_AGREEMENT -> {
                        // Agreements are matched by external version id, and their administrative
                        // data is taken as it is.
                        AgreementMetadata agreementMetadata = cloudTpmRetrieverFacade.retrieveAgreementByExternalVersionId(sourceTrackedObject, targetAgent);
                        if (agreementMetadata != null) {
                            administrativeData = agreementMetadata.getAdministrativeData();
                        }
                    }

                    case CLOUD_B2B_SCENARIO -> {
                        // Loads the scenarios of the agreement version recorded in the source
                        // object's additional data. A scenario matches when the external version
                        // id built from its agreement version id and object id equals the source's
                        // external version id.
                        List<B2BScenarioMetadata> b2BScenarioMetadataList = cloudTpmRetrieverFacade.retrieveB2BScenariosForAgreementVersion(
                            sourceTrackedObject.getDeserializedAdditionalData().getCloudAgreementId(),
                            sourceTrackedObject.getDeserializedAdditionalData().getCloudAgreementVersionId(),
                            targetAgent
                        );
                        TpmObjectMetadata tpmObjectMetadata = b2BScenarioMetadataList.stream()
                            .filter(b2bScenario -> TpmUtils.buildB2BScenarioExternalVersionId(
                                    b2bScenario.getAgreementVersionId(),
                                    b2bScenario.getObjectId()
                                ).equals(sourceTrackedObject.getExternalVersionId())
                            ).findFirst()
                            .orElse(null);
                        if (tpmObjectMetadata != null) {
                            administrativeData = tpmObjectMetadata.getAdministrativeData();
                        }
                    }

                    default -> {
                        // Collects the names of all result items of this type and passes them as a
                        // filter to the type-wide fetch; the set only affects the first fetch of a
                        // type because later ones come from the cache.
                        Set<String> filteredTrackedObjectNames = buildFilteredTrackedObjectNames(transportProcess, sourceTrackedObject.getObjectType());
                        List<TpmObjectMetadata> tpmObjectMetadataList = targetObjectsCache.computeIfAbsent(
                            sourceTrackedObject.getObjectType(),
                            trackedObjectType -> cloudTpmRetrieverFacade.retrieveTpmObjectsPerType(trackedObjectType, filteredTrackedObjectNames, targetAgent)
                        );
                        // A fetched object matches when its object id equals the source object's
                        // name; the first match wins.
                        TpmObjectMetadata tpmObjectMetadata = tpmObjectMetadataList.stream()
                            .filter(tpmObject -> tpmObject.getObjectId().equals(sourceTrackedObject.getName()))
                            .findFirst()
                            .orElse(null);
                        if (tpmObjectMetadata != null) {
                            administrativeData = tpmObjectMetadata.getAdministrativeData();
                        }
                    }
                }

                // The error text has the form "<displayed name> (<type>) is not found on <system
                // id>"; it is stored both on the context and on the persisted target transport
                // item.
                if (administrativeData == null) {
                    String errorMessage = String.format("%s (%s) is not found on %s",
                        sourceTrackedObject.getDisplayedName(),
                        sourceTrackedObject.getObjectType(),
                        targetAgent.getSystemId()
                    );
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(errorMessage);
                    targetTransportItem.setErrorMessage(errorMessage);
                    transportDao.updateTransportItem(targetTransportItem);
                } else {
                    transportProcess.logProgress(String.format("%s (%s) is successfully found on target system",
                        sourceTrackedObject.getDisplayedName(),
                        sourceTrackedObject.getObjectType()
                    ));

                    // The tracked object id is cleared and the status set to
                    // SYNCHRONIZATION_REQUIRED, with the target's modification date recorded, so
                    // the item can be linked to the target object by a later synchronization.
                    targetTransportItem.setTrackedObjectId(null);
                    targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
                    targetTransportItem.setObjectModificationDate(administrativeData.getModifiedAt());
                    targetTransportItem.setObjectName(sourceTrackedObject.getName());
                    targetTransportItem.getDeserializedAdditionalData().setObjectDisplayedName(sourceTrackedObject.getDisplayedName());
                    // Writes the changed deserialized additional data back before the item is
                    // saved, so the displayed name is stored with it.
                    targetTransportItem.serializeAdditionalData();
                    transportDao.updateTransportItem(targetTransportItem);

                    // Points the context at the target item and marks the object as created on the
                    // target, which is the success status for this flow.
                    objectTransportContext.setTransportItemId(targetTransportItem.getId());
                    objectTransportContext.setTransportedObject(new TransportedCpiObject(sourceTrackedObject.getName(), sourceTrackedObject.getObjectType()));
                    objectTransportContext.setStatus(OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
                }
            } catch (Exception ex) {
                // Hands the exception and the context to a new handler instead of rethrowing, so
                // the loop moves on to the next object.
                DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
                defaultExceptionHandler.handleException(ex, objectTransportContext);
            } finally {
                // Runs after success, failure and continue alike, so the result is synced once per
                // object.
                appendWarningMessageIfExist(transportProcess, objectTransportContext);
                transportProcess.syncResult();
            }
        }
    }

    /**
     * Runs only when the landscape enables auto-activation and an import result exists. Only
     * agreements whose log entry is COMPLETED are processed.
     */
    private void activateOrUpdateAgreementsIfAutoActivationIsEnabled(TransportProcess transportProcess, ImportTaskResult importTaskResult, List<TrackedObject> agreements, Agent targetAgent) {
        boolean autoActivateB2bAgreements = transportProcess
            .getStartTransportProcessRequest()
            .getTransport()
            .getLandscape()
            .getDeserializedAdditionalData()
            .isAutoActivateB2bAgreements();

        if (autoActivateB2bAgreements && importTaskResult != null) {
            for (TrackedObject agreement : agreements) {
                ImportTaskResult.LogEntry agreementLogEntry = importTaskResult.getLogEntries().get(agreement.getExternalVersionId());
                if (agreementLogEntry != null && "COMPLETED".equals(agreementLogEntry.getLogStatus())) {
                    autoActivateOrUpdateAgreement(transportProcess, importTaskResult, agreement, targetAgent);
                }
            }
        }
    }

    /**
     * Reads the agreement from the target and acts on its life-cycle status. NONE (also used when
     * there is no life-cycle metadata) activates it, EDITED updates it with its B2B scenarios,
     * UPDATED only logs that it is active, and any other value is logged. All exceptions are
     * caught and logged, so one agreement cannot fail the transport.
     */
    private void autoActivateOrUpdateAgreement(TransportProcess transportProcess, ImportTaskResult importTaskResult, TrackedObject sourceTrackedObject, Agent targetAgent) {
        ImportTaskResult.LogEntry agreementLogEntry = importTaskResult.getLogEntries().get(sourceTrackedObject.getExternalVersionId());
        if (agreementLogEntry != null && "COMPLETED".equals(agreementLogEntry.getLogStatus())) {
            try {
                AgreementMetadata tpmObjectMetadata = cloudTpmRetrieverFacade.retrieveAgreement(sourceTrackedObject, targetAgent);

                // Without life cycle metadata the agreement is treated as "NONE"
                String agreementUpdatedStatus = tpmObjectMetadata.getAgreementLifeCycleMetadata() != null
                    ? tpmObjectMetadata.getAgreementLifeCycleMetadata().getUpdatedStatus()
                    : "NONE";

                switch (agreementUpdatedStatus) {
                    case "NONE" -> autoActivateAgreement(transportProcess, sourceTrackedObject, targetAgent);
                    case "EDITED" -> {
                        List<B2BScenarioMetadata> b2BScenarioMetadata =
                            cloudTpmRetrieverFacade.retrieveB2BScenariosForAgreement(tpmObjectMetadata, targetAgent);

                        autoUpdateAgreement(transportProcess, b2BScenarioMetadata, sourceTrackedObject, targetAgent);
                    }
                    case "UPDATED" -> transportProcess.logProgress(String.format("Agreement '%s' is already activated", tpmObjectMetadata.getDisplayedName()));
                    default -> transportProcess.logProgress("Unexpected status: " + agreementUpdatedStatus);
                }
            } catch (IllegalArgumentException ex) {
                transportProcess.logProgress(String.format("Skipping agreement '%s': %s", sourceTrackedObject.getDisplayedName(), ErrorMessageCollector.collectAndConsolidateErrorMessages(ex)));
                log.warn("Unsupported tracked object type for {}", sourceTrackedObject.getDisplayedName(), ex);
            } catch (Exception ex) {
                transportProcess.logProgress(String.format("Skipping agreement '%s' due to unexpected error: %s", sourceTrackedObject.getDisplayedName(), ErrorMessageCollector.collectAndConsolidateErrorMessages(ex)));
                log.error("Unexpected error processing agreement {}", sourceTrackedObject.getDisplayedName(), ex);
            }
        }
    }

    /**
     * A failed activation only adds a progress log line; the object's transport status is not
     * changed.
     */
    private void autoActivateAgreement(TransportProcess transportProcess, TrackedObject agreement, Agent targetAgent) {
        try {
            agreementTaskServiceFacade.activateAgreement(targetAgent.getId(), agreement.getExternalVersionId(), targetAgent.getOrganizationId());

            transportProcess.logProgress(String.format("Agreement '%s' is activated.", agreement.getDisplayedName()));
        } catch (Exception ex) {
            String errorMessage = String.format("Activation failed for %s. Error: %s",
                agreement.getDisplayedName(),
                ErrorMessageCollector.collectAndConsolidateErrorMessages(ex));
            transportProcess.logProgress(String.format("Failed to activate agreement '%s' - %s", agreement.getDisplayedName(), errorMessage));
        }
    }

    /**
     * Turns each scenario's object id into a transaction id and sends the list with the agreement
     * update. A failure is only written to the progress log.
     */
    private void autoUpdateAgreement(TransportProcess transportProcess, List<B2BScenarioMetadata> b2BScenarioMetadata, TrackedObject agreement, Agent targetAgent) {
        try {
            List<String> b2bScenarioTransactionIds = b2BScenarioMetadata.stream()
                .map(current -> extractTransactionIdFromSource(current.getObjectId()))
                .toList();

            agreementTaskServiceFacade.updateAgreement(
                targetAgent.getId(),
                agreement.getExternalVersionId(),
                b2bScenarioTransactionIds,
                targetAgent.getOrganizationId()
            );
            transportProcess.logProgress(String.format("Agreement '%s' is updated.", agreement.getDisplayedName()));
        } catch (Exception ex) {
            String errorMessage = String.format("Agreement update failed for %s. Error: %s",
                agreement.getDisplayedName(),
                ErrorMessageCollector.collectAndConsolidateErrorMessages(ex));
            transportProcess.logProgress(String.format("Failed to update agreement '%s' - %s", agreement.getDisplayedName(), errorMessage));
        }
    }

    /**
     * Gets the archive bytes, uploads them, starts the import task and waits for it, in that
     * order, because each step needs the previous step's result. Each failure is logged to the
     * progress first and then rethrown as ApplicationException with the same text.
     */
    private ImportTaskResult importArchive(
        RequestContext targetRequestContext,
        TransportProcess transportProcess,
        List<TrackedObject> agreements,
        List<ObjectTransportContext> tpmObjects
    ) {
        byte[] archive;
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();

        // On locked-version composite landscapes the archive is not rebuilt; the payload stored
        // under the transport's agreementsArchiveId is used instead.
        if (transport.getLandscape().isCompositeWithLockedVersionWorkflow()) {
            transportProcess.logProgress("Fetch archive with TPM objects from the database (it was preserved when the Transport was created)");
            transportProcess.syncResult();

            String agreementsArchiveId = transport.getDeserializedAdditionalData().getAgreementsArchiveId();
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(agreementsArchiveId);
            archive = blobStoreEntry.getPayload();

            // Collects the auxiliary tracked-object ids that the contexts ask to have replaced;
            // when there are none, the stored archive is sent unchanged.
            List<String> b2bAuxiliaryTrackedObjectIdUsedForReplacement = tpmObjects.stream()
                    .map(ObjectTransportContext::getB2bAuxiliaryTrackedObjectIdUsedForReplacement)
                    .filter(Objects::nonNull)
                    .toList();

            if (!b2bAuxiliaryTrackedObjectIdUsedForReplacement.isEmpty()) {
                try {
                    archive = agreementsArchiveBuilder.replaceB2BAuxiliaryObjects(
                            transportProcess,
                            b2bAuxiliaryTrackedObjectIdUsedForReplacement,
                            archive
                    );
                } catch (MissingIntegrationAdvisoryReferenceException ex) {
                    transportProcess.logProgress(ex.getMultiLineMessage());
                    throw new ApplicationException(ex.getMessage());
                }
            }
        } else {
            try {
                archive = buildAgreementsArchive(transportProcess, agreements);
            } catch (MissingIntegrationAdvisoryReferenceException ex) {
                transportProcess.logProgress(ex.getMultiLineMessage());
                throw new ApplicationException(ex.getMessage());
            } catch (Exception ex) {
                String errorMessage = String.format("Archive build failed with %s", ExceptionUtils.getMessage(ex));
                transportProcess.logProgress(errorMessage);
                throw new ApplicationException(errorMessage);
            }
        }

        String importRequestId;
        try {
            importRequestId = uploadAgreementsArchive(targetRequestContext, transportProcess, archive);
        } catch (Exception ex) {
            String errorMessage = String.format("Archive upload failed with %s", ExceptionUtils.getMessage(ex));
            transportProcess.logProgress(errorMessage);
            throw new ApplicationException(errorMessage);
        }

        String taskId;
        try {
            taskId = executeAgreementsArchiveImport(targetRequestContext, transportProcess, importRequestId);
        } catch (Exception ex) {
            String errorMessage = String.format("Import execution failed with %s", ExceptionUtils.getMessage(ex));
            transportProcess.logProgress(errorMessage);
            throw new ApplicationException(errorMessage);
        }

        try {
            return waitForImportArchiveCompletion(targetRequestContext, transportProcess, taskId);
        } catch (Exception ex) {
            String errorMessage = String.format("Waiting of the response was not successful: %s", ExceptionUtils.getMessage(ex));
            transportProcess.logProgress(errorMessage);
            throw new ApplicationException(errorMessage);
        }
    }

    /**
     * Builds a fresh archive from the given agreements, with archiving overrides taken from the
     * landscape's additional data.
     */
    private byte[] buildAgreementsArchive(TransportProcess transportProcess, List<TrackedObject> agreements) {
        transportProcess.logProgress("Build archive with TPM objects");
        transportProcess.syncResult();
        Landscape.AdditionalData landscapeAdditionalData = transportProcess.getStartTransportProcessRequest().getTransport()
            .getLandscape().getDeserializedAdditionalData();

        return agreementsArchiveBuilder.buildAgreementsArchive(
            agreements,
            transportProcess,
            ArchivingOverride.fromLandscapeData(landscapeAdditionalData)
        );
    }

    /**
     * The id returned by the upload becomes the task input item id in
     * executeAgreementsArchiveImport.
     */
    private String uploadAgreementsArchive(RequestContext targetRequestContext, TransportProcess transportProcess, byte[] archive) {
        transportProcess.logProgress("Upload archive with TPM objects");
        transportProcess.syncResult();
        return crossActionsClient.uploadAgreementsArchive(targetRequestContext, archive);
    }

    /**
     * Executes the import of a previously uploaded agreements archive.
     * <p>
     * The task parameters are built from the landscape additional data.
     *
     * @param targetRequestContext context for the target system operations
     * @param transportProcess     process for tracking progress
     * @param importRequestId      ID of the uploaded archive
     * @return identifier of the import task
     * @see ImportRequest
     */
    private String executeAgreementsArchiveImport(RequestContext targetRequestContext, TransportProcess transportProcess, String importRequestId) {

        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();

        Landscape.AdditionalData landscapeAdditionalData = transport.getLandscape().getDeserializedAdditionalData();

        transportProcess.logProgress("Execute import request with TPM objects");
        if (landscapeAdditionalData.isCustomizeTpmImportSettings()) {
            transportProcess.logProgress("Using customized TPM import settings from the landscape configuration");
        }
        transportProcess.syncResult();

        // The technical transport id is used as the task description, and the task has exactly one
        // input item: the uploaded archive.
        ImportRequest importRequest = new ImportRequest();
        importRequest.setAction("IMPORT");
        importRequest.setDescription(transport.getTechnicalTransportId());

        ImportRequest.TaskInputItem item = new ImportRequest.TaskInputItem();
        item.setId(importRequestId);
        item.setUniqueId("");
        item.setArtifactType("RESOURCE_FILE");
        item.setDisplayName("archive.zip");
        item.setSemanticVersion("1.0");

        importRequest.setTaskInput(Collections.singletonList(item));

        importRequest.setTaskParameters(
            TpmImportTaskParameters.fromLandscapeData(landscapeAdditionalData)
        );

        return crossActionsClient.executeAgreementsArchiveImport(targetRequestContext, importRequest);
    }

    /**
     * Polls the task status and logs the per-agreement counts on every poll. The timeout is given
     * in minutes, matching the message in the default branch, and passed in seconds. Polling stops
     * once the overall status is neither IN_PROCESS nor NEW. The last result is always returned,
     * so the caller goes on to the lookups even after a failure or a timeout.
     */
    private ImportTaskResult waitForImportArchiveCompletion(RequestContext targetRequestContext, TransportProcess transportProcess, String taskId) {
        transportProcess.logProgress("Waiting for import task response");
        transportProcess.syncResult();

        RetryResult<ImportTaskResult> retryResult = RetryUtils.executeInCurrentThreadPeriodically(
                retryTaskProgress -> {
                    ImportTaskResult importTaskResult = crossActionsClient.getTaskStatus(targetRequestContext, taskId);

                    int completedAgreements = 0;
                    int failedAgreements = 0;
                    int inProgressAgreements = 0;

                    // Count agreements by their status
                    for (ImportTaskResult.LogEntry logEntry : importTaskResult.getLogEntries().values()) {
                        // Per-agreement statuses other than the listed ones are not counted in any
                        // of the three totals.
                        switch (logEntry.getLogStatus()) {
                            case "COMPLETED" -> completedAgreements++;
                            case "FAILED" -> failedAgreements++;
                            case "IN_PROGRESS", "ACCEPTED" -> inProgressAgreements++;
                        }
                    }

                    // Integer division truncates, so 12345 ms is reported as 12 seconds.
                    long elapsedTimeInSeconds = retryTaskProgress.elapsedTimeMillis() / 1000;
                    transportProcess.logProgress("Waiting for %d seconds: %d completed, %d failed, %d in progress"
                            .formatted(elapsedTimeInSeconds, completedAgreements, failedAgreements, inProgressAgreements));
                    transportProcess.syncResult();
                    return importTaskResult;
                },
                importTaskResult -> !Arrays.asList("IN_PROCESS", "NEW").contains(importTaskResult.getOverallTaskStatus()),
                0, 5, b2bImportArchiveTimeout * 60L, TimeUnit.SECONDS
        );

        ImportTaskResult importTaskResult = retryResult.result();
        long timePassedInSeconds = retryResult.timePassedMillis() / 1000;
        // COMPLETED only logs a line. FAILED, and any status still left at the timeout, also set
        // the process-wide B2B warning. With the default timeout and status IN_PROCESS the message
        // reads "not completed successfully within 5 minutes, it has status IN_PROCESS".
        switch (importTaskResult.getOverallTaskStatus()) {
            case "COMPLETED" ->
                    transportProcess.logProgress("Import archive task is completed successfully in %d seconds"
                            .formatted(timePassedInSeconds));
            case "FAILED" -> {
                String warningMessage = "Import archive task is failed in %d seconds".formatted(timePassedInSeconds);
                transportProcess.logProgress(warningMessage);
                transportProcess.setB2bTransportWarningMessage(warningMessage);
            }
            default -> {
                String warningMessage = "Import archive is not completed successfully within %d minutes, it has status %s".formatted(b2bImportArchiveTimeout, importTaskResult.getOverallTaskStatus());
                transportProcess.logProgress(warningMessage);
                transportProcess.setB2bTransportWarningMessage(warningMessage);
            }
        }
        transportProcess.syncResult();
        return importTaskResult;
    }

    /**
     * Looks at every result item of the process, not only the TPM ones, and the set removes
     * duplicate names.
     */
    private Set<String> buildFilteredTrackedObjectNames(TransportProcess transportProcess, TrackedObjectType trackedObjectType) {
        Set<String> trackedObjectNames = new HashSet<>();
        transportProcess.getResultItems().forEach(tpmObject -> {
            if (tpmObject.getSourceTrackedObjectType().equals(trackedObjectType)) {
                trackedObjectNames.add(tpmObject.getSourceTrackedObjectName());
            }
        });
        return trackedObjectNames;
    }

    /**
     * Warnings that start with "- " are list-shaped, so a line break is added to put the list on
     * its own lines: "- a" gives "Warnings: " followed by a new line and "- a", while "x" gives
     * "Warnings: x".
     */
    private void appendWarningMessageIfExist(TransportProcess transportProcess, ObjectTransportContext objectTransportContext) {
        if (objectTransportContext.getWarningMessage() != null) {
            transportProcess.logProgress(String.format("Warnings: %s%s",
                objectTransportContext.getWarningMessage().startsWith("- ") ? "\n" : "",
                objectTransportContext.getWarningMessage()
            ));
        }
    }
}
