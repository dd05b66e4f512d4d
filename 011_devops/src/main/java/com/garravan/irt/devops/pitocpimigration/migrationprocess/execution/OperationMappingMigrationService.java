package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConversionResult;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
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
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The operation mappings of a migration: reads the mapping programs of a PI operation mapping (its message
 * mappings and imported archives among its children in the change tracking) with their payloads, and converts
 * them into the resources of the iFlow bundle.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OperationMappingMigrationService {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final BlobStoreEntryDao blobStoreEntryDao;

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
        List<TrackedObject> children = operationMappingTrackedObject.getChildObjects() != null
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
