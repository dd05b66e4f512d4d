package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConversionResult;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.AgreementKey;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ArchiveProgramInputData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ConversionArchiveData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ImportedArchiveInputData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.MessageMappingInputData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ResourceConversionInputData;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.BundledModelUtils;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.service.LicenseService;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.lingala.zip4j.ZipFile;

import org.apache.camel.Body;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The operation mappings of a migration: reads the mapping programs of a PI operation mapping (its message
 * mappings and imported archives among its children in the change tracking) with their payloads, and converts
 * them into the resources of the iFlow bundle; the check and the migration of a single operation mapping
 * (MigrationProcessRouter).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OperationMappingMigrationService {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    private final ConversionArchiveDataComponent conversionArchiveDataComponent;
    private final LicenseService licenseService;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final B2BMigrationService b2BMigrationService;

    /**
     * The check of an operation mapping: its mapping programs are read and written with the request into an
     * archive (the B2B archive in B2B mode), whose name the preview returns for the migration.
     */
    public MigrationPreview checkOperationMapping(@Body OperationMappingMigrationCheckProcessContext context) throws Exception {
        log.debug("#checkOperationMapping: context = {}", context);
        context.setStage(MigrationCheckProcessStage.COLLECT_DATA_AND_CONVERT_RESOURCES.name());
        OperationMappingMigrationCheckRequest request = context.getOperationMappingMigrationCheckRequest();
        TrackedObject operationMapping = trackedObjectDao.getByIdAndOrganizationId(request.getOperationMappingId(), request.getOrganizationId(),
            request.isUseBatchSqlSession());
        if (operationMapping == null || operationMapping.getObjectType() != TrackedObjectType.OPERATION_MAPPING) {
            throw new ApplicationException(String.format("Can't find operation mapping by id '%s'", request.getOperationMappingId()));
        }
        MigrationLogData migrationLogData = new MigrationLogData();
        List<ResourceConversionInputData> inputDataList = new ArrayList<>();
        OperationMappingEntity operationMappingEntity = processOperationMapping(null, null, new ArrayList<>(), inputDataList, migrationLogData, null,
            operationMapping, new HashSet<>(), new HashMap<>(), request.isUseBatchSqlSession());
        context.setStage(MigrationCheckProcessStage.CONVERT_FROM_PI_OBJECT.name());
        String archiveName = request.isB2bMode()
            ? conversionArchiveDataComponent.buildArchiveForB2BMigration(request, inputDataList, operationMapping, operationMappingEntity)
            : conversionArchiveDataComponent.buildArchiveForOperationMapping(request,
                FileNameFormatter.formatStringForFileName(StringUtils.substringBefore(operationMapping.getName(), "|")), inputDataList, operationMapping,
                operationMappingEntity);
        MigrationPreview migrationPreview = new MigrationPreview(migrationLogData, archiveName, request.getCpiResources());
        context.setMigrationPreview(migrationPreview);
        context.logProgress(String.format("Archive '%s' is built", archiveName));
        return migrationPreview;
    }

    /**
     * The migration of a checked operation mapping: reads the check archive back, checks the licence (the B2B
     * licence in B2B mode), adds the mapping programs to the iFlow (the existing iFlow for A2A, the main iFlow in
     * the package for B2B unless a generic mapping is used) and uploads it, deploying the B2B main iFlow when the
     * migration configuration asks for it.
     */
    public void migrateOperationMapping(@Body OperationMappingMigrationProcessContext context) throws Exception {
        log.debug("#migrateOperationMapping: context = {}", context);
        context.setStage(MigrationProcessStage.CONVERT_FROM_PI_OBJECT);
        OperationMappingMigrationRequest request = context.getOperationMappingMigrationRequest();
        String basePath = MigrationService.resolveArchivePath(conversionArchiveDataComponent.getPiToCpiArchivesPath(), request.getArchiveName());
        String unzippedFolderPath = basePath.replace(".zip", "");
        ConversionArchiveData conversionArchiveData;
        try {
            new ZipFile(basePath).extractAll(unzippedFolderPath);
            conversionArchiveData = ConversionArchiveData.parseFolder(unzippedFolderPath, conversionArchiveDataComponent.getObjectMapper());
        } finally {
            FileUtils.deleteDirectory(Paths.get(unzippedFolderPath).toFile());
        }
        OperationMappingMigrationCheckRequest checkRequest = conversionArchiveData.getOperationMappingMigrationCheckRequest();
        if (checkRequest == null || checkRequest.isB2bMode() != request.isB2bMode()) {
            throw new ApplicationException(String.format("Archive '%s' is not the check archive of an operation mapping in this mode", request.getArchiveName()));
        }
        context.setOperationMappingMigrationCheckRequest(checkRequest);
        context.setCpiResources(checkRequest.getCpiResources());
        if (request.isB2bMode()) {
            licenseService.validateB2BLicenseEndDate(request.getOrganizationId());
            if (!context.isEnableB2bMigration()) {
                throw new ApplicationException("The B2B migration is not enabled in the migration configuration");
            }
        } else {
            TrackedObject operationMapping = trackedObjectDao.getByIdAndOrganizationId(checkRequest.getOperationMappingId(), request.getOrganizationId(),
                request.isUseBatchSqlSession());
            if (operationMapping == null) {
                throw new ApplicationException(String.format("Can't find operation mapping by id '%s'", checkRequest.getOperationMappingId()));
            }
            licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(Collections.singletonList(operationMapping.getGroupId()), TicketType.MIGRATION,
                null, request.getOrganizationId(), request.isUseBatchSqlSession());
        }
        addMappingProgramsToIFlow(context, conversionArchiveData);
    }

    /**
     * The part of migrateOperationMapping after its licence check: the mapping programs of the read check archive
     * added to the iFlow, which is uploaded (and the B2B main iFlow deployed when the configuration asks for it).
     */
    public void addMappingProgramsToIFlow(OperationMappingMigrationProcessContext context, ConversionArchiveData conversionArchiveData) throws Exception {
        OperationMappingMigrationRequest request = context.getOperationMappingMigrationRequest();
        OperationMappingMigrationCheckRequest checkRequest = context.getOperationMappingMigrationCheckRequest();
        if (request.isB2bMode() && checkRequest.getB2bMigrationRequestData().isUseGenericMapping()) {
            return;
        }
        String iflowName = request.isB2bMode() ? request.getIflowName() : context.getIflowTrackedObject().getName();
        String packageTechnicalName = request.isB2bMode() ? request.getPackageTechnicalName()
            : context.getIflowTrackedObject().getDeserializedAdditionalData().getPackageTechnicalName();
        RequestContext requestContext = requestContextCreationService.createRequestContext(context.getTargetAgent());
        IntegrationPackage integrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(requestContext, packageTechnicalName);
        CpiIntegrationObjectData iflow = cpiIntegrationObjectDataRuntimeLoader.getCpiIFlow(context.getTargetAgent(), integrationPackage.getTechnicalName(),
            integrationPackage.getDisplayedName(), integrationPackage.getExternalId(), iflowName);
        if (iflow == null) {
            throw new ApplicationException(String.format("Can't find iFlow '%s' in package '%s'", iflowName, packageTechnicalName));
        }
        context.setStage(MigrationProcessStage.UPLOAD_IFLOW);
        context.setBundledModel(BundledModelUtils.addResourcesAndReplaceBpmnModelIfNecessary(convertResources(conversionArchiveData, null, new MigrationLogData()),
            Collections.emptySet(), cpiIntegrationFlowClient.downloadIFlow(requestContext, integrationPackage.getExternalId(), iflow.getExternalId()), null));
        cpiIntegrationFlowClient.updateArtifact(requestContext, UpdateIFlowRequest.builder()
            .id(iflow.getExternalId())
            .name(iflow.getDisplayedName())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .bundledModel(context.getBundledModel())
            .build());
        context.logProgress(String.format("IFlow '%s' is updated with operation mapping '%s'", iflowName, checkRequest.getOperationMappingId()));
        if (request.isB2bMode() && context.isEnableDeployMainIflow()) {
            cpiIntegrationFlowClient.deployIFlowViaPublicApi(requestContext, iflowName);
            context.logProgress(String.format("IFlow '%s' is triggered for deployment", iflowName));
        }
    }

    /**
     * The agreement of a B2B migration, created or updated, and the B2B scenario of the request in it.
     */
    public void createAgreementAndB2BScenario(@Body OperationMappingMigrationProcessContext context) {
        AgreementKey agreementKey = b2BMigrationService.createOrUpdateAgreement(context);
        context.setAgreementKey(agreementKey);
        if (StringUtils.isNotBlank(context.getOperationMappingMigrationRequest().getB2bScenarioName())) {
            b2BMigrationService.createB2BScenario(context, agreementKey.agreementVersionId());
        }
    }

    /**
     * The operation mapping of the tracked object; the input data of its programs not met yet (by tracked object
     * id) are added to resourceConversionInputDataList and converted into resourceConversionResults.
     */
    public OperationMappingEntity processOperationMapping(MigrationCheckProcessContext migrationCheckProcessContext,
                                                          Agent sourceAgent,
                                                          List<ResourceConversionResult> resourceConversionResults,
                                                          List<ResourceConversionInputData> resourceConversionInputDataList,
                                                          MigrationLogData migrationLogData,
                                                          SharedArtifactRegistry sharedArtifactRegistry,
                                                          TrackedObject operationMappingTrackedObject,
                                                          Set<String> processedResourceTrackedObjectIds,
                                                          Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                          boolean batchMode) {
        OperationMappingEntity operationMappingEntity = new OperationMappingEntity();
        operationMappingEntity.setOperationMappingId(MigrationUtils.buildDesignObjectId(operationMappingTrackedObject));
        operationMappingEntity.setOperationMappingType(OperationMappingEntity.OperationMappingType.ASYNC);
        List<TrackedObject> children = !operationMappingTrackedObject.getChildObjects().isEmpty()
            ? operationMappingTrackedObject.getChildObjects()
            : trackedObjectSearchService.getAllChildObjects(operationMappingTrackedObject.getId(), new HashSet<>(),
                operationMappingTrackedObject.getOrganizationId(), false, Collections.singletonList(TrackedObjectType.DATA_TYPE), batchMode);
        List<ResourceConversionInputData> newInputData = new ArrayList<>();
        for (TrackedObject child : children) {
            if (child.getObjectType() == TrackedObjectType.MESSAGE_MAPPING) {
                operationMappingEntity.getMappingPrograms().add(new MessageMappingEntity(MigrationUtils.buildDesignObjectId(child), MappingProgram.Type.REQUEST));
                if (processedResourceTrackedObjectIds.add(child.getId())) {
                    MessageMappingInputData messageMappingInputData = new MessageMappingInputData();
                    messageMappingInputData.setMessageMappingMetadata(new MessageMappingInputData.MessageMappingMetadata(
                        StringUtils.substringBefore(child.getName(), "|"), child.getDisplayedName(), child.getSwcName()));
                    messageMappingInputData.setPiMessageMappingPayload(readPayload(child, batchMode));
                    // no source reads a mapping's descriptor beyond the archive, which needs the entry: it stays empty
                    messageMappingInputData.setPiMessageMappingDescriptor(new byte[0]);
                    newInputData.add(messageMappingInputData);
                }
            } else if (child.getObjectType() == TrackedObjectType.IMPORTED_ARCHIVE && processedResourceTrackedObjectIds.add(child.getId())) {
                ImportedArchiveInputData importedArchiveInputData = new ImportedArchiveInputData();
                importedArchiveInputData.setImportedArchiveMetadata(new ImportedArchiveInputData.ImportedArchiveMetadata(
                    StringUtils.substringBefore(child.getName(), "|"), child.getDisplayedName(), child.getSwcName()));
                importedArchiveInputData.setImportedArchivePayload(readPayload(child, batchMode));
                newInputData.add(importedArchiveInputData);
            }
        }
        resourceConversionInputDataList.addAll(newInputData);
        resourceConversionResults.addAll(convertResources(newInputData, sharedArtifactRegistry, migrationLogData));
        log.debug("Operation mapping {} of process {}: {} mapping programs, source agent {}", operationMappingTrackedObject.getName(),
            migrationCheckProcessContext != null ? migrationCheckProcessContext.getRequestId() : null,
            operationMappingEntity.getMappingPrograms().size(), sourceAgent != null ? sourceAgent.getId() : null);
        return operationMappingEntity;
    }

    public List<ResourceConversionResult> convertResources(ConversionArchiveData conversionArchiveData, SharedArtifactRegistry sharedArtifactRegistry,
                                                           MigrationLogData migrationLogData) {
        return convertResources(conversionArchiveData.getResourceConversionInputDataList(), sharedArtifactRegistry, migrationLogData);
    }

    /**
     * One bundle file per resource: message mappings and XSLT programs under mapping, imported archives under lib.
     * Java programs need a script that calls them and are left to the user.
     */
    public List<ResourceConversionResult> convertResources(List<ResourceConversionInputData> resourceConversionInputDataList,
                                                           SharedArtifactRegistry sharedArtifactRegistry,
                                                           MigrationLogData migrationLogData) {
        List<ResourceConversionResult> results = new ArrayList<>();
        if (resourceConversionInputDataList == null) {
            return results;
        }
        for (ResourceConversionInputData inputData : resourceConversionInputDataList) {
            switch (inputData.getType()) {
                case MESSAGE_MAPPING -> {
                    MessageMappingInputData messageMappingInputData = (MessageMappingInputData) inputData;
                    String name = messageMappingInputData.getMessageMappingMetadata().getFormattedMessageMappingName();
                    MessageMappingConversionResult result = new MessageMappingConversionResult();
                    result.setMessageMappingNameWithoutExtension(name);
                    result.setResourcePath(String.format("src/main/resources/mapping/%s.mmap", name));
                    result.setPayload(messageMappingInputData.getPiMessageMappingPayload());
                    messageMappingInputData.getMessageTypeWithWsdlList().forEach(messageType -> result.getWsdlPayloads()
                        .put(FileNameFormatter.formatStringForFileName(messageType.getMessageTypeName()) + ".wsdl", messageType.getWsdlPayload()));
                    results.add(result);
                }
                case XSL_PROGRAM -> {
                    ArchiveProgramInputData archiveProgram = (ArchiveProgramInputData) inputData;
                    String name = FileNameFormatter.formatStringForFileName(StringUtils.substringBeforeLast(archiveProgram.getArchiveProgramName(), "."));
                    results.add(new ResourceConversionResult(inputData.getType(), String.format("src/main/resources/mapping/%s.xsl", name), archiveProgram.getArchiveProgramPayload()));
                }
                case IMPORTED_ARCHIVE -> {
                    ImportedArchiveInputData importedArchive = (ImportedArchiveInputData) inputData;
                    String name = importedArchive.getImportedArchiveMetadata().getFormattedName();
                    byte[] sharedPayload = sharedArtifactRegistry != null ? sharedArtifactRegistry.matchWithSharedArtifact(name, TrackedObjectType.ARCHIVE) : null;
                    results.add(new ResourceConversionResult(inputData.getType(), String.format("src/main/resources/lib/%s.jar", name),
                        sharedPayload != null ? sharedPayload : importedArchive.getImportedArchivePayload()));
                }
                case JAVA_PROGRAM -> MigrationLogger.addMessage(migrationLogData, MigrationLogType.MANUAL_ACTION_REQUIRED,
                    MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                    "Java mapping program is called from a Groovy script of a script collection; select the script for it.",
                    ((ArchiveProgramInputData) inputData).getArchiveProgramName());
            }
        }
        return results;
    }

    private byte[] readPayload(TrackedObject trackedObject, boolean batchMode) {
        if (trackedObject.getPayloadId() == null) {
            return null;
        }
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(trackedObject.getPayloadId(), batchMode);
        return blobStoreEntry != null ? blobStoreEntry.getDecompressedPayload() : null;
    }
}
