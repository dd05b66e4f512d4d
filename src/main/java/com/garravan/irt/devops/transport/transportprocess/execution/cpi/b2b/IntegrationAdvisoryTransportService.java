package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.CrossActionsClient;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.entity.crossactions.ImportRequest;
import com.garravan.integration.tpm.entity.crossactions.ImportTaskResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.common.util.retry.RetryResult;
import com.garravan.irt.common.util.retry.RetryUtils;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.b2b.TpmImportTaskParameters;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.service.LicenseService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Runs the integration advisory part (MIGs and MAGs) of a transport process: the versions to
 * transport are read from the source tenant, packed into one archive in the layout of the
 * agreements archive (the version's JSON and its DEP file), uploaded to the target's TPM and
 * imported in one task.
 */
@Slf4j
@Service
public class IntegrationAdvisoryTransportService {

    private static final List<String> UNFINISHED_TASK_STATUSES = List.of("IN_PROCESS", "NEW");

    private final TransportDao transportDao;
    private final RequestContextCreationService requestContextCreationService;
    private final MigClient migClient;
    private final MagClient magClient;
    private final CrossActionsClient crossActionsClient;
    private final TargetTransportItemHandler targetTransportItemHandler;
    private final LicenseService licenseService;
    private final ObjectMapper jsonObjectMapper;
    /**
     * Minutes to wait for the import task, as for the agreements archive.
     */
    private final int b2bImportArchiveTimeout;

    public IntegrationAdvisoryTransportService(
        TransportDao transportDao,
        RequestContextCreationService requestContextCreationService,
        MigClient migClient,
        MagClient magClient,
        CrossActionsClient crossActionsClient,
        TargetTransportItemHandler targetTransportItemHandler,
        LicenseService licenseService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${irt.devops.b2b-import-archive-timeout:5}") int b2bImportArchiveTimeout
    ) {
        this.transportDao = transportDao;
        this.requestContextCreationService = requestContextCreationService;
        this.migClient = migClient;
        this.magClient = magClient;
        this.crossActionsClient = crossActionsClient;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.licenseService = licenseService;
        this.jsonObjectMapper = jsonObjectMapper;
        this.b2bImportArchiveTimeout = b2bImportArchiveTimeout;
    }

    /**
     * Objects already imported before are left as they are. A failure of the archive import marks
     * every object of it and doesn't stop the rest of the transport.
     */
    @Transactional
    public void transport(TransportProcess transportProcess) {
        List<ObjectTransportContext> integrationAdvisoryObjects = transportProcess.getResultItems().stream()
            .filter(objectTransportContext -> objectTransportContext.getSourceTrackedObject() != null
                && TrackedObjectType.getTpmIntegrationAdvisoryObjectTypes().contains(objectTransportContext.getSourceTrackedObjectType()))
            .toList();
        if (integrationAdvisoryObjects.isEmpty()) {
            return;
        }
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        licenseService.validateB2BLicenseEndDate(transport.getOrganizationId());
        boolean batchMode = transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession();

        Map<String, TransportItem> transportItemsMap = Utils.buildIdToObjectMap(transport.getTransportItems(), AbstractEntity::getId);
        RequestContext sourceRequestContext = requestContextCreationService.createRequestContext(
            transportProcess.getStartTransportProcessRequest().getSourceAgent()
        );

        Map<String, byte[]> fileNameToContentMap = new LinkedHashMap<>();
        List<ObjectTransportContext> objectsInArchive = new ArrayList<>();
        for (ObjectTransportContext objectTransportContext : integrationAdvisoryObjects) {
            TransportItem targetTransportItem = transportItemsMap.get(objectTransportContext.getTransportItemId());
            if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
                continue;
            }
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            try {
                addToArchive(fileNameToContentMap, sourceTrackedObject, sourceRequestContext);
                objectsInArchive.add(objectTransportContext);
            } catch (Exception ex) {
                transportProcess.logProgress(String.format("%s '%s' can't be read from the source system: %s",
                    sourceTrackedObject.getObjectType().getTitle(), sourceTrackedObject.getDisplayedName(),
                    ErrorMessageCollector.collectAndConsolidateErrorMessages(ex)));
                new DefaultExceptionHandler().handleException(ex, objectTransportContext);
            }
        }
        if (objectsInArchive.isEmpty()) {
            transportProcess.syncResult();
            return;
        }

        ImportTaskResult importTaskResult;
        try {
            importTaskResult = importArchive(transportProcess, buildArchive(fileNameToContentMap));
        } catch (Exception ex) {
            String errorMessage = String.format("Import of MIGs and MAGs failed: %s", ErrorMessageCollector.collectAndConsolidateErrorMessages(ex));
            transportProcess.logProgress(errorMessage);
            for (ObjectTransportContext objectTransportContext : objectsInArchive) {
                objectTransportContext.setStatus(TransportProcessStatus.FAILED);
                objectTransportContext.setErrorMessage(errorMessage);
            }
            transportProcess.syncResult();
            return;
        }

        for (ObjectTransportContext objectTransportContext : objectsInArchive) {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            TransportItem targetTransportItem = transportItemsMap.get(objectTransportContext.getTransportItemId());
            try {
                ImportTaskResult.LogEntry logEntry = importTaskResult.getLogEntries().get(sourceTrackedObject.getExternalVersionId());
                boolean failed = logEntry != null ? "FAILED".equals(logEntry.getLogStatus()) : !"COMPLETED".equals(importTaskResult.getOverallTaskStatus());
                if (failed) {
                    String errorMessage = logEntry != null && logEntry.getLogMessage() != null
                        ? logEntry.getLogMessage()
                        : String.format("Import task ended with status %s", importTaskResult.getOverallTaskStatus());
                    transportProcess.logProgress(String.format("Import of %s '%s' failed", sourceTrackedObject.getObjectType().getTitle(), sourceTrackedObject.getDisplayedName()));
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(errorMessage);
                    targetTransportItem.setErrorMessage(errorMessage);
                    transportDao.updateTransportItem(targetTransportItem, batchMode);
                    continue;
                }
                transportProcess.logProgress(String.format("%s '%s' is imported", sourceTrackedObject.getObjectType().getTitle(), sourceTrackedObject.getDisplayedName()));
                targetTransportItem.getDeserializedAdditionalData().setObjectDisplayedName(sourceTrackedObject.getDisplayedName());
                targetTransportItemHandler.updateTransportItemAndResultItem(
                    targetTransportItem,
                    objectTransportContext,
                    new Date(),
                    sourceTrackedObject.getName(),
                    () -> new TransportedCpiObject(sourceTrackedObject.getName(), sourceTrackedObject.getObjectType()),
                    false,
                    batchMode
                );
            } catch (Exception ex) {
                new DefaultExceptionHandler().handleException(ex, objectTransportContext);
            } finally {
                transportProcess.syncResult();
            }
        }
    }

    /**
     * The version's JSON under Mig/ or Mag/ and a DEP file naming it.
     */
    private void addToArchive(Map<String, byte[]> fileNameToContentMap, TrackedObject integrationAdvisoryObject, RequestContext sourceRequestContext) {
        String versionId = integrationAdvisoryObject.getExternalVersionId();
        String folder;
        String artifactType;
        String payload;
        if (TrackedObjectType.CLOUD_MIG.equals(integrationAdvisoryObject.getObjectType())) {
            folder = "Mig";
            artifactType = "MIG";
            payload = migClient.getMigVersionInfoById(sourceRequestContext, versionId);
        } else {
            folder = "Mag";
            artifactType = "MAG";
            payload = magClient.getMagVersionInfoById(sourceRequestContext, versionId);
        }
        fileNameToContentMap.put("%s/%s.JSON".formatted(folder, versionId), payload.getBytes(StandardCharsets.UTF_8));
        try {
            fileNameToContentMap.put("%s/%s.DEP".formatted(folder, versionId),
                jsonObjectMapper.writeValueAsBytes(List.of(Map.of("id", versionId, "artifactType", artifactType))));
        } catch (JacksonException ex) {
            throw new ApplicationException("Can't serialize the DEP file of " + integrationAdvisoryObject.getDisplayedName(), ex);
        }
    }

    private static byte[] buildArchive(Map<String, byte[]> fileNameToContentMap) {
        try {
            ByteArrayOutputStream archive = new ByteArrayOutputStream();
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(archive)) {
                for (Map.Entry<String, byte[]> file : fileNameToContentMap.entrySet()) {
                    zipOutputStream.putNextEntry(new ZipEntry(file.getKey()));
                    zipOutputStream.write(file.getValue());
                    zipOutputStream.closeEntry();
                }
            }
            return archive.toByteArray();
        } catch (IOException ex) {
            throw new ApplicationException("Can't build archive: ", ex);
        }
    }

    /**
     * Uploads the archive, starts its import with the landscape's TPM import settings and polls
     * the task every 5 seconds until it ends or the timeout passes.
     */
    private ImportTaskResult importArchive(TransportProcess transportProcess, byte[] archive) {
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(
            transportProcess.getStartTransportProcessRequest().getTargetAgent()
        );
        transportProcess.logProgress("Upload archive with MIGs and MAGs");
        transportProcess.syncResult();
        String importRequestId = crossActionsClient.uploadAgreementsArchive(targetRequestContext, archive);

        ImportRequest importRequest = new ImportRequest();
        importRequest.setAction("IMPORT");
        importRequest.setDescription(transport.getTechnicalTransportId());
        importRequest.setTaskInput(Collections.singletonList(
            new ImportRequest.TaskInputItem(importRequestId, "", "RESOURCE_FILE", "archive.zip", "1.0")
        ));
        importRequest.setTaskParameters(TpmImportTaskParameters.fromLandscapeData(transport.getLandscape().getDeserializedAdditionalData()));
        transportProcess.logProgress("Execute import request with MIGs and MAGs");
        transportProcess.syncResult();
        String taskId = crossActionsClient.executeAgreementsArchiveImport(targetRequestContext, importRequest);

        RetryResult<ImportTaskResult> retryResult = RetryUtils.executeInCurrentThreadPeriodically(
            retryTaskProgress -> crossActionsClient.getTaskStatus(targetRequestContext, taskId),
            importTaskResult -> !UNFINISHED_TASK_STATUSES.contains(importTaskResult.getOverallTaskStatus()),
            0, 5, b2bImportArchiveTimeout * 60L, TimeUnit.SECONDS
        );
        ImportTaskResult importTaskResult = retryResult.result();
        transportProcess.logProgress(String.format("Import task of MIGs and MAGs ended with status %s in %d seconds",
            importTaskResult.getOverallTaskStatus(), retryResult.timePassedMillis() / 1000));
        transportProcess.syncResult();
        return importTaskResult;
    }
}
