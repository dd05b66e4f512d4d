/*
 * Builds and reads zip archives of conversion input under a directory taken from configuration.
 * Three builders wrap their inputs in a ConversionArchiveData, together with this component's
 * mapper and directory, and let it write the archive; they differ in the identifier, archive name
 * and counter they pass. A pipeline-all builder packs existing per-iFlow archives from the same
 * directory into one zip together with the serialized request, and getMigrationCheckRequestByPath
 * reads that request JSON back from a directory. A debugging helper adds a bundled model to an
 * existing zip through a temporary file.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationResult;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ConversionArchiveData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ResourceConversionInputData;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;

@Slf4j
@Component
class ConversionArchiveDataComponent {

    @Getter
    private final String piToCpiArchivesPath;

    @Getter
    private final ObjectMapper objectMapper;

    /**
     * The directory comes from irt.config.pi-to-cpi-archives and falls back to the relative path
     * "pi-to-cpi-archives"; the mapper is the bean qualified as jsonObjectMapperWithIndentOutput
     * and is used both to write and to read request JSON.
     */
    public ConversionArchiveDataComponent(
            @Value("${irt.config.pi-to-cpi-archives:pi-to-cpi-archives}") String piToCpiArchivesPath,
            @Qualifier("jsonObjectMapperWithIndentOutput") ObjectMapper objectMapper
    ) {
        this.piToCpiArchivesPath = piToCpiArchivesPath;
        this.objectMapper = objectMapper;
    }

    public String buildArchiveForIntegrationObject(
            MigrationCheckRequest migrationCheckRequest,
            String iflowTechnicalName,
            List<ResourceConversionInputData> resourceConversionInputDataList,
            ConversionInputData conversionInputData,
            int createdArchivesCounter
    ) throws IOException {
        // The integrated configuration's ID, as a string, is the identifier given to the archive
        // data; the caller's counter is passed through to buildArchive unchanged.
        ConversionArchiveData conversionArchiveData = new ConversionArchiveData(
            migrationCheckRequest,
            resourceConversionInputDataList,
            conversionInputData,
            conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString(),
            objectMapper,
            piToCpiArchivesPath
        );
        return conversionArchiveData.buildArchive(iflowTechnicalName, createdArchivesCounter);
    }

    public String buildArchiveForOperationMapping(
            OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest,
            String iflowTrackedObjectName,
            List<ResourceConversionInputData> resourceConversionInputDataList,
            TrackedObject operationMappingTrackedObject,
            OperationMappingEntity operationMappingEntity
    ) throws IOException {
        // The identifier is the part of the tracked object's name before the first "|", e.g.
        // "OM_Order|urn:ns" gives "OM_Order". StringUtils.split drops empty tokens, so a name
        // starting with "|" yields the next segment. The counter is fixed at 1.
        ConversionArchiveData conversionArchiveData = new ConversionArchiveData(
            operationMappingMigrationCheckRequest,
            resourceConversionInputDataList,
            operationMappingEntity,
            StringUtils.split(operationMappingTrackedObject.getName(), "|")[0],
            objectMapper,
            piToCpiArchivesPath
        );
        return conversionArchiveData.buildArchive(iflowTrackedObjectName, 1);
    }

    public String buildArchiveForB2BMigration(
            OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest,
            List<ResourceConversionInputData> resourceConversionInputDataList,
            TrackedObject operationMappingTrackedObject,
            OperationMappingEntity operationMappingEntity
    ) throws IOException {
        ConversionArchiveData conversionArchiveData = new ConversionArchiveData(
            operationMappingMigrationCheckRequest,
            resourceConversionInputDataList,
            operationMappingEntity,
            StringUtils.split(operationMappingTrackedObject.getName(), "|")[0],
            objectMapper,
            piToCpiArchivesPath
        );
        // Unlike the operation mapping variant, the archive is named after the whole tracked
        // object name, made file-name safe, rather than after an iFlow name.
        String operationMappingFormattedName = FileNameFormatter.formatStringForFileName(operationMappingTrackedObject.getName());
        return conversionArchiveData.buildArchive(operationMappingFormattedName, 1);
    }

    public void writeBundledModelToArchiveForDebugging(
            ZipFile zipFile,
            byte[] bundledModel,
            String iflowTechnicalName
    ) throws IOException {
        // Kept null until creation succeeds so the finally block only deletes a file this call
        // created.
        File bundledArchive = null;
        try {
            // Files.createFile fails if "<iflowTechnicalName>.zip" already exists in the
            // directory; that failure, like any other here, is only logged as a warning and the
            // method returns normally.
            bundledArchive = Files.createFile(Paths.get(piToCpiArchivesPath, String.format("%s.zip", iflowTechnicalName))).toFile();
            FileUtils.writeByteArrayToFile(bundledArchive, bundledModel);
            zipFile.addFile(bundledArchive);
        } catch (Exception ex) {
            log.warn(String.format("Can't add bundledArchive to %s", zipFile.getFile().getName()), ex);
        } finally {
            if (bundledArchive != null) {
                // The temporary file is removed whether or not it was added; an IOException from
                // the delete is not caught and propagates to the caller.
                Files.deleteIfExists(bundledArchive.toPath());
            }
        }
    }

    public String buildArchiveForPipelineAllProfile(
            List<MigrationResult.IFlowMigrationResult> iFlowMigrationResults,
            MigrationCheckRequest migrationCheckRequest
    ) throws IOException {
        // The request's prefix is cut to at most 218 characters before the "-PIPELINE_ALL-" suffix
        // and a formatted timestamp are appended.
        String truncatedTechnicalNamePrefix = StringUtils.truncate(migrationCheckRequest.getIflowTechnicalNamePrefix(), 218);
        String archiveName = String.format(
                "%s-PIPELINE_ALL-%s.zip",
                truncatedTechnicalNamePrefix,
                FileNameFormatter.formatStringForFileName(ConversionArchiveData.DATE_FORMAT_FOR_FILE_NAME.format(new Date()))
        );
        // try-with-resources closes the zip stream before the file stream, so the zip is finished
        // before the file is released.
        try (FileOutputStream fout = new FileOutputStream(Paths.get(piToCpiArchivesPath, archiveName).toFile());
            ZipOutputStream zout = new ZipOutputStream(fout)) {

            for (MigrationResult.IFlowMigrationResult iFlowMigrationResult : iFlowMigrationResults) {
                // Excluded iFlows are skipped and their per-iFlow archives are neither packed nor
                // deleted; results with no migration data are packed.
                if (iFlowMigrationResult.getIflowMigrationData() != null && iFlowMigrationResult.getIflowMigrationData().isExcluded()) {
                    continue;
                }
                File archiveForSingleIFlowMigrationResult = Paths.get(piToCpiArchivesPath, iFlowMigrationResult.getInputDataArchiveName()).toFile();
                // Each per-iFlow archive is read fully into memory and stored as a nested zip
                // entry under its own file name. The source file is deleted only after its entry
                // is closed, and the boolean result of delete is ignored.
                byte[] data = FileUtils.readFileToByteArray(archiveForSingleIFlowMigrationResult);
                ZipEntry zipEntry = new ZipEntry(iFlowMigrationResult.getInputDataArchiveName());
                zout.putNextEntry(zipEntry);
                zout.write(data);
                zout.closeEntry();
                archiveForSingleIFlowMigrationResult.delete();
            }
            // The request JSON is written last under the fixed name that
            // getMigrationCheckRequestByPath looks for.
            ZipEntry zipEntry = new ZipEntry("migration-check-request.json");
            zout.putNextEntry(zipEntry);
            zout.write(objectMapper.writeValueAsBytes(migrationCheckRequest));
            zout.closeEntry();
        }
        return archiveName;
    }

    public MigrationCheckRequest getMigrationCheckRequestByPath(
            String inputArchivePath
    ) throws IOException {
        // inputArchivePath is treated as a directory; the request file is resolved inside it, so
        // an archive must be extracted before this is called.
        File file = Paths.get(inputArchivePath, "migration-check-request.json").toFile();
        byte[] migrationCheckRequestBytes = FileUtils.readFileToByteArray(file);
        return objectMapper.readValue(
                migrationCheckRequestBytes,
                MigrationCheckRequest.class
        );
    }

}
