/*
 * Keeps stored records of integration artifacts in step with the remote tenant. These artifacts
 * include packages, iFlows, value mappings, script collections, message mappings, function
 * libraries, imported archives and documents. For each old/new version pair that the caller has
 * already classified as created, updated, unchanged or deleted, syncCpiObject downloads the
 * artifact, builds its model and writes blobs and tracked-object rows. It then publishes
 * application events and, when a Git working tree is given, mirrors the change into it.
 * syncResource does the same bookkeeping for resource objects that arrive with their payload
 * already built. Per-run options come from a cluster map keyed by synchronization id, and the
 * other public methods prepare follow-up passes or rewrite the Gradle settings file after a run.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.ArtifactResourcesClient;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.AdditionalAttributes;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.synchronization.execution.git.CpiGitRepositoryManagementService;
import com.garravan.irt.changetracking.synchronization.execution.handler.ObjectVersionChangedByGarravanHandler;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.retriever.CustomTagsRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.ParsedIFlowData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectPayload;
import com.garravan.irt.common.model.cpiobjectmodel.CpiFileDocumentModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiFunctionLibrariesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiImportedArchivesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiMessageMappingModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiUrlDocumentModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModelFiles;
import com.garravan.irt.common.model.cpiobjectmodel.PackageModel;
import com.garravan.irt.common.model.cpiobjectmodel.ScriptCollectionModel;
import com.garravan.irt.common.model.cpiobjectmodel.ValueMappingModel;
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.TrackedObjectPayloadType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.IflowDocumentationRequestCreationEvent;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.event.TrackedObjectDeletedEvent;
import com.garravan.irt.common.model.event.TrackedObjectUpdatedEvent;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectPayloadDao;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.VALUE_MAPPING;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInGitRepository;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getCpiObjectWithArchiveTypes;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getTypesWithNonCompressedPayload;
import static org.apache.commons.lang3.StringUtils.isNoneBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage;

/**
 * Stateless Spring service: every field is a final collaborator set once in the constructor, and
 * all per-run state arrives as parameters or is read from the shared cluster map. The two sync
 * entry points are transactional, so each call handles one object pair inside one Spring
 * transaction. The private helpers run inside that call because they are invoked directly on this
 * instance.
 */
@Slf4j
@Service
public class CpiTrackedObjectSynchronizationService {

    /**
     * Remote clients for the tenant's design-time, runtime and document APIs. Every call made from
     * this class passes a request context that requestContextCreationService builds from the
     * agent; the one exception is the URL document download, which takes only the stored URL.
     */
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiIntegrationDocumentClient cpiIntegrationDocumentClient;
    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;
    private final ArtifactResourcesClient artifactResourcesClient;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    /**
     * DAO wrappers take a batch-mode flag as their last argument. The sync paths always pass true,
     * while restoreObjectIfNeeded forwards whatever flag its caller gives.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectPayloadDao trackedObjectPayloadDao;
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    private final CpiGitRepositoryManagementService cpiGitRepositoryManagementService;
    private final ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler;
    private final RequestContextCreationService requestContextCreationService;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Used only to turn the default iFlow configuration properties into a JSON string before that
     * string is stored as a tracked-object payload.
     */
    private final ObjectMapper jsonObjectMapper;
    /**
     * Gives access to the cluster-wide map "cttAgentSynchronizationResults". syncCpiObject and
     * updateSettingsIrtGradleFileInGitRepository read the current run's options from that map by
     * synchronization id, and syncCpiObject also hands the map to the Git service.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * When true, a failure to extract or parse the iFlow BPMN model aborts the object's
     * synchronization with an ApplicationException. When false, the error is logged and the sync
     * goes on without the BPMN-derived fields and without a default configuration payload.
     */
    private final boolean requireValidBpmnIflowModelDuringSynchronization;
    /**
     * Consulted only during a forced refresh, and only when the stored version has no custom tags
     * yet but the incoming version carries a package technical name.
     */
    private final CustomTagsRetriever customTagsRetriever;
    /**
     * Converts the value of the profile parameter in an iFlow's external configuration into a
     * runtime location id; see updateAdditionalDataRelatedToRunTimeLocationId.
     */
    private final EdgeIntegrationCellService edgeIntegrationCellService;

    /**
     * Plain constructor injection. The ObjectMapper is the bean qualified as jsonObjectMapper, and
     * the BPMN-validation flag falls back to true when its property is not set.
     */
    public CpiTrackedObjectSynchronizationService(IntegrationPackageClient integrationPackageClient,
                                                  CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
                                                  CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
                                                  ArtifactResourcesClient artifactResourcesClient,
                                                  CpiIntegrationFlowClient cpiIntegrationFlowClient,
                                                  CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient,
                                                  BlobStoreEntryDao blobStoreEntryDao,
                                                  TrackedObjectDao trackedObjectDao,
                                                  TrackedObjectPayloadDao trackedObjectPayloadDao,
                                                  TrackedObjectsVersionManagementService trackedObjectsVersionManagementService,
                                                  CpiGitRepositoryManagementService cpiGitRepositoryManagementService,
                                                  ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler,
                                                  RequestContextCreationService requestContextCreationService,
                                                  ApplicationEventPublisher eventPublisher,
                                                  @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
                                                  HazelcastInstance hazelcastInstance,
                                                  @Value("${irt.ctt.require-valid-bpmn-iflow-model-during-synchronization:true}") boolean requireValidBpmnIflowModelDuringSynchronization,
                                                  CustomTagsRetriever customTagsRetriever,
                                                  EdgeIntegrationCellService edgeIntegrationCellService) {
        this.integrationPackageClient = integrationPackageClient;
        this.cpiIntegrationDocumentClient = cpiIntegrationDocumentClient;
        this.cpiRuntimeArtifactClient = cpiRuntimeArtifactClient;
        this.artifactResourcesClient = artifactResourcesClient;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiIntegrationFlowExternalConfigurationsClient = cpiIntegrationFlowExternalConfigurationsClient;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectPayloadDao = trackedObjectPayloadDao;
        this.trackedObjectsVersionManagementService = trackedObjectsVersionManagementService;
        this.cpiGitRepositoryManagementService = cpiGitRepositoryManagementService;
        this.objectVersionChangedByGarravanHandler = objectVersionChangedByGarravanHandler;
        this.requestContextCreationService = requestContextCreationService;
        this.eventPublisher = eventPublisher;
        this.jsonObjectMapper = jsonObjectMapper;
        this.hazelcastInstance = hazelcastInstance;
        this.requireValidBpmnIflowModelDuringSynchronization = requireValidBpmnIflowModelDuringSynchronization;
        this.customTagsRetriever = customTagsRetriever;
        this.edgeIntegrationCellService = edgeIntegrationCellService;
    }

    /**
     * Handles one old/new version pair of a downloadable artifact and returns its per-object
     * result. The holder acts as an out-parameter: it receives the loaded model in the created and
     * updated branches, and in the unchanged branch only when a model had to be obtained. It stays
     * untouched for deletions. The result is null only when the pair's type matches none of the
     * four switch cases.
     */
    @Transactional
    public CttObjectSynchronizationResult syncCpiObject(
            String synchronizationId,
            Agent agent,
            Git git,
            ObjectVersionsPair objectVersionsPair,
            Wrapper<LoadedCpiObjectResult> loadedCpiObjectHolder,
            ProductLicense productLicense,
            List<IntegrationContent> integrationRuntimeArtifacts,
            List<CpiExternalConfiguration> cpiExternalConfigurationList
    ) throws IOException, LicenseException {
        // The entry for synchronizationId must already exist, because its flags are read right
        // away; they cover Git initialization, forced sync, externalized parameters and
        // documentation reset.
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        // Runs before the switch for every pair type. When a Git tree is present and this run
        // initializes the repository, the old version's folder is removed first for
        // runtime-artifact types, so that the branches below write that folder afresh.
        deleteOldArtifactFolderFromGitRepository(oldTrackedObjectVersion, agent, git, synchronizationResult.isInitializeGitRepository());
        switch (objectVersionsPair.getType()) {
            // In this branch the steps must stay in order. The model is loaded, and iFlow metadata
            // derived from it, before the fingerprint and payload blob are computed. Additional
            // data is completed before the version service persists the new version. The default
            // configuration payload is written afterwards and takes the new version's id.
            case OBJECT_IS_UPDATED -> {
                log.debug("New version found: {} {}, old: {}, new: {}", newTrackedObjectVersion.getObjectType().getTitle(),
                        newTrackedObjectVersion.getName(), oldTrackedObjectVersion.getLastChangeDate(), newTrackedObjectVersion.getLastChangeDate());
                LoadedCpiObjectResult loadedCpiObjectResult = loadCpiObject(agent, objectVersionsPair.getExternalPackageId(), newTrackedObjectVersion);
                // Exposes the freshly downloaded model to the caller through the holder as soon as
                // it is available.
                loadedCpiObjectHolder.setItem(loadedCpiObjectResult);
                CpiObjectModel cpiObjectModel = loadedCpiObjectResult.getCpiObjectModel();
                IFlowModelFiles iFlowModelFiles = null;
                // Only iFlows get BPMN-based enrichment. If getIFlowModelFiles returns null in
                // lenient mode, enrichment is a no-op and the null check further down skips the
                // default configuration payload.
                if (newTrackedObjectVersion.getObjectType() == CPI_IFLOW) {
                    iFlowModelFiles = getIFlowModelFiles(newTrackedObjectVersion, cpiObjectModel);
                    enrichIflowPropertiesBasedOnBpmnModel(newTrackedObjectVersion, iFlowModelFiles);
                }
                // The fingerprint is computed from the downloaded model, so two downloads with the
                // same content yield the same stored fingerprint regardless of change dates.
                newTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                newTrackedObjectVersion.getDeserializedAdditionalData().setAdditionalAttributes(loadedCpiObjectResult.getAdditionalAttributes());
                // Types listed by getTypesWithNonCompressedPayload keep their payload
                // uncompressed; every other type is compressed before being stored.
                boolean compressPayload = !getTypesWithNonCompressedPayload().contains(newTrackedObjectVersion.getObjectType());
                BlobStoreEntry payloadEntry = CpiTrackedObjectsFactory.createBlobStoreEntryForCpiObject(cpiObjectModel, agent.getOrganizationId(), compressPayload);
                newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                // Archive-backed types also get their resource list and references loaded, plus a
                // separate blob holding the artifact archive. The archive blob's id is stored in
                // the additional data so later runs can rebuild the model from the database
                // instead of downloading it again.
                if (getCpiObjectWithArchiveTypes().contains(newTrackedObjectVersion.getObjectType())) {
                    ArtifactResources artifactResources = loadArtifactResources(agent, objectVersionsPair.getExternalPackageId(), newTrackedObjectVersion);
                    objectVersionsPair.setArtifactResources(artifactResources);
                    enrichTrackedObjectWithCpiArtifactReferences(newTrackedObjectVersion, artifactResources);
                    BlobStoreEntry cpiArtifactArchive = CpiTrackedObjectsFactory.
                            createBlobStoreEntryForCpiArtifactArchive(cpiObjectModel, agent.getOrganizationId());
                    TrackedObject.AdditionalData additionalData = newTrackedObjectVersion.getDeserializedAdditionalData();
                    additionalData.setCpiArtifactArchiveId(cpiArtifactArchive.getId());
                    // The runtime location must be resolved before runtime artifacts are matched.
                    // The matching in updateAdditionalDataRelatedToRuntimeArtifacts compares each
                    // runtime artifact's location with the runtimeLocationId set by this call.
                    updateAdditionalDataRelatedToRunTimeLocationId(newTrackedObjectVersion, cpiExternalConfigurationList);
                    updateAdditionalDataRelatedToRuntimeArtifacts(agent, newTrackedObjectVersion, integrationRuntimeArtifacts,
                            synchronizationResult.isInitializeExternalizedParametersOfDeployedIFlows(), true);
                    // Writes the deserialized changes back into the string form of the additional
                    // data; without this step the changes made above would not reach the persisted
                    // row.
                    newTrackedObjectVersion.serializeAdditionalData();
                    // The archive blob is inserted and then its in-memory bytes are released; only
                    // the id, already copied into the additional data, is still needed afterwards.
                    blobStoreEntryDao.insert(cpiArtifactArchive, true);
                    cpiArtifactArchive.clearPayload();
                }
                // The payload blob travels with the new version into the version service, which
                // handles persistence of this update. The result below reads the payload size from
                // payloadEntry after this call.
                trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(oldTrackedObjectVersion, newTrackedObjectVersion, payloadEntry, null, productLicense, true);
                if (iFlowModelFiles != null) {
                    createDefaultIflowConfigurationPayload(newTrackedObjectVersion, iFlowModelFiles, true);
                }
                publishIflowContentEvents(newTrackedObjectVersion, synchronizationResult, agent, true);
                // Carries both the new and previous ids, the group of the old version, the
                // measured download time and the payload size; both boolean flags are false for an
                // update.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(newTrackedObjectVersion.getId(), oldTrackedObjectVersion.getId(), newTrackedObjectVersion.getName(), newTrackedObjectVersion.getObjectType(),
                        oldTrackedObjectVersion.getGroupId(), false, false, loadedCpiObjectResult.getDownloadTime(), payloadEntry.getPayloadSize());
                eventPublisher.publishEvent(new TrackedObjectUpdatedEvent("Synchronization", new Date(), newTrackedObjectVersion, oldTrackedObjectVersion, agent, true));
                // Git mirroring is optional. Without a working tree the database records are still
                // updated in full.
                if (git != null) {
                    cpiGitRepositoryManagementService.addTrackedObjectToGitSynchronized(git, newTrackedObjectVersion, cpiObjectModel, agent, cttSynchronizationResultMap, synchronizationId);
                }
            }
            // The content is unchanged, so no new version is created. The stored latest version
            // only gets its runtime and metadata fields refreshed, and a model is obtained only
            // when the Git tree is being initialized or the run is forced.
            case OBJECT_IS_NOT_UPDATED -> {
                log.trace("Latest version is not updated: {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                CpiObjectModel cpiObjectModel = null;
                TrackedObjectPayload defaultIflowConfigurationPayload = null;
                // Java precedence makes this (git != null && initializeGitRepository) ||
                // synchronizeTrackedObjectsForcibly. A forced run therefore obtains the model even
                // without any Git tree.
                if (git != null && synchronizationResult.isInitializeGitRepository() || synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                    String cpiArtifactArchiveId = oldTrackedObjectVersion.getDeserializedAdditionalData().getCpiArtifactArchiveId();
                    if (oldTrackedObjectVersion.getObjectType() == CPI_IFLOW) {
                        // For iFlows, an existing default configuration payload decides both
                        // whether the stored archive may be reused and whether updateIfNecessary
                        // must create that payload later.
                        defaultIflowConfigurationPayload = trackedObjectPayloadDao.selectByTrackedObjectIdAndPayloadType(oldTrackedObjectVersion.getId(),
                                TrackedObjectPayloadType.DEFAULT_IFLOW_CONFIGURATION_PAYLOAD, true);
                    }
                    // The stored archive blob is reused instead of downloading when an archive id
                    // exists and the object is either not an iFlow or an iFlow that already has
                    // its default payload. For example, an iFlow with an archive id but no default
                    // payload is downloaded again, so a fresh model is available for building that
                    // payload.
                    if (cpiArtifactArchiveId != null && (oldTrackedObjectVersion.getObjectType() != CPI_IFLOW || defaultIflowConfigurationPayload != null)) {
                        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(cpiArtifactArchiveId, true);
                        byte[] decompressedPayload = blobStoreEntry.getDecompressedPayload();
                        cpiObjectModel = CpiObjectModel.create(oldTrackedObjectVersion, decompressedPayload);
                        // Download time is 0 because the model came from the local blob store
                        // rather than from the tenant.
                        LoadedCpiObjectResult loadedCpiObjectResult = new LoadedCpiObjectResult(cpiObjectModel, 0);
                        loadedCpiObjectHolder.setItem(loadedCpiObjectResult);
                    } else {
                        LoadedCpiObjectResult loadedCpiObjectResult = loadCpiObject(agent, objectVersionsPair.getExternalPackageId(), objectVersionsPair.getNewVersionObject());
                        cpiObjectModel = loadedCpiObjectResult.getCpiObjectModel();
                        loadedCpiObjectHolder.setItem(loadedCpiObjectResult);
                    }
                    // Resources and references are fetched again even for unchanged archive types.
                    // They are set on the new-version object, which updateIfNecessary merges into
                    // the stored version only during a forced run.
                    if (getCpiObjectWithArchiveTypes().contains(oldTrackedObjectVersion.getObjectType())) {
                        ArtifactResources artifactResources = loadArtifactResources(agent, objectVersionsPair.getExternalPackageId(), newTrackedObjectVersion);
                        objectVersionsPair.setArtifactResources(artifactResources);
                        enrichTrackedObjectWithCpiArtifactReferences(newTrackedObjectVersion, artifactResources);
                    }
                }
                // Events are published for the old version because, in this branch, that row
                // remains the latest stored version.
                publishIflowContentEvents(oldTrackedObjectVersion, synchronizationResult, agent, true);
                // cpiObjectModel can be null here when the run neither initializes Git nor is
                // forced. updateIfNecessary uses the model only in forced mode, where the branch
                // above has always set it. For non-iFlows the last flag is true but has no effect,
                // since only iFlows build a default payload.
                updateIfNecessary(oldTrackedObjectVersion, newTrackedObjectVersion, synchronizationResult, integrationRuntimeArtifacts,
                        cpiExternalConfigurationList, agent, cpiObjectModel, defaultIflowConfigurationPayload == null, true);
                // The result has no previous-version id and zero download time and size, and its
                // second flag marks the object as unchanged.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(newTrackedObjectVersion.getId(), null, newTrackedObjectVersion.getName(),
                        newTrackedObjectVersion.getObjectType(), oldTrackedObjectVersion.getGroupId(), false, true, 0, 0);
                // Unchanged objects are written to Git only during repository initialization;
                // cpiObjectModel is always set in that case by the block above.
                if (git != null && synchronizationResult.isInitializeGitRepository()) {
                    cpiGitRepositoryManagementService.addTrackedObjectToGitSynchronized(git, newTrackedObjectVersion, cpiObjectModel, agent, cttSynchronizationResultMap, synchronizationId);
                }
            }
            // Unlike the update branch, runtime location and runtime-artifact fields are filled
            // for every type here, not only for archive types. The blobs and the new row are also
            // inserted directly, rather than through the version service.
            case OBJECT_IS_CREATED -> {
                log.debug("New object found: {} {}, last change date: {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName(), newTrackedObjectVersion.getLastChangeDate());
                LoadedCpiObjectResult loadedArtifactResult = loadCpiObject(agent, objectVersionsPair.getExternalPackageId(), objectVersionsPair.getNewVersionObject());
                loadedCpiObjectHolder.setItem(loadedArtifactResult);
                CpiObjectModel cpiObjectModel = loadedArtifactResult.getCpiObjectModel();
                IFlowModelFiles iFlowModelFiles = null;
                if (newTrackedObjectVersion.getObjectType() == CPI_IFLOW) {
                    iFlowModelFiles = getIFlowModelFiles(newTrackedObjectVersion, cpiObjectModel);
                    enrichIflowPropertiesBasedOnBpmnModel(newTrackedObjectVersion, iFlowModelFiles);
                }
                objectVersionsPair.getNewVersionObject().getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                newTrackedObjectVersion.getDeserializedAdditionalData().setAdditionalAttributes(loadedArtifactResult.getAdditionalAttributes());
                updateAdditionalDataRelatedToRunTimeLocationId(newTrackedObjectVersion, cpiExternalConfigurationList);
                updateAdditionalDataRelatedToRuntimeArtifacts(agent, newTrackedObjectVersion, integrationRuntimeArtifacts,
                        synchronizationResult.isInitializeExternalizedParametersOfDeployedIFlows(), true);
                // Serialized here and again after the archive id is added below, so that the
                // string form is current on both paths.
                newTrackedObjectVersion.serializeAdditionalData();
                boolean compressPayload = !getTypesWithNonCompressedPayload().contains(newTrackedObjectVersion.getObjectType());
                BlobStoreEntry payloadEntry = CpiTrackedObjectsFactory.createBlobStoreEntryForCpiObject(cpiObjectModel, agent.getOrganizationId(), compressPayload);
                newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                if (getCpiObjectWithArchiveTypes().contains(newTrackedObjectVersion.getObjectType())) {
                    ArtifactResources artifactResources = loadArtifactResources(agent, objectVersionsPair.getExternalPackageId(), objectVersionsPair.getNewVersionObject());
                    objectVersionsPair.setArtifactResources(artifactResources);
                    enrichTrackedObjectWithCpiArtifactReferences(newTrackedObjectVersion, artifactResources);
                    BlobStoreEntry cpiArtifactArchive = CpiTrackedObjectsFactory.
                            createBlobStoreEntryForCpiArtifactArchive(cpiObjectModel, agent.getOrganizationId());
                    TrackedObject.AdditionalData additionalData = newTrackedObjectVersion.getDeserializedAdditionalData();
                    additionalData.setCpiArtifactArchiveId(cpiArtifactArchive.getId());
                    newTrackedObjectVersion.serializeAdditionalData();
                    blobStoreEntryDao.insert(cpiArtifactArchive, true);
                    cpiArtifactArchive.clearPayload();
                }
                // The payload blob is inserted before the row that references its id, and its
                // bytes are dropped once stored.
                blobStoreEntryDao.insert(payloadEntry, true);
                payloadEntry.clearPayload();
                // The row is inserted before the default configuration payload, which points at
                // this row's id.
                trackedObjectDao.insert(newTrackedObjectVersion, true);
                if (iFlowModelFiles != null) {
                    createDefaultIflowConfigurationPayload(newTrackedObjectVersion, iFlowModelFiles, true);
                }
                publishIflowContentEvents(newTrackedObjectVersion, synchronizationResult, agent, true);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(newTrackedObjectVersion.getId(), null, newTrackedObjectVersion.getName(),
                        newTrackedObjectVersion.getObjectType(), newTrackedObjectVersion.getGroupId(), true, false, loadedArtifactResult.getDownloadTime(), payloadEntry.getPayloadSize());
                if (git != null) {
                    cpiGitRepositoryManagementService.addTrackedObjectToGitSynchronized(git, newTrackedObjectVersion, cpiObjectModel, agent, cttSynchronizationResultMap, synchronizationId);
                }
                // The created event is published last, after the database writes and the optional
                // Git update.
                eventPublisher.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, true));
            }
            // Deletion is soft: the latest row is flagged as deleted and updated in place, and its
            // runtime-related fields are refreshed against the current runtime lists before the
            // update.
            case OBJECT_IS_DELETED -> {
                log.debug("Deleted object found: {} {}", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());
                oldTrackedObjectVersion.setDeleted(true);
                updateAdditionalDataRelatedToRunTimeLocationId(oldTrackedObjectVersion, cpiExternalConfigurationList);
                updateAdditionalDataRelatedToRuntimeArtifacts(agent, oldTrackedObjectVersion, integrationRuntimeArtifacts,
                        synchronizationResult.isInitializeExternalizedParametersOfDeployedIFlows(), true);
                oldTrackedObjectVersion.serializeAdditionalData();
                trackedObjectDao.update(oldTrackedObjectVersion, true);
                eventPublisher.publishEvent(new TrackedObjectDeletedEvent("Synchronization", new Date(), oldTrackedObjectVersion, agent, true));
                // The three booleans follow the same pattern as the other branches, with only the
                // last one set for a deletion; there is no download time or payload size.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(oldTrackedObjectVersion.getId(), null,
                        oldTrackedObjectVersion.getName(), oldTrackedObjectVersion.getObjectType(), oldTrackedObjectVersion.getGroupId(), false, false, true);
                // Runtime-artifact types lose their artifact folder and packages lose their
                // package folder; for any other type the Git tree is left unchanged.
                if (git != null) {
                    TrackedObjectType objectType = oldTrackedObjectVersion.getObjectType();
                    if (TrackedObjectType.getCpiRuntimeArtifactTypes().contains(objectType)) {
                        cpiGitRepositoryManagementService.deleteArtifactFolderFromGitRepository(git, oldTrackedObjectVersion, agent);
                    } else if (TrackedObjectType.PACKAGE.equals(objectType)) {
                        cpiGitRepositoryManagementService.deletePackageFolderFromGitRepository(git, oldTrackedObjectVersion, agent);
                    }
                }
            }
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Requests iFlow documentation generation. It fires only when the agent enables both
     * documentation and its scheduler and the object is an iFlow; for all other cases nothing is
     * published. The run's reset flag and the batch mode are passed into the event.
     */
    private void publishIflowContentEvents(TrackedObject trackedObject,
                                           CttSynchronizationResult synchronizationResult,
                                           Agent agent, boolean batchMode) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        if (additionalData.isEnableIFlowDocumentation() &&
                additionalData.isEnableIFlowDocumentationScheduler() &&
                trackedObject.getObjectType() == CPI_IFLOW) {
            boolean forceDocumentationReset = synchronizationResult.isResetIflowDocumentationForcibly();
            eventPublisher.publishEvent(new IflowDocumentationRequestCreationEvent(
                    trackedObject, forceDocumentationReset, agent, trackedObject.getOrganizationId(), batchMode
            ));
        }
    }

    /**
     * Bookkeeping for resource objects whose payload entry is already attached to the new version,
     * so nothing is downloaded here. The two lists are out-parameters: created and updated ids go
     * to insertedResourceIds, unchanged ones go to existedResourceIds, and deletions are added to
     * neither.
     */
    @Transactional
    public CttObjectSynchronizationResult syncResource(
            ObjectVersionsPair objectVersionsPair,
            List<String> insertedResourceIds,
            List<String> existedResourceIds,
            ProductLicense productLicense
    ) throws IOException, LicenseException {
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject lastTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED -> {
                log.debug("Creating new version for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // The version service receives the pre-built payload entry attached to the new
                // version object.
                trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(
                        lastTrackedObjectVersion,
                        newTrackedObjectVersion,
                        newTrackedObjectVersion.getPayloadEntry(),
                        null,
                        productLicense,
                        true
                );
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(newTrackedObjectVersion.getId(), lastTrackedObjectVersion.getId(), newTrackedObjectVersion.getName(),
                        newTrackedObjectVersion.getObjectType(), lastTrackedObjectVersion.getGroupId(), false, false, false);
                insertedResourceIds.add(newTrackedObjectVersion.getId());
            }
            case OBJECT_IS_NOT_UPDATED -> {
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(newTrackedObjectVersion.getId(), null, newTrackedObjectVersion.getName(),
                        newTrackedObjectVersion.getObjectType(), lastTrackedObjectVersion.getGroupId(), false, true, false);
                existedResourceIds.add(lastTrackedObjectVersion.getId());
                // For unchanged resources, only the function-libraries oid is compared and copied
                // over.
                updateCpiResourceIfNecessary(lastTrackedObjectVersion, newTrackedObjectVersion, true);
            }
            case OBJECT_IS_CREATED -> {
                log.debug("Last version not found for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // Same order as for artifacts: the blob is inserted first, its bytes are released,
                // and then the row referencing it is inserted.
                blobStoreEntryDao.insert(newTrackedObjectVersion.getPayloadEntry(), true);
                newTrackedObjectVersion.getPayloadEntry().clearPayload();
                trackedObjectDao.insert(newTrackedObjectVersion, true);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(newTrackedObjectVersion.getId(), null, newTrackedObjectVersion.getName(),
                        newTrackedObjectVersion.getObjectType(), newTrackedObjectVersion.getGroupId(), true, false, false);
                insertedResourceIds.add(newTrackedObjectVersion.getId());
            }
            case OBJECT_IS_DELETED -> {
                log.debug("Marking {} object {} as deleted.", lastTrackedObjectVersion.getObjectType().getTitle(), lastTrackedObjectVersion.getName());
                lastTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(lastTrackedObjectVersion, true);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(lastTrackedObjectVersion.getId(), null,
                        lastTrackedObjectVersion.getName(), lastTrackedObjectVersion.getObjectType(), lastTrackedObjectVersion.getGroupId(), false, false, true);
            }
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * When a parent object fails to sync, this method builds one failed result per child resource
     * so each resource is reported with the root-cause message of the exception. A brand-new
     * object has no stored version and thus no children, so an empty list is returned. Children
     * are found through the old version's child links and then narrowed to the latest versions
     * belonging to this agent and organization.
     */
    public List<CttObjectSynchronizationResult> createFailedSynchronizationResultsForIFlowResources(
            Agent agent,
            ObjectVersionsPair objectVersionsPair,
            Exception ex
    ) {
        if (objectVersionsPair.getOldVersionObject() == null) {
            return new ArrayList<>();
        }
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
        List<String> resourcesIds = trackedObjectDao.getAllChildLinksByObjectId(objectVersionsPair.getOldVersionObject().getId(), true);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setTrackedObjectIds(resourcesIds);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> resources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
        for (TrackedObject resource : resources) {
            cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(null, null, resource.getName(),
                    resource.getObjectType(), resource.getGroupId(), false, false, true, getRootCauseMessage(ex)));
        }
        return cttObjectSynchronizationResults;
    }

    /**
     * Restores the latest object version that is marked as deleted when the new version is not deleted
     * and the change dates of both versions differ by no more than 10 ms.
     *
     * @param oldVersionObject latest version of tracked object stored in DB
     * @param newVersionObject new version of tracked object
     * @param batchMode        true if new records should be inserted/updated in batch mode
     */
    public void restoreObjectIfNeeded(TrackedObject oldVersionObject, TrackedObject newVersionObject, boolean batchMode) {
        // Nothing is written unless the static check below returns true.
        if (needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(oldVersionObject, newVersionObject)) {
            oldVersionObject.setDeleted(false);
            trackedObjectDao.update(oldVersionObject, batchMode);
        }
    }

    /**
     * Returns false if either object is null. For example, with old at 1000 ms marked deleted and
     * new at 1008 ms not deleted, the difference is 8, which is at most 10, so the result is true.
     * A new date of 1011 ms gives 11 and false. The sign of the difference does not matter because
     * the absolute value is compared.
     */
    public static boolean needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(TrackedObject oldVersionObject, TrackedObject newVersionObject) {
        if (oldVersionObject != null && newVersionObject != null) {
            long diffBetweenTwoDates = newVersionObject.getLastChangeDate().getTime() - oldVersionObject.getLastChangeDate().getTime();
            return Math.abs(diffBetweenTwoDates) <= 10 && !newVersionObject.isDeleted() && oldVersionObject.isDeleted();
        }
        return false;
    }

    /**
     * Mutates both the reference set and the filter. References of unsupported types stay in the
     * set untouched. References whose name was already synchronized for their type are removed.
     * Each remaining reference adds its bundle name, and its package when one is given, to the
     * filter, and is then removed. For example, {A: a value-mapping reference in package P, B:
     * already synced} leaves the set empty, adds P and A to the filter, and returns
     * [VALUE_MAPPING].
     */
    public List<TrackedObjectType> getObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
            Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap,
            Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
            CpiTrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter
    ) {
        if (artifactReferencesThatShouldBeSynchronized.isEmpty()) {
            return new ArrayList<>();
        }
        Set<TrackedObjectType> objectTypesToSynchronize = new HashSet<>();
        Iterator<ArtifactReference> artifactReferenceIterator = artifactReferencesThatShouldBeSynchronized.iterator();
        while (artifactReferenceIterator.hasNext()) {
            ArtifactReference reference = artifactReferenceIterator.next();
            if (!TrackedObjectType.supportsCpiReferenceType(reference.getType())) {
                continue;
            }
            TrackedObjectType objectType = TrackedObjectType.determineCpiExternalResourcesTypeByCpiReferenceType(reference.getType());
            if (objectTypeToAlreadySynchronizedObjectNamesMap.containsKey(objectType)
                    && objectTypeToAlreadySynchronizedObjectNamesMap.get(objectType).contains(reference.getBundleSymbolicName())) {
                artifactReferenceIterator.remove();
                continue;
            }
            if (isNoneBlank(reference.getPackageTechnicalName())) {
                trackedObjectsSynchronizationFilter.addTrackedObjectName(reference.getPackageTechnicalName(), PACKAGE);
            }
            trackedObjectsSynchronizationFilter.addTrackedObjectName(reference.getBundleSymbolicName(), objectType);
            objectTypesToSynchronize.add(objectType);
            artifactReferenceIterator.remove();
        }
        // Packages always get their already-synchronized names registered, because references can
        // add package names to the filter even though PACKAGE is never put into the returned list.
        trackedObjectsSynchronizationFilter.setAlreadySynchronizedTrackedObjectNames(
                objectTypeToAlreadySynchronizedObjectNamesMap.getOrDefault(PACKAGE, new HashSet<>()),
                PACKAGE
        );
        for (TrackedObjectType objectType : objectTypesToSynchronize) {
            trackedObjectsSynchronizationFilter.setAlreadySynchronizedTrackedObjectNames(
                    objectTypeToAlreadySynchronizedObjectNamesMap.getOrDefault(objectType, new HashSet<>()),
                    objectType
            );
        }
        return new ArrayList<>(objectTypesToSynchronize);
    }

    /**
     * Rewrites the Gradle settings file after a run. Packages are processed first, then artifacts
     * of the Git-capable types that this run synchronized. Non-deleted items are added, and items
     * from both groups marked as deleted are collected and removed in one final call.
     */
    public void updateSettingsIrtGradleFileInGitRepository(String synchronizationId, Git git, Agent agent) throws IOException {
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
        List<TrackedObject> deletedObjects = new ArrayList<>();
        List<TrackedObject> packages = getObjectsForUpdatingSettingIrtGradleFile(synchronizationResult, Collections.singleton(PACKAGE), agent, true);
        Set<String> newPackageNames = new HashSet<>();
        for (TrackedObject packageObject : packages) {
            if (packageObject.isDeleted()) {
                deletedObjects.add(packageObject);
            } else {
                newPackageNames.add(packageObject.getName());
            }
        }
        // The Gradle settings file is located through the path of the repository's working tree.
        Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
        cpiGitRepositoryManagementService.addPackagesToSettingIrtGradleFile(newPackageNames, gitRepositoryPath);
        // Only types that are both usable in Git and synchronized in this run are considered. If
        // the run synchronized none of them, the intersection is empty.
        Set<TrackedObjectType> objectTypes = SetUtils.intersection(getCpiObjectTypesWhichCanBeUsedInGitRepository(), synchronizationResult.getSynchronizedObjectTypes());
        List<TrackedObject> artifacts = getObjectsForUpdatingSettingIrtGradleFile(synchronizationResult, objectTypes, agent, true);
        List<TrackedObject> newArtifacts = new ArrayList<>();
        for (TrackedObject artifact : artifacts) {
            if (artifact.isDeleted()) {
                deletedObjects.add(artifact);
            } else {
                newArtifacts.add(artifact);
            }
        }
        cpiGitRepositoryManagementService.addArtifactsToSettingIrtGradleFile(newArtifacts, gitRepositoryPath);
        cpiGitRepositoryManagementService.deletePackagesAndArtifactsFromSettingIrtGradleFile(gitRepositoryPath, deletedObjects);
    }

    @Deprecated
    private void deleteOldArtifactFolderFromGitRepository(TrackedObject oldTrackedObjectVersion, Agent agent, Git git, boolean initializeGitRepository) {
        // All four conditions must hold: a Git tree exists, the run initializes the repository, an
        // old version exists, and that version is a runtime-artifact type. Otherwise the call does
        // nothing.
        if (git != null && initializeGitRepository && oldTrackedObjectVersion != null && TrackedObjectType.getCpiRuntimeArtifactTypes().contains(oldTrackedObjectVersion.getObjectType())) {
            cpiGitRepositoryManagementService.deleteOldArtifactFolderFromGitRepository(git, oldTrackedObjectVersion, agent);
        }
    }

    /**
     * Downloads one artifact and builds the model that matches its type. The measured time covers
     * only the download call itself. The extra call that fetches additional attributes, made only
     * for iFlows and value mappings, is excluded, and attributes stay null for all other types.
     * Any type not listed here throws IllegalArgumentException.
     */
    private LoadedCpiObjectResult loadCpiObject(Agent agent, String externalPackageId, TrackedObject trackedObject) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        AdditionalAttributes additionalAttributes = null;
        byte[] cpiObject;
        long downloadTime;
        CpiObjectModel objectModel;
        switch (trackedObject.getObjectType()) {
            case PACKAGE -> {
                long startTime = System.nanoTime();
                // Packages and file documents are requested by the tracked object's name, while
                // the remaining artifact types use the package id together with the object's
                // external id.
                cpiObject = integrationPackageClient.downloadPackage(requestContext, trackedObject.getName());
                downloadTime = System.nanoTime() - startTime;
                objectModel = PackageModel.create(trackedObject.getName(), cpiObject);
            }
            case CPI_IFLOW -> {
                long startTime = System.nanoTime();
                cpiObject = cpiIntegrationFlowClient.downloadIFlow(requestContext, externalPackageId, trackedObject.getExternalId());
                downloadTime = System.nanoTime() - startTime;
                additionalAttributes = cpiRuntimeArtifactClient.getArtifactAdditionalAttributes(externalPackageId, trackedObject.getExternalId(), requestContext);
                objectModel = IFlowModel.create(trackedObject.getName(), cpiObject);
            }
            case VALUE_MAPPING -> {
                long startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(requestContext, externalPackageId, trackedObject.getExternalId());
                downloadTime = System.nanoTime() - startTime;
                additionalAttributes = cpiRuntimeArtifactClient.getArtifactAdditionalAttributes(externalPackageId, trackedObject.getExternalId(), requestContext);
                objectModel = ValueMappingModel.create(trackedObject.getName(), cpiObject);
            }
            case SCRIPT_COLLECTION -> {
                long startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(requestContext, externalPackageId, trackedObject.getExternalId());
                downloadTime = System.nanoTime() - startTime;
                objectModel = ScriptCollectionModel.create(trackedObject.getName(), cpiObject);
            }
            case CPI_MESSAGE_MAPPING -> {
                long startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(requestContext, externalPackageId, trackedObject.getExternalId());
                downloadTime = System.nanoTime() - startTime;
                objectModel = CpiMessageMappingModel.create(trackedObject.getName(), cpiObject);
            }
            case CPI_FUNCTION_LIBRARIES -> {
                long startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(requestContext, externalPackageId, trackedObject.getExternalId());
                downloadTime = System.nanoTime() - startTime;
                objectModel = CpiFunctionLibrariesModel.create(trackedObject.getName(), cpiObject);
            }
            case CPI_IMPORTED_ARCHIVES -> {
                long startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(requestContext, externalPackageId, trackedObject.getExternalId());
                downloadTime = System.nanoTime() - startTime;
                objectModel = CpiImportedArchivesModel.create(trackedObject.getName(), cpiObject);
            }
            case FILE_DOCUMENT -> {
                long startTime = System.nanoTime();
                cpiObject = cpiIntegrationDocumentClient.downloadFileDocument(requestContext, trackedObject.getName());
                downloadTime = System.nanoTime() - startTime;
                objectModel = CpiFileDocumentModel.create(trackedObject.getName(), cpiObject, trackedObject.getDeserializedAdditionalData().getFileName());
            }
            case URL_DOCUMENT -> {
                long startTime = System.nanoTime();
                // URL documents are fetched from the URL saved in the tracked object's additional
                // data, without a request context.
                cpiObject = cpiIntegrationDocumentClient.downloadUrlDocument(trackedObject.getDeserializedAdditionalData().getUrl());
                downloadTime = System.nanoTime() - startTime;
                objectModel = CpiUrlDocumentModel.create(trackedObject.getName(), cpiObject);
            }
            default -> throw new IllegalArgumentException("Unexpected object type " + trackedObject.getObjectType());
        }
        // Only the message for the largest threshold exceeded is logged, per the 50, 10 and 1 Mb
        // labels. For example, a 12,000,000-byte artifact is above 10485760 but not 52428800, so
        // only the 10Mb message appears. Sizes up to 1048576 bytes log nothing.
        if (cpiObject.length > 52428800) {
            log.info("CPI object with type {} larger than 50Mb was found.", trackedObject.getObjectType());
        } else if (cpiObject.length > 10485760) {
            log.info("CPI object with type {} larger than 10Mb was found.", trackedObject.getObjectType());
        } else if (cpiObject.length > 1048576) {
            log.info("CPI object with type {} larger than 1Mb was found.", trackedObject.getObjectType());
        }
        LoadedCpiObjectResult loadedCpiObjectResult = new LoadedCpiObjectResult();
        loadedCpiObjectResult.setDownloadTime(downloadTime);
        loadedCpiObjectResult.setCpiObjectModel(objectModel);
        loadedCpiObjectResult.setAdditionalAttributes(additionalAttributes);
        return loadedCpiObjectResult;
    }

    /**
     * Returns null for any model that is not an IFlowModel, and, in lenient mode, when extracting
     * the files fails. Callers treat null as "no BPMN data available".
     */
    private IFlowModelFiles getIFlowModelFiles(TrackedObject trackedObject, CpiObjectModel cpiObjectModel) {
        if (cpiObjectModel instanceof IFlowModel iFlowModel) {
            try {
                return iFlowModel.getIFlowModelFiles();
            } catch (Exception ex) {
                String errorMessage = String.format("Can't IFlow Model files for %s (%s): ", trackedObject.getName(), trackedObject.getSwcName());
                if (requireValidBpmnIflowModelDuringSynchronization) {
                    throw new ApplicationException(errorMessage, ex);
                } else {
                    log.error(errorMessage, ex);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * A null argument makes this a no-op. The parse happens before any field is set, but if a
     * later step throws in lenient mode, the fields assigned before that point keep their new
     * values.
     */
    private void enrichIflowPropertiesBasedOnBpmnModel(TrackedObject trackedObject, IFlowModelFiles iFlowModelFiles) {
        if (iFlowModelFiles != null) {
            try {
                ParsedIFlowData parsedIFlowData = IFlowModelParser.parseIFlow(iFlowModelFiles.getBpmnModel(), trackedObject.getName());
                trackedObject.getDeserializedAdditionalData().setSenderMetadataList(parsedIFlowData.getSenderMetadataList());
                trackedObject.getDeserializedAdditionalData().setReceiverMetadataList(parsedIFlowData.getReceiverMetadataList());
                trackedObject.getDeserializedAdditionalData().setFinishingModelStepIds(parsedIFlowData.getFinishingModelStepIds());
                trackedObject.getDeserializedAdditionalData().setModelStepIdToName(parsedIFlowData.getModelStepIdToName());
                trackedObject.getDeserializedAdditionalData().setSendStepIds(parsedIFlowData.getSendStepIds());
                trackedObject.getDeserializedAdditionalData().setHasParallelMulticastAndNotUpdatedManuallyYet(parsedIFlowData.isHasParallelMulticastAndNotUpdatedManuallyYet());
                trackedObject.getDeserializedAdditionalData().setMigrationVendor(MigrationVendor.defineBasedOnMetainfoFile(iFlowModelFiles.getMetainfoContent()));
            } catch (Exception ex) {
                String errorMessage = String.format("Can't enrich IFlow properties based on bpmn model for %s (%s): ", trackedObject.getName(), trackedObject.getSwcName());
                if (requireValidBpmnIflowModelDuringSynchronization) {
                    throw new ApplicationException(errorMessage, ex);
                } else {
                    log.error(errorMessage, ex);
                }
            }
        }
    }

    /**
     * Refreshes the stored latest version when the content has not changed. Runtime data is always
     * refreshed. A forced run also refreshes attributes, fingerprint, archive, iFlow metadata and
     * tags, and merges in the new version's data. The row is written at most once, and only when
     * the serialized additional data, the configure-only flag or the version differs.
     */
    private void updateIfNecessary(
            TrackedObject oldTrackedObjectVersion,
            TrackedObject newTrackedObjectVersion,
            CttSynchronizationResult synchronizationResult,
            List<IntegrationContent> integrationRuntimeArtifacts,
            List<CpiExternalConfiguration> cpiExternalConfigurationList,
            Agent agent,
            CpiObjectModel cpiObjectModel,
            boolean needToInitializeDefaultIFlowConfigurationPayload,
            boolean batchMode
    ) {
        // Snapshot of the serialized form before any change, compared after re-serializing to
        // decide whether the row needs an update.
        String oldTrackedObjectVersionAdditionalDataBeforeModifications = oldTrackedObjectVersion.getAdditionalData();
        updateAdditionalDataRelatedToRunTimeLocationId(oldTrackedObjectVersion, cpiExternalConfigurationList);
        updateAdditionalDataRelatedToRuntimeArtifacts(agent, oldTrackedObjectVersion, integrationRuntimeArtifacts, synchronizationResult.isInitializeExternalizedParametersOfDeployedIFlows(), batchMode);
        if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
            updateAdditionalAttributesIfNeeds(agent, oldTrackedObjectVersion);
            oldTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
            if (getCpiObjectWithArchiveTypes().contains(newTrackedObjectVersion.getObjectType())) {
                // An archive blob is created only when none is recorded yet. An existing archive
                // is kept, and only the artifact description is refreshed.
                if (oldTrackedObjectVersion.getDeserializedAdditionalData().getCpiArtifactArchiveId() == null) {
                    BlobStoreEntry cpiArtifactArchive = CpiTrackedObjectsFactory.
                            createBlobStoreEntryForCpiArtifactArchive(cpiObjectModel, agent.getOrganizationId());
                    oldTrackedObjectVersion.getDeserializedAdditionalData().setCpiArtifactArchiveId(cpiArtifactArchive.getId());
                    blobStoreEntryDao.insert(cpiArtifactArchive, batchMode);
                    cpiArtifactArchive.clearPayload();
                }
                oldTrackedObjectVersion.getDeserializedAdditionalData().setArtifactDescription(newTrackedObjectVersion.getDeserializedAdditionalData().getArtifactDescription());
            }
            if (newTrackedObjectVersion.getObjectType() == CPI_IFLOW) {
                IFlowModelFiles iflowModelFiles = getIFlowModelFiles(newTrackedObjectVersion, cpiObjectModel);
                // When an iFlow still lacks its default configuration payload, that payload is
                // created now, and the stored archive blob is overwritten with the current bundled
                // model. This works because the same forced run has either found or created the
                // archive id.
                if (needToInitializeDefaultIFlowConfigurationPayload && iflowModelFiles != null) {
                    createDefaultIflowConfigurationPayload(oldTrackedObjectVersion, iflowModelFiles, batchMode);
                    BlobStoreEntry cpiArtifactBlobStoreEntry = blobStoreEntryDao.getById(oldTrackedObjectVersion.getDeserializedAdditionalData().getCpiArtifactArchiveId(), batchMode);
                    cpiArtifactBlobStoreEntry.setPayload(cpiObjectModel.getBundledModel());
                    blobStoreEntryDao.update(cpiArtifactBlobStoreEntry, batchMode);
                }
                enrichIflowPropertiesBasedOnBpmnModel(oldTrackedObjectVersion, iflowModelFiles);
            }
            // Custom tags are fetched only when none are stored at all; an existing tag value,
            // even an empty one, is never replaced here.
            if (!Optional.ofNullable(oldTrackedObjectVersion.getDeserializedAdditionalData().getCustomTags()).isPresent()) {
                if (isNotEmpty(newTrackedObjectVersion.getDeserializedAdditionalData().getPackageTechnicalName())) {
                    oldTrackedObjectVersion.getDeserializedAdditionalData().setCustomTags(customTagsRetriever.getCustomTags(
                            newTrackedObjectVersion.getDeserializedAdditionalData().getPackageTechnicalName(), agent));
                }
            }
            // Merging runs last in the forced block; whatever mergeAdditionalData copies over
            // applies on top of the fields set above.
            oldTrackedObjectVersion.getDeserializedAdditionalData().mergeAdditionalData(newTrackedObjectVersion.getDeserializedAdditionalData());
        }
        oldTrackedObjectVersion.serializeAdditionalData();
        boolean additionalDataChanged = !Objects.equals(oldTrackedObjectVersionAdditionalDataBeforeModifications, oldTrackedObjectVersion.getAdditionalData());
        // The configure-only flag is copied from the new version whenever it differs, and that
        // difference alone is enough to trigger the update.
        boolean configureOnlyContentChanged = oldTrackedObjectVersion.isConfigureOnlyContent() != newTrackedObjectVersion.isConfigureOnlyContent();
        if (configureOnlyContentChanged) {
            oldTrackedObjectVersion.setConfigureOnlyContent(newTrackedObjectVersion.isConfigureOnlyContent());
        }
        boolean objectHasBeenChanged = additionalDataChanged || configureOnlyContentChanged;
        // An empty incoming version never overwrites the stored one. For example, old "1.0.0" and
        // new "1.0.1" set the version and force an update, while old "1.0.0" and new "" leave the
        // version unchanged.
        if (!Objects.equals(oldTrackedObjectVersion.getVersion(), newTrackedObjectVersion.getVersion()) && StringUtils.isNotEmpty(newTrackedObjectVersion.getVersion())) {
            log.debug("Update version for tracked object {} forcibly. Old: {}, new: {}", oldTrackedObjectVersion.getName(), oldTrackedObjectVersion.getVersion(), newTrackedObjectVersion.getVersion());
            oldTrackedObjectVersion.setVersion(newTrackedObjectVersion.getVersion());
            objectHasBeenChanged = true;
        }
        if (objectHasBeenChanged) {
            trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
            log.debug("Update latest version of {} {} forcibly", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());
        }
    }

    /**
     * Stores the iFlow's parameters file as a JSON object string under the
     * DEFAULT_IFLOW_CONFIGURATION_PAYLOAD type. An empty or missing parameters file yields an
     * empty JSON object. Read and serialization errors are wrapped in ApplicationException, which
     * means no payload row is inserted.
     */
    private void createDefaultIflowConfigurationPayload(TrackedObject trackedObject, IFlowModelFiles iflowModelFiles, boolean batchMode) {
        TrackedObjectPayload trackedObjectPayload = new TrackedObjectPayload();
        trackedObjectPayload.setTrackedObjectId(trackedObject.getId());
        trackedObjectPayload.setPayloadType(TrackedObjectPayloadType.DEFAULT_IFLOW_CONFIGURATION_PAYLOAD);
        Properties properties = new Properties();
        try {
            String parametersProp = iflowModelFiles.getParametersProp();
            if (isNotEmpty(parametersProp)) {
                properties.load(new StringReader(parametersProp));
            }
            // Keys from Properties.load are unique, so toMap meets no duplicates. For example,
            // "a=1" and "b=2" become a map serialized as {"a":"1","b":"2"}, with key order not
            // guaranteed.
            Map<String, String> propertiesMap = properties.entrySet()
                    .stream()
                    .collect(Collectors.toMap(e -> (String) e.getKey(), e -> (String) e.getValue()));
            trackedObjectPayload.setPayload(jsonObjectMapper.writeValueAsString(propertiesMap));
        } catch (IOException | JacksonException e) {
            throw new ApplicationException("Can't create Default IFlow configuration: ", e);
        }
        trackedObjectPayloadDao.insert(trackedObjectPayload, batchMode);
    }

    /**
     * The function-libraries oid is the only field compared for unchanged resources. Serialization
     * and the update run only when that oid differs, including a change to or from null.
     */
    private void updateCpiResourceIfNecessary(TrackedObject oldTrackedObjectVersion, TrackedObject newTrackedObjectVersion, boolean batchMode) {
        boolean objectHasBeenChanged = false;
        if (!Objects.equals(oldTrackedObjectVersion.getDeserializedAdditionalData().getCpiFunctionLibrariesOid(), newTrackedObjectVersion.getDeserializedAdditionalData().getCpiFunctionLibrariesOid())) {
            oldTrackedObjectVersion.getDeserializedAdditionalData().setCpiFunctionLibrariesOid(newTrackedObjectVersion.getDeserializedAdditionalData().getCpiFunctionLibrariesOid());
            objectHasBeenChanged = true;
        }
        if (objectHasBeenChanged) {
            oldTrackedObjectVersion.serializeAdditionalData();
            trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
        }
    }

    /**
     * Selects the latest objects of the given types for this agent. When the repository is being
     * initialized, every group processed in this run is included. Otherwise only objects created
     * or deleted in this run are included. Packages are then dropped by their own name, and other
     * objects by their package technical name, whenever CpiIntegrationConstants.isIrtTestPackage
     * returns true for that name.
     */
    private List<TrackedObject> getObjectsForUpdatingSettingIrtGradleFile(CttSynchronizationResult synchronizationResult,
                                                                          Set<TrackedObjectType> objectTypes,
                                                                          Agent agent,
                                                                          boolean batchMode) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(synchronizationResult.getOrganizationId())
                .objectTypes(new ArrayList<>(objectTypes))
                .agentId(agent.getId())
                .isLastObjects(true)
                .build();
        if (synchronizationResult.isInitializeGitRepository()) {
            Set<String> groupIds = new HashSet<>();
            for (TrackedObjectType objectType : objectTypes) {
                // Each requested type's title must have an entry in the run's objectsInfo map; the
                // same holds for the lookups in the else branch.
                groupIds.addAll(synchronizationResult.getObjectsInfo().get(objectType.getTitle()).getProcessedGroupIds());
            }
            searchCriteria.setGroupIds(new ArrayList<>(groupIds));
        } else {
            Set<String> objectIds = new HashSet<>();
            for (TrackedObjectType objectType : objectTypes) {
                objectIds.addAll(synchronizationResult.getObjectsInfo().get(objectType.getTitle()).getCreatedObjectIds());
                objectIds.addAll(synchronizationResult.getObjectsInfo().get(objectType.getTitle()).getDeletedObjectIds());
            }
            searchCriteria.setTrackedObjectIds(new ArrayList<>(objectIds));
        }
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
        return trackedObjects.stream().filter(trackedObject ->
                        (PACKAGE.equals(trackedObject.getObjectType()) && !CpiIntegrationConstants.isIrtTestPackage(trackedObject.getName())) ||
                                (!PACKAGE.equals(trackedObject.getObjectType()) && !CpiIntegrationConstants.isIrtTestPackage(trackedObject.getDeserializedAdditionalData().getPackageTechnicalName())))
                .collect(Collectors.toList());
    }

    /**
     * Copies deployment details from the matching runtime artifact into the tracked object's
     * additional data, and clears them when no artifact matches. The handler call at the end runs
     * in both cases.
     */
    private void updateAdditionalDataRelatedToRuntimeArtifacts(
            Agent agent,
            TrackedObject trackedObject,
            List<IntegrationContent> integrationRuntimeArtifacts,
            boolean initializeExternalizedParametersOfDeployedIFlows,
            boolean batchMode
    ) {
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        Optional<IntegrationContent> integrationContentOpt = integrationRuntimeArtifacts
                .stream()
                .filter(integrationRuntimeArtifact -> {
                    // A runtime artifact matches when its id equals the tracked object's name, its
                    // type maps to the same tracked type, and its runtime location equals the
                    // stored one; two null locations count as equal. For example, a stored iFlow
                    // "OrderFlow" with no location matches a runtime iFlow "OrderFlow" with no
                    // location, and the first such match is used.
                    return integrationRuntimeArtifact.getId().equals(trackedObject.getName()) &&
                            TrackedObjectType.fromCpiRuntimeArtifactType(integrationRuntimeArtifact.getType())
                                    .map(runtimeArtifactObjectType -> runtimeArtifactObjectType == trackedObject.getObjectType())
                                    .orElse(false);
                })
                .filter(integrationRuntimeArtifact -> Objects.equals(
                        integrationRuntimeArtifact.getRuntimeLocationId(),
                        trackedObject.getDeserializedAdditionalData().getRuntimeLocationId()
                ))
                .findFirst();
        if (integrationContentOpt.isPresent()) {
            IntegrationContent integrationContent = integrationContentOpt.get();
            // Empty strings from the runtime are stored as null, so an empty value and a missing
            // value look the same afterwards.
            String runtimeArtifactVersion = StringUtils.isNotEmpty(integrationContent.getVersion()) ? integrationContent.getVersion() : null;
            additionalData.setRuntimeArtifactVersion(runtimeArtifactVersion);
            additionalData.setRuntimeArtifactId(integrationContent.getExternalId());
            String status = StringUtils.isNotEmpty(integrationContent.getStatus()) ? integrationContent.getStatus() : null;
            additionalData.setRuntimeStatus(status);
            String deployedBy = StringUtils.isNotEmpty(integrationContent.getDeployedBy()) ? integrationContent.getDeployedBy() : null;
            Date deployedOn = Optional.ofNullable(integrationContent.getDeployedOn()).isPresent() ? integrationContent.getDeployedOn() : null;
            // Deployment info already marked as coming from Garravan Tool is kept unless the runtime
            // reports a different deployment date.
            if (additionalData.getDeployedBy() != null && additionalData.getDeployedBy().contains("from Garravan Tool")) {
                if (!additionalData.getDeployedOn().equals(deployedOn)) {
                    additionalData.setDeployedOn(deployedOn);
                    additionalData.setDeployedBy(deployedBy);
                }
            } else {
                additionalData.setDeployedBy(deployedBy);
                additionalData.setDeployedOn(deployedOn);
            }
            // The artifact is currently deployed, so any earlier undeployment record is cleared.
            additionalData.setUndeployedBy(null);
            additionalData.setUndeployedOn(null);
            // Externalized properties are fetched only for iFlows and only when the run asks for
            // them, using the artifact's runtime location. A failure is logged as a warning and
            // leaves the previously stored list in place.
            if (initializeExternalizedParametersOfDeployedIFlows && trackedObject.getObjectType() == CPI_IFLOW) {
                RequestContext requestContext = requestContextCreationService.createRequestContext(agent, additionalData.getRuntimeLocationId());
                try {
                    List<CpiExternalConfiguration> deployedArtifactExternalizedProperties =
                            cpiIntegrationFlowExternalConfigurationsClient
                                    .getDeployedArtifactExternalizedProperties(requestContext, additionalData.getRuntimeArtifactId());
                    additionalData.setDeployedArtifactExternalizedProperties(deployedArtifactExternalizedProperties);
                } catch (Exception ex) {
                    log.warn("Can't getDeployedArtifactExternalizedProperties: ", ex);
                }
            }
        } else {
            // The undeployedBy and undeployedOn fields are not touched here.
            clearRuntimeArtifactProperties(additionalData);
        }
        // Called whether or not a runtime artifact matched, so the handler always sees the runtime
        // fields as they stand after this method.
        objectVersionChangedByGarravanHandler.checkAndUpdateDeploymentInfoIfDeploymentWasTriggeredFromGarravanTool(trackedObject, batchMode);
    }

    private void clearRuntimeArtifactProperties(TrackedObject.AdditionalData additionalData) {
        additionalData.setRuntimeArtifactVersion(null);
        additionalData.setRuntimeArtifactId(null);
        additionalData.setRuntimeStatus(null);
        additionalData.setDeployedBy(null);
        additionalData.setDeployedOn(null);
        additionalData.setDeployedArtifactExternalizedProperties(null);
    }

    /**
     * Only iFlows and value mappings carry additional attributes. They are fetched again using the
     * package external id stored on the tracked object and replace whatever was stored before.
     */
    private void updateAdditionalAttributesIfNeeds(Agent agent, TrackedObject oldTrackedObjectVersion) {
        if (!List.of(CPI_IFLOW, VALUE_MAPPING).contains(oldTrackedObjectVersion.getObjectType())) {
            return;
        }

        AdditionalAttributes additionalAttributes = cpiRuntimeArtifactClient.getArtifactAdditionalAttributes(
                oldTrackedObjectVersion.getDeserializedAdditionalData().getPackageExternalId(),
                oldTrackedObjectVersion.getExternalId(),
                requestContextCreationService.createRequestContext(agent)
        );

        oldTrackedObjectVersion.getDeserializedAdditionalData().setAdditionalAttributes(additionalAttributes);
    }

    /**
     * Fetches the resource and reference lists of an artifact. For message mappings, resources
     * whose extension equals "mmap" exactly are dropped. For example, [a.mmap, b.xsd] becomes
     * [b.xsd], while an upper-case "MMAP" would be kept.
     */
    private ArtifactResources loadArtifactResources(Agent agent, String externalPackageId, TrackedObject trackedObject) {
        log.debug("#loadArtifactResources: agent={}, externalPackageId={}, objectType={}, objectName={}, objectExternalId={}",
                agent.getSystemId(), externalPackageId, trackedObject.getObjectType(), trackedObject.getName(), trackedObject.getExternalId()
        );

        ArtifactResources resources = artifactResourcesClient.getArtifactResources(
                requestContextCreationService.createRequestContext(agent), externalPackageId, trackedObject.getExternalId(),
                CpiArtifactType.fromTrackedObjectType(trackedObject.getObjectType().name())
        );

        if (TrackedObjectType.CPI_MESSAGE_MAPPING.equals(trackedObject.getObjectType())) {
            resources.setResourceList(resources.getResourceList().stream()
                    .filter(resource -> !resource.getResourceExtension().equals("mmap"))
                    .collect(Collectors.toList()));
        }

        return resources;
    }

    /**
     * A null reference list leaves the stored references unchanged. Otherwise the references are
     * replaced by mapped copies; the LinkedHashSet keeps their order and drops entries that
     * CpiArtifactReference considers equal.
     */
    private void enrichTrackedObjectWithCpiArtifactReferences(TrackedObject newTrackedObjectVersion, ArtifactResources artifactResources) {
        if (artifactResources.getReferenceList() == null) {
            return;
        }
        newTrackedObjectVersion.getDeserializedAdditionalData().setArtifactReferences(
                artifactResources.getReferenceList()
                        .stream()
                        .map(reference -> new ModelMapper().map(reference, CpiArtifactReference.class))
                        .collect(Collectors.toCollection(LinkedHashSet::new))

        );
    }

    /**
     * Applies to iFlows only. It takes the first external configuration whose key is the
     * profile-id parameter and whose value is not "iflmap", and derives the runtime location from
     * that value. If the list is empty or nothing qualifies, null is stored, which overwrites any
     * earlier location. For example, entries with values "iflmap" and then another value resolve
     * from the second one.
     */
    private void updateAdditionalDataRelatedToRunTimeLocationId(
            TrackedObject trackedObject,
            List<CpiExternalConfiguration> cpiExternalConfigurationList
    ) {
        log.trace("#updateAdditionalDataRelatedToRunTimeLocationId: trackedObject={}", trackedObject);
        if (TrackedObjectType.CPI_IFLOW != trackedObject.getObjectType()) {
            return;
        }
        String runtimeLocationId = null;
        if (CollectionUtils.isNotEmpty(cpiExternalConfigurationList)) {
            runtimeLocationId = cpiExternalConfigurationList.stream()
                    .filter(cpiConfiguration -> {
                        return "SAP_ProfileId".equals(cpiConfiguration.parameterKey());
                    })
                    .filter(cpiConfiguration -> !"iflmap".equals(cpiConfiguration.parameterValue()))
                    .findFirst()
                    .map(configuration -> {
                        return edgeIntegrationCellService.extractRuntimeLocationIdFromProfileParameter(configuration.parameterValue());
                    })
                    .orElse(null);
            if (isNotBlank(runtimeLocationId)) {
                log.debug(
                        "Resolved runtime location id {} for IFlow {} from package {}",
                        runtimeLocationId,
                        trackedObject.getName(),
                        trackedObject.getSwcName()
                );
            }
        }
        trackedObject.getDeserializedAdditionalData().setRuntimeLocationId(runtimeLocationId);
    }
}
