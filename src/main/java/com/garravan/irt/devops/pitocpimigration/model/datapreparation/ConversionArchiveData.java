/*
 * Moves the inputs of one conversion between memory and a zip archive, and rebuilds them from an
 * unzipped copy of that archive's folder tree. buildArchive writes the root request JSON files,
 * then each resource (message mappings, archive programs, imported archives) under its own folder,
 * then the conversion input and the operation mapping entity. The request, conversion and mapping
 * writers skip when their data is null. parseFolder reverses this: it reads the requests and the
 * conversion and operation-mapping folders first, because the archive-program reader looks up
 * program names in that data, and then the three resource folders in a fixed order. Folder and
 * file names used by the writers must match what the readers look for, and every named file read
 * goes through resolveFileInFolder, which rejects names that resolve outside their folder.
 */
package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ArchiveProgramEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.CpiFunctionLibraryEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ExternalDefinitionEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageTypeWithWsdl;
import com.garravan.irt.devops.pitocpimigration.model.mapping.PiFunctionLibrary;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

import tools.jackson.databind.ObjectMapper;

/**
 * Carries one conversion job, either for an integrated configuration (MigrationCheckRequest plus
 * ConversionInputData) or for an operation mapping (OperationMappingMigrationCheckRequest plus
 * OperationMappingEntity), together with the resource inputs both kinds share; fields that neither
 * constructor fills stay null, and the matching write step is then skipped.
 */
@Slf4j
public class ConversionArchiveData {

    /**
     * Pattern for the timestamp placed in archive names; FastDateFormat is immutable and
     * thread-safe, so one shared instance serves concurrent buildArchive calls. The formatted
     * value still passes through formatStringForFileName before use.
     */
    public static final FastDateFormat DATE_FORMAT_FOR_FILE_NAME = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss");

    /**
     * Fixed file names inside each resource folder; writers and readers use the same constant, so
     * a file only survives a round trip if both sides keep that shared name.
     */
    private static final String MESSAGE_MAPPING_DESCRIPTOR_XML = "message-mapping-descriptor.xml";
    private static final String MESSAGE_MAPPING_PAYLOAD_XML = "message-mapping-payload.xml";

    private static final String ARCHIVE_PROGRAM_PAYLOAD_XML = "archive-program-payload.xml";
    private static final String IMPORTED_ARCHIVE_PAYLOAD_XML = "imported-archive-payload.xml";

    private static final String FUNCTION_LIBRARY_XML = "function-library.xml";
    private static final String ESR_OBJECT_JSON = "esr-object.json";
    private static final String MESSAGE_MAPPING_METADATA = "message-mapping-metadata.json";
    private static final String IMPORTED_ARCHIVE_METADATA = "imported-archive-metadata.json";
    private static final String EXTERNAL_DEFINITION_METADATA = "external-definition-metadata.json";
    private static final String RFC_MESSAGE_XML = "rfc-message.xml";
    private static final String RFC_MESSAGE_OID_TXT = "rfc-message-oid.txt";
    private static final String XI_OBJECT_PAYLOAD_XML = "xi-object-payload.xml";
    private static final String WSDL_PAYLOAD_XML = "wsdl-payload.xml";
    private static final String CONVERSION_INPUT_METADATA_JSON = "conversion-input-metadata.json";
    private static final String OPERATION_MAPPING_ENTITY_JSON = "operation-mapping-entity.json";
    private static final String PI_FUNCTION_LIBRARY_METADATA = "pi-function-library-metadata.json";

    /**
     * Root-level entry holding the serialized MigrationCheckRequest; being public, other classes
     * can name the same root entry.
     */
    public static final String MIGRATION_CHECK_REQUEST_JSON = "migration-check-request.json";

    /**
     * Root-level entry for the operation-mapping request, written only when such a request is set.
     */
    private static final String OPERATION_MAPPING_MIGRATION_CHECK_REQUEST_JSON = "operation-mapping-migration-check-request.json";

    /**
     * Name of the migrated object; set by the first two constructors, and in parseFolder replaced
     * by the integrated configuration ID when conversion data is present, otherwise left null.
     */
    @Getter
    private String objectName;
    @Getter
    private MigrationCheckRequest migrationCheckRequest;

    @Getter
    private OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest;

    /**
     * Message mappings, archive programs and imported archives in one list; the writer dispatches
     * on getType() and casts, so each element's reported type must match its runtime class or the
     * cast fails.
     */
    @Getter
    private List<ResourceConversionInputData> resourceConversionInputDataList;
    @Getter
    private ConversionInputData conversionInputData;
    @Getter
    private OperationMappingEntity operationMappingEntity;
    /**
     * Shared mapper for every JSON entry written and read.
     */
    @Getter
    private ObjectMapper objectMapper;

    /**
     * Output folder for buildArchive and, for parseFolder, the root of the unzipped tree being
     * read.
     */
    @Getter
    private String basePath;


    /**
     * Integrated-configuration case: the operation-mapping request and entity stay null, so
     * buildArchive writes no operation-mapping files.
     */
    public ConversionArchiveData(
        MigrationCheckRequest migrationCheckRequest,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        ConversionInputData conversionInputData,
        String objectName,
        ObjectMapper objectMapper,
        String basePath
    ) {
        this.migrationCheckRequest = migrationCheckRequest;
        this.resourceConversionInputDataList = resourceConversionInputDataList;
        this.conversionInputData = conversionInputData;
        this.objectName = objectName;
        this.objectMapper = objectMapper;
        this.basePath = basePath;
    }

    /**
     * Operation-mapping case: migrationCheckRequest and conversionInputData stay null, so the root
     * request JSON and the conversion folder are left out of the archive.
     */
    public ConversionArchiveData(
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        OperationMappingEntity operationMappingEntity,
        String objectName,
        ObjectMapper objectMapper,
        String basePath
    ) {
        this.operationMappingMigrationCheckRequest = operationMappingMigrationCheckRequest;
        this.resourceConversionInputDataList = resourceConversionInputDataList;
        this.operationMappingEntity = operationMappingEntity;
        this.objectName = objectName;
        this.objectMapper = objectMapper;
        this.basePath = basePath;
    }

    /**
     * Bare instance for parseFolder, which fills the remaining fields by reading files.
     */
    public ConversionArchiveData(
        String basePath,
        ObjectMapper objectMapper
    ) {
        this.basePath = basePath;
        this.objectMapper = objectMapper;
    }

    /**
     * Reads an unzipped archive tree rooted at basePath back into an instance; a missing required
     * file or malformed JSON surfaces as an exception from the readers.
     */
    public static ConversionArchiveData parseFolder(String basePath, ObjectMapper objectMapper) throws Exception {
        ConversionArchiveData conversionArchiveData = new ConversionArchiveData(basePath, objectMapper);
        conversionArchiveData.basePath = basePath;
        conversionArchiveData.objectMapper = objectMapper;
        // Fields must be loaded before initIcoName, which reads conversionInputData.
        conversionArchiveData.initMainFields(basePath);
        // Passing the instance itself means the null check and the ID read look at the same
        // object.
        conversionArchiveData.initIcoName(conversionArchiveData);
        return conversionArchiveData;
    }

    /**
     * Writes one zip into basePath named from the technical name, the current time and the
     * counter, and returns only the file name, not the full path. Example: name "OrderFlow" and
     * counter 3 give "OrderFlow-<formatted time>-3.zip"; since the time has only second precision,
     * a different counter keeps two archives built in the same second apart.
     */
    public String buildArchive(String iflowTechnicalName, int createdArchivesCounter) throws IOException {
        File directory = new File(basePath);
        // mkdir creates only the last path element, so the parent of basePath must already exist;
        // otherwise the FileOutputStream below throws because the folder is absent.
        if (!directory.exists()) {
            directory.mkdir();
        }
        // Keeps at most the first 228 characters, leaving room in the file name for the timestamp,
        // counter and ".zip"; a 300-character name keeps its first 228.
        String truncatedTechnicalName = StringUtils.truncate(iflowTechnicalName, 228);
        String archiveName = String.format(
            "%s-%s-%d.zip",
            truncatedTechnicalName,
            FileNameFormatter.formatStringForFileName(DATE_FORMAT_FOR_FILE_NAME.format(new Date())),
            createdArchivesCounter
        );
        Path archivePath = Paths.get(directory.getPath(), archiveName);
        // Resources close in reverse order, so the ZipOutputStream finishes the archive before the
        // file stream closes; an exception midway still closes both but leaves a partial file on
        // disk.
        try (
            FileOutputStream fout = new FileOutputStream(archivePath.toString());
            ZipOutputStream zout = new ZipOutputStream(fout)
        ) {
            // parseFolder reads by path, so entry order inside the zip only fixes the file layout,
            // not how it is read back.
            writeMigrationCheckRequest(zout);
            writeOperationMappingMigrationCheckRequest(zout);
            writeResourceConversionInputData(zout);
            writeConversionInputData(zout);
            writeOperationMappingEntity(zout);
        }
        return archiveName;
    }

    /**
     * Only for the integrated-configuration case: objectName becomes the integrated configuration
     * ID as a string; otherwise objectName is left unchanged.
     */
    private void initIcoName(ConversionArchiveData conversionArchiveData) {
        if (conversionArchiveData.getConversionInputData() != null) {
            this.objectName = this.conversionInputData
                .getIntegratedConfiguration()
                .getIntegratedConfigurationID()
                .toString();
        }
    }

    /**
     * Order matters: conversionInputData and operationMappingEntity are read first because
     * buildArchiveProgramInputDataList looks up program names in them. Resources are then appended
     * as message mappings, archive programs and imported archives, which also fixes their order in
     * the list.
     */
    private void initMainFields(String unzippedFolderPath) throws Exception {
        this.migrationCheckRequest = readMigrationCheckRequest(Paths.get(unzippedFolderPath));
        this.operationMappingMigrationCheckRequest = readOperationMappingMigrationCheckRequest(Paths.get(unzippedFolderPath));
        // Subfolders are resolved under the unzipped root; a missing "conversion" or
        // "operation-mapping" folder yields null instead of failing.
        this.conversionInputData = buildConversionInputData(Paths.get(unzippedFolderPath, "conversion"));
        this.operationMappingEntity = buildOperationMappingEntity(Paths.get(unzippedFolderPath, "operation-mapping"));
        this.resourceConversionInputDataList = new ArrayList<>();
        this.resourceConversionInputDataList.addAll(
            buildMessageMappingTestDataList(
                Paths.get(unzippedFolderPath, "message-mappings")
            )
        );
        this.resourceConversionInputDataList.addAll(
            buildArchiveProgramInputDataList(
                Paths.get(unzippedFolderPath, "archive-programs")
            )
        );
        this.resourceConversionInputDataList.addAll(
            buildImportedArchiveInputDataList(
                Paths.get(unzippedFolderPath, "imported-archives")
            )
        );
    }

    /**
     * Skipped when there is no request or when its profile type is PIPELINE_ALL, so such archives
     * carry no root request file and parse back with a null request.
     */
    private void writeMigrationCheckRequest(ZipOutputStream zout) throws IOException {
        if (migrationCheckRequest == null || ProfileType.PIPELINE_ALL.equals(migrationCheckRequest.getMigrationOptions().getProfileType())) {
            return;
        }
        addEntryToArchive(
            zout,
            MIGRATION_CHECK_REQUEST_JSON,
            objectMapper.writeValueAsBytes(migrationCheckRequest)
        );
    }

    private void writeOperationMappingMigrationCheckRequest(ZipOutputStream zout) throws IOException {
        if (operationMappingMigrationCheckRequest == null) {
            return;
        }
        addEntryToArchive(
            zout,
            OPERATION_MAPPING_MIGRATION_CHECK_REQUEST_JSON,
            objectMapper.writeValueAsBytes(operationMappingMigrationCheckRequest)
        );
    }

    /**
     * Archive programs go to archive-programs/<formatted name>/ with one payload file; the shared
     * set of base paths stops a second program with the same formatted name from adding the same
     * entry again, which ZipOutputStream would reject with a ZipException.
     */
    private void writeArchiveProgramInputData(
        ArchiveProgramInputData archiveProgramInputData,
        ZipOutputStream zout,
        Set<String> archiveProgramBasePaths
    ) throws IOException {
        // The program's full name is passed through formatStringForFileName here. On read, directory names are
        // looked up through formatStringForFileName of the full name, so the two must yield the
        // same string for a round trip to work.
        String archiveProgramBasePath = String.format("archive-programs/%s", FileNameFormatter.formatStringForFileName(archiveProgramInputData.getArchiveProgramName()));
        if (archiveProgramBasePaths.contains(archiveProgramBasePath)) {
            return;
        }
        archiveProgramBasePaths.add(archiveProgramBasePath);
        addEntryToArchive(
            zout,
            String.format("%s/%s", archiveProgramBasePath, ARCHIVE_PROGRAM_PAYLOAD_XML),
            archiveProgramInputData.getArchiveProgramPayload()
        );
    }

    /**
     * Imported archives use the metadata's formatted name as folder and write metadata then
     * payload; the set shared with the other writers skips repeats of the same folder.
     */
    private void writeImportedArchiveInputData(
        ZipOutputStream zout,
        Set<String> archiveProgramBasePaths,
        ImportedArchiveInputData importedArchiveInputData
    ) throws IOException {
        String importedArchiveBasePath = String.format("imported-archives/%s", importedArchiveInputData.getImportedArchiveMetadata().getFormattedName());
        if (archiveProgramBasePaths.contains(importedArchiveBasePath)) {
            return;
        }
        archiveProgramBasePaths.add(importedArchiveBasePath);
        addEntryToArchive(
            zout,
            String.format("%s/%s", importedArchiveBasePath, IMPORTED_ARCHIVE_METADATA),
            objectMapper.writeValueAsBytes(importedArchiveInputData.getImportedArchiveMetadata())
        );
        addEntryToArchive(
            zout,
            String.format("%s/%s", importedArchiveBasePath, IMPORTED_ARCHIVE_PAYLOAD_XML),
            importedArchiveInputData.getImportedArchivePayload()
        );
    }

    /**
     * One set serves all resource kinds; the folder prefixes differ per kind, so only repeats
     * within the same kind collide, and the first element with a given path is the one written.
     */
    private void writeResourceConversionInputData(ZipOutputStream zout) throws IOException {
        Set<String> basePaths = new HashSet<>();
        for (ResourceConversionInputData resourceConversionInputData : resourceConversionInputDataList) {
            // The switch has no default branch, so an element of any other type is not written at
            // all.
            switch (resourceConversionInputData.getType()) {
                case MESSAGE_MAPPING -> writeMessageMappingInputData((MessageMappingInputData) resourceConversionInputData, basePaths, zout);
                case JAVA_PROGRAM, XSL_PROGRAM -> writeArchiveProgramInputData((ArchiveProgramInputData) resourceConversionInputData, zout, basePaths);
                case IMPORTED_ARCHIVE -> writeImportedArchiveInputData(zout, basePaths, (ImportedArchiveInputData) resourceConversionInputData);
            }
        }
    }

    /**
     * Writes a message mapping and its dependencies under message-mappings/<formatted mapping
     * name>/: metadata, descriptor and payload, then one subfolder per external definition, PI
     * function library and RFC message and message type, plus one flat file per IDoc.
     */
    private void writeMessageMappingInputData(
        MessageMappingInputData messageMappingInputData,
        Set<String> messageMappingBasePaths,
        ZipOutputStream zout
    ) throws IOException {
        String messageMappingBasePath = String.format("message-mappings/%s", messageMappingInputData.getMessageMappingMetadata().getFormattedMessageMappingName());
        if (messageMappingBasePaths.contains(messageMappingBasePath)) {
            return;
        }
        messageMappingBasePaths.add(messageMappingBasePath);
        addEntryToArchive(
            zout,
            String.format("%s/%s", messageMappingBasePath, MESSAGE_MAPPING_METADATA),
            objectMapper.writeValueAsBytes(messageMappingInputData.getMessageMappingMetadata())
        );
        addEntryToArchive(
            zout,
            String.format("%s/%s", messageMappingBasePath, MESSAGE_MAPPING_DESCRIPTOR_XML),
            messageMappingInputData.getPiMessageMappingDescriptor()
        );
        addEntryToArchive(
            zout,
            String.format("%s/%s", messageMappingBasePath, MESSAGE_MAPPING_PAYLOAD_XML),
            messageMappingInputData.getPiMessageMappingPayload()
        );
        // Each external definition goes to EXTERNAL_DEFINITION/<formatted name>/ with its XI
        // object payload, an optional WSDL and its metadata; the reader expects the WSDL only when
        // the metadata's hasExternalImports flag is set.
        for (ExternalDefinitionEntity externalDefinitionEntity : messageMappingInputData.getExternalDefinitionPayloads()) {
            String externalDefinitionName = FileNameFormatter.formatStringForFileName(externalDefinitionEntity.getExternalDefinitionMetadata().getName());
            addEntryToArchive(
                zout,
                String.format("%s/EXTERNAL_DEFINITION/%s/%s", messageMappingBasePath, externalDefinitionName, XI_OBJECT_PAYLOAD_XML),
                externalDefinitionEntity.getXiObjectPayload()
            );
            // No WSDL file is written when the payload is null.
            if (externalDefinitionEntity.getExternalWsdlPayload() != null) {
                addEntryToArchive(
                    zout,
                    String.format("%s/EXTERNAL_DEFINITION/%s/%s", messageMappingBasePath, externalDefinitionName, WSDL_PAYLOAD_XML),
                    externalDefinitionEntity.getExternalWsdlPayload()
                );
            }
            addEntryToArchive(
                zout,
                String.format("%s/EXTERNAL_DEFINITION/%s/%s", messageMappingBasePath, externalDefinitionName, EXTERNAL_DEFINITION_METADATA),
                objectMapper.writeValueAsBytes(externalDefinitionEntity.getExternalDefinitionMetadata())
            );
        }
        // PI function library folders are named after the formatted full name and hold the
        // library's JSON, its XML payload and a nested file for each CPI library entity.
        for (PiFunctionLibrary piFunctionLibrary : messageMappingInputData.getPiFunctionLibraries()) {
            String piFunctionLibraryEntityFolderName = FileNameFormatter.formatStringForFileName(piFunctionLibrary.getFullName());
            addEntryToArchive(
                zout,
                String.format("%s/PI_FUNCTION_LIBRARY/%s/%s", messageMappingBasePath, piFunctionLibraryEntityFolderName, PI_FUNCTION_LIBRARY_METADATA),
                objectMapper.writeValueAsBytes(piFunctionLibrary)
            );
            addEntryToArchive(
                zout,
                String.format("%s/PI_FUNCTION_LIBRARY/%s/%s", messageMappingBasePath, piFunctionLibraryEntityFolderName, FUNCTION_LIBRARY_XML),
                piFunctionLibrary.getFunctionLibraryPayload()
            );
            // Copying into a LinkedHashSet drops entities equal to earlier ones while keeping
            // first-seen order, so repeated entities do not produce duplicate zip entry names.
            Set<CpiFunctionLibraryEntity> cpiFunctionLibraryEntities = new LinkedHashSet<>(piFunctionLibrary.getCpiFunctionLibraryEntities());
            for (CpiFunctionLibraryEntity cpiFunctionLibraryEntity : cpiFunctionLibraryEntities) {
                addEntryToArchive(
                    zout,
                    String.format(
                        "%s/PI_FUNCTION_LIBRARY/%s/%s/%s",
                        messageMappingBasePath,
                        piFunctionLibraryEntityFolderName,
                        cpiFunctionLibraryEntity.getFunctionLibrariesName(),
                        cpiFunctionLibraryEntity.getFileName()
                    ),
                    cpiFunctionLibraryEntity.getPayload()
                );
            }
        }
        // IDoc payloads are flat files named <name>.xml under IDOC/, with no per-IDoc folder.
        for (PayloadEntity idocPayloadEntity : messageMappingInputData.getIDocPayloads()) {
            addEntryToArchive(
                zout,
                String.format("%s/IDOC/%s.xml", messageMappingBasePath, idocPayloadEntity.getName()),
                idocPayloadEntity.getPayload()
            );
        }
        // Each RFC message gets RFC_MESSAGE/<payload name>/ with the XML and a text file holding
        // its map key as UTF-8, from which the reader rebuilds the OID-to-payload map.
        for (Map.Entry<String, PayloadEntity> entry : messageMappingInputData.getRfcMessageOidToRfcMessagePayloadMap().entrySet()) {
            String rfcMessageOid = entry.getKey();
            PayloadEntity payloadEntity = entry.getValue();
            addEntryToArchive(
                zout,
                String.format("%s/RFC_MESSAGE/%s/%s", messageMappingBasePath, payloadEntity.getName(), RFC_MESSAGE_XML),
                payloadEntity.getPayload()
            );
            addEntryToArchive(
                zout,
                String.format("%s/RFC_MESSAGE/%s/%s", messageMappingBasePath, payloadEntity.getName(), RFC_MESSAGE_OID_TXT),
                rfcMessageOid.getBytes(StandardCharsets.UTF_8)
            );
        }

        // Message types use the formatted type name as folder and always write both the XI object
        // payload and the WSDL; the reader requires both files.
        for (MessageTypeWithWsdl messageTypeWithWsdl : messageMappingInputData.getMessageTypeWithWsdlList()) {
            String messageTypeName = FileNameFormatter.formatStringForFileName(messageTypeWithWsdl.getMessageTypeName());
            addEntryToArchive(
                zout,
                String.format("%s/MESSAGE_TYPE/%s/%s", messageMappingBasePath, messageTypeName, XI_OBJECT_PAYLOAD_XML),
                messageTypeWithWsdl.getXiObjectPayload()
            );
            addEntryToArchive(
                zout,
                String.format("%s/MESSAGE_TYPE/%s/%s", messageMappingBasePath, messageTypeName, WSDL_PAYLOAD_XML),
                messageTypeWithWsdl.getWsdlPayload()
            );
        }
    }

    /**
     * The conversion input is flattened first: the flat form is serialized as
     * conversion-input-metadata.json and each entry of its payloads map becomes conversion/<key>.
     */
    private void writeConversionInputData(ZipOutputStream zout) throws IOException {
        if (conversionInputData == null) {
            return;
        }
        FlatConversionInputData flatConversionInputData = new FlatConversionInputData(conversionInputData);
        addEntryToArchive(
            zout,
            String.format("conversion/%s", CONVERSION_INPUT_METADATA_JSON),
            objectMapper.writeValueAsBytes(flatConversionInputData)
        );
        // Keys become entry names unchanged, so a key containing slashes produces nested paths in
        // the zip.
        for (Map.Entry<String, byte[]> entry : flatConversionInputData.getPayloadsMap().entrySet()) {
            addEntryToArchive(
                zout,
                String.format("conversion/%s", entry.getKey()),
                entry.getValue()
            );
        }
    }

    /**
     * Written only in the operation-mapping case, as a single JSON under operation-mapping/.
     */
    private void writeOperationMappingEntity(ZipOutputStream zout) throws IOException {
        if (operationMappingEntity == null) {
            return;
        }
        addEntryToArchive(
            zout,
            String.format("operation-mapping/%s", OPERATION_MAPPING_ENTITY_JSON),
            objectMapper.writeValueAsBytes(operationMappingEntity)
        );
    }

    /**
     * Root request files are optional: an absent file returns null rather than failing, while a
     * present but malformed file throws from the ObjectMapper.
     */
    private MigrationCheckRequest readMigrationCheckRequest(Path folderPath) throws IOException {
        File file = Paths.get(folderPath.toString(), MIGRATION_CHECK_REQUEST_JSON).toFile();
        if (!file.exists()) {
            return null;
        }
        byte[] migrationCheckRequestBytes = FileUtils.readFileToByteArray(file);
        return objectMapper.readValue(migrationCheckRequestBytes, MigrationCheckRequest.class);
    }

    /**
     * Same rule as readMigrationCheckRequest, applied to the operation-mapping request.
     */
    private OperationMappingMigrationCheckRequest readOperationMappingMigrationCheckRequest(Path folderPath) throws IOException {
        File file = Paths.get(folderPath.toString(), OPERATION_MAPPING_MIGRATION_CHECK_REQUEST_JSON).toFile();
        if (!file.exists()) {
            return null;
        }
        byte[] operationMappingMigrationCheckRequestBytes = FileUtils.readFileToByteArray(file);
        return objectMapper.readValue(
            operationMappingMigrationCheckRequestBytes,
            OperationMappingMigrationCheckRequest.class
        );
    }

    /**
     * Rebuilds archive programs from archive-programs/<dir>/; each directory name is matched
     * against the formatted full names of ARCHIVE_PROGRAM mapping programs in the loaded operation
     * mappings, so this must run after conversionInputData and operationMappingEntity are set.
     */
    private List<ResourceConversionInputData> buildArchiveProgramInputDataList(Path folderPath) throws IOException {
        // listFiles returns null when the folder is absent or cannot be read, which gives an empty
        // list.
        File[] archiveProgramsDirectories = folderPath.toFile().listFiles(File::isDirectory);
        if (archiveProgramsDirectories == null) {
            return Collections.emptyList();
        }
        // Conversion data holds a map of operation mappings; without it the single
        // operationMappingEntity is used as the only source.
        Collection<OperationMappingEntity> operationMappingEntities;
        if (conversionInputData != null) {
            operationMappingEntities = conversionInputData.getOperationMappingEntityMap().values();
        } else {
            operationMappingEntities = Collections.singleton(operationMappingEntity);
        }
        // Keyed by formatted full name, the same form used for folder names on write; when two
        // programs format to the same key, the first one found is kept.
        Map<String, ArchiveProgramEntity> archiveProgramEntityMap = operationMappingEntities.stream()
            .flatMap(operationMappingEntity -> operationMappingEntity.getMappingPrograms().stream())
            .filter(mappingProgram -> mappingProgram.getMappingProgramType().equals("ARCHIVE_PROGRAM"))
            .map(mappingProgram -> (ArchiveProgramEntity) mappingProgram)
            .collect(Collectors.toMap(
                archiveProgramEntity -> FileNameFormatter.formatStringForFileName(archiveProgramEntity.getFullName()),
                Function.identity(),
                (o1, o2) -> o1
            ));
        List<ResourceConversionInputData> archiveProgramInputDataList = new ArrayList<>();
        for (File archiveProgramDirectory : archiveProgramsDirectories) {
            String directoryName = archiveProgramDirectory.getName();
            String archiveProgramDirectoryPath = archiveProgramDirectory.getPath();
            // The directory name selects the entity, and the entity's unformatted full name is
            // what the input data stores and what decides the program type.
            String archiveProgramFullName = archiveProgramEntityMap.get(directoryName).getFullName();

            // Only "xsl" and "class" are accepted; any other returned type stops the whole parse
            // with an ApplicationException.
            String mappingProgramType = MigrationUtils.extractMappingProgramType(archiveProgramFullName);
            ArchiveProgramInputData archiveProgramInputData;
            if (mappingProgramType.equals("xsl")) {
                archiveProgramInputData = new XslProgramInputData();
            } else if (mappingProgramType.equals("class")) {
                archiveProgramInputData = new JavaProgramInputData();
            } else {
                throw new ApplicationException("Unsupported mapping program type: " + mappingProgramType);
            }
            archiveProgramInputData.setArchiveProgramName(archiveProgramFullName);
            archiveProgramInputData.setArchiveProgramPayload(
                readFileToByteArray(archiveProgramDirectoryPath, ARCHIVE_PROGRAM_PAYLOAD_XML)
            );
            archiveProgramInputDataList.add(archiveProgramInputData);
        }
        return archiveProgramInputDataList;
    }

    /**
     * Each subfolder of imported-archives holds metadata JSON and a payload, both required; the
     * folder name itself is not used, since the name comes from the metadata.
     */
    private List<ImportedArchiveInputData> buildImportedArchiveInputDataList(Path folderPath) throws IOException {
        File[] importedArchivesDirectories = folderPath.toFile().listFiles(File::isDirectory);
        if (importedArchivesDirectories == null) {
            return Collections.emptyList();
        }
        List<ImportedArchiveInputData> importedArchiveInputDataList = new ArrayList<>();
        for (File importedArchiveDirectory : importedArchivesDirectories) {
            String importedArchiveDirectoryPath = importedArchiveDirectory.getPath();
            ImportedArchiveInputData importedArchiveInputData = new ImportedArchiveInputData();
            ImportedArchiveInputData.ImportedArchiveMetadata importedArchiveMetadata = objectMapper.readValue(
                readFileToByteArray(importedArchiveDirectoryPath, IMPORTED_ARCHIVE_METADATA),
                ImportedArchiveInputData.ImportedArchiveMetadata.class
            );
            importedArchiveInputData.setImportedArchiveMetadata(importedArchiveMetadata);
            importedArchiveInputData.setImportedArchivePayload(
                readFileToByteArray(importedArchiveDirectoryPath, IMPORTED_ARCHIVE_PAYLOAD_XML)
            );
            importedArchiveInputDataList.add(importedArchiveInputData);
        }
        return importedArchiveInputDataList;
    }

    /**
     * Rebuilds message mappings from message-mappings/<dir>/. The metadata, descriptor and payload
     * files are required; each dependency subfolder is optional, and its setter is called only
     * when that subfolder exists.
     */
    private List<MessageMappingInputData> buildMessageMappingTestDataList(Path folderPath) throws IOException {
        List<MessageMappingInputData> messageMappingInputDataList = new ArrayList<>();
        File[] messageMappingDirectories = folderPath.toFile().listFiles(File::isDirectory);
        // A missing message-mappings folder is logged and yields an empty list, while the other
        // resource folders return empty without logging.
        if (messageMappingDirectories == null) {
            log.error("Can't find message mappings in {}", folderPath);
            return messageMappingInputDataList;
        }
        for (File messageMappingDirectory : messageMappingDirectories) {
            String messageMappingDirectoryPath = messageMappingDirectory.getPath();
            MessageMappingInputData messageMappingInputData = new MessageMappingInputData();
            MessageMappingInputData.MessageMappingMetadata messageMappingMetadata = objectMapper.readValue(
                readFileToByteArray(messageMappingDirectory.getPath(), MESSAGE_MAPPING_METADATA),
                MessageMappingInputData.MessageMappingMetadata.class
            );
            messageMappingInputData.setMessageMappingMetadata(messageMappingMetadata);
            messageMappingInputData.setPiMessageMappingDescriptor(
                readFileToByteArray(messageMappingDirectoryPath, MESSAGE_MAPPING_DESCRIPTOR_XML)
            );
            messageMappingInputData.setPiMessageMappingPayload(
                readFileToByteArray(messageMappingDirectoryPath, MESSAGE_MAPPING_PAYLOAD_XML)
            );
            // Every entry under EXTERNAL_DEFINITION is read as a folder holding metadata and the
            // XI object payload.
            File[] externalDefinitions = Paths.get(messageMappingDirectoryPath, "EXTERNAL_DEFINITION").toFile().listFiles();
            if (externalDefinitions != null) {
                List<ExternalDefinitionEntity> externalDefinitionPayloads = new ArrayList<>();
                for (File externalDefinition : externalDefinitions) {
                    ExternalDefinitionEntity.ExternalDefinitionMetadata externalDefinitionMetadata = objectMapper.readValue(
                        readFileToByteArray(externalDefinition.getPath(), EXTERNAL_DEFINITION_METADATA),
                        ExternalDefinitionEntity.ExternalDefinitionMetadata.class
                    );
                    byte[] xiObjectPayload = readFileToByteArray(externalDefinition.getPath(), XI_OBJECT_PAYLOAD_XML);
                    byte[] externalWsdlPayload = null;
                    // The WSDL is read only when the metadata flags external imports, mirroring
                    // the writer, which writes it only when a payload exists.
                    if (externalDefinitionMetadata.isHasExternalImports()) {
                        externalWsdlPayload = readFileToByteArray(externalDefinition.getPath(), WSDL_PAYLOAD_XML);
                    }
                    externalDefinitionPayloads.add(
                        new ExternalDefinitionEntity(xiObjectPayload, externalWsdlPayload, externalDefinitionMetadata)
                    );
                }
                messageMappingInputData.setExternalDefinitionPayloads(externalDefinitionPayloads);
            }
            // Each FUNCTION_LIBRARY folder holds an esr-object.json and a function-library.xml;
            // the ESR object becomes the map key and the folder name the payload name.
            File[] functionLibraries = Paths.get(messageMappingDirectoryPath, "FUNCTION_LIBRARY").toFile().listFiles(File::isDirectory);
            if (functionLibraries != null) {
                Map<ESRObject, PayloadEntity> functionLibraryEsrObjectToPayloadMap = new HashMap<>();
                for (File functionLibrary : functionLibraries) {
                    ESRObject functionLibraryEsrObject = objectMapper.readValue(
                        readFileToByteArray(functionLibrary.getPath(), ESR_OBJECT_JSON),
                        ESRObject.class
                    );
                    byte[] functionLibraryPayload = readFileToByteArray(functionLibrary.getPath(), FUNCTION_LIBRARY_XML);
                    PayloadEntity payloadEntity = new PayloadEntity(functionLibraryPayload, functionLibrary.getName());
                    // Folders whose ESR objects are equal collapse to one map entry, and the later
                    // one listed wins.
                    functionLibraryEsrObjectToPayloadMap.put(functionLibraryEsrObject, payloadEntity);
                }
                messageMappingInputData.setFunctionLibraryEsrObjectToPayloadMap(functionLibraryEsrObjectToPayloadMap);
            }
            // PI function libraries: the JSON supplies the library and its CPI entity list, then
            // the XML payload and each entity's file are read and attached to it.
            File[] piFunctionLibraryFiles = Paths.get(messageMappingDirectoryPath, "PI_FUNCTION_LIBRARY").toFile().listFiles();
            if (piFunctionLibraryFiles != null) {
                List<PiFunctionLibrary> piFunctionLibraries = new ArrayList<>();
                for (File piFunctionLibraryFile : piFunctionLibraryFiles) {
                    PiFunctionLibrary piFunctionLibrary = objectMapper.readValue(
                        readFileToByteArray(piFunctionLibraryFile.getPath(), PI_FUNCTION_LIBRARY_METADATA),
                        PiFunctionLibrary.class
                    );
                    byte[] functionLibraryPayload = readFileToByteArray(piFunctionLibraryFile.getPath(), FUNCTION_LIBRARY_XML);
                    piFunctionLibrary.setFunctionLibraryPayload(functionLibraryPayload);
                    // Each entity's file sits at <functionLibrariesName>/<fileName> inside the
                    // library folder, the same nesting the writer uses; resolveFileInFolder
                    // rejects any name that would lead outside that folder.
                    for (CpiFunctionLibraryEntity cpiFunctionLibraryEntity : piFunctionLibrary.getCpiFunctionLibraryEntities()) {
                        byte[] javaClass = readFileToByteArray(
                            piFunctionLibraryFile.getPath(),
                            cpiFunctionLibraryEntity.getFunctionLibrariesName() + "/" + cpiFunctionLibraryEntity.getFileName()
                        );
                        cpiFunctionLibraryEntity.setPayload(javaClass);
                    }
                    piFunctionLibraries.add(piFunctionLibrary);
                }
                messageMappingInputData.setPiFunctionLibraries(piFunctionLibraries);
            }
            // Every file under IDOC becomes a payload named after its full file name.
            File[] idocs = Paths.get(messageMappingDirectoryPath, "IDOC").toFile().listFiles();
            if (idocs != null) {
                List<PayloadEntity> idocPayloads = new ArrayList<>();
                for (File idoc : idocs) {
                    PayloadEntity payloadEntity = new PayloadEntity(
                        FileUtils.readFileToByteArray(idoc),
                        idoc.getName()
                    );
                    idocPayloads.add(payloadEntity);
                }
                messageMappingInputData.setIDocPayloads(idocPayloads);
            }
            // Each RFC_MESSAGE folder yields one map entry keyed by the OID text, read exactly as
            // stored with no trimming; the folder name becomes the payload name.
            File[] rfcMessages = Paths.get(messageMappingDirectoryPath, "RFC_MESSAGE").toFile().listFiles(File::isDirectory);
            if (rfcMessages != null) {
                Map<String, PayloadEntity> rfcMessageOidToRfcMessagePayloadMap = new HashMap<>();
                for (File rfcMessage : rfcMessages) {
                    String oid = readFileToString(rfcMessage.getPath(), RFC_MESSAGE_OID_TXT);
                    byte[] rfcMessagePayload = readFileToByteArray(rfcMessage.getPath(), RFC_MESSAGE_XML);
                    PayloadEntity payloadEntity = new PayloadEntity(
                        rfcMessagePayload,
                        rfcMessage.getName()
                    );
                    // Two folders with the same OID leave only the later one listed.
                    rfcMessageOidToRfcMessagePayloadMap.put(oid, payloadEntity);
                }
                messageMappingInputData.setRfcMessageOidToRfcMessagePayloadMap(rfcMessageOidToRfcMessagePayloadMap);
            }
            // The folder name, already formatted on write, becomes the message type name; both
            // payload files must exist.
            File[] messageTypes = Paths.get(messageMappingDirectoryPath, "MESSAGE_TYPE").toFile().listFiles(File::isDirectory);
            if (messageTypes != null) {
                List<MessageTypeWithWsdl> messageTypeWithWsdlList = new ArrayList<>();
                for (File messageType : messageTypes) {
                    byte[] xiObjectPayload = readFileToByteArray(messageType.getPath(), XI_OBJECT_PAYLOAD_XML);
                    byte[] wsdlPayload = readFileToByteArray(messageType.getPath(), WSDL_PAYLOAD_XML);
                    MessageTypeWithWsdl messageTypeWithWsdl = MessageTypeWithWsdl.builder()
                        .messageTypeName(messageType.getName())
                        .xiObjectPayload(xiObjectPayload)
                        .wsdlPayload(wsdlPayload)
                        .build();
                    messageTypeWithWsdlList.add(messageTypeWithWsdl);
                }
                messageMappingInputData.setMessageTypeWithWsdlList(messageTypeWithWsdlList);
            }
            messageMappingInputDataList.add(messageMappingInputData);
        }

        return messageMappingInputDataList;
    }

    /**
     * Returns null when the conversion folder is absent; otherwise the metadata file is required.
     * The folder path is handed on with the flat data, since the writer stores each payload-map
     * entry as a file in this same folder.
     */
    private ConversionInputData buildConversionInputData(Path folderPath) throws Exception {
        if (!Files.exists(folderPath)) {
            return null;
        }
        byte[] conversionInputMetadataBytes = readFileToByteArray(
            folderPath.toString(),
            CONVERSION_INPUT_METADATA_JSON
        );
        FlatConversionInputData flatConversionInputData = objectMapper.readValue(
            conversionInputMetadataBytes,
            FlatConversionInputData.class
        );
        return flatConversionInputData.toConversionInputData(folderPath);
    }

    /**
     * Returns null when the operation-mapping folder is absent; otherwise the entity JSON is
     * required.
     */
    private OperationMappingEntity buildOperationMappingEntity(Path folderPath) throws Exception {
        if (!Files.exists(folderPath)) {
            return null;
        }
        byte[] operationMappingEntityBytes = readFileToByteArray(
            folderPath.toString(),
            OPERATION_MAPPING_ENTITY_JSON
        );
        return objectMapper.readValue(
            operationMappingEntityBytes,
            OperationMappingEntity.class
        );
    }

    /**
     * Each entry is opened, filled with the whole byte array and closed before the next; a name
     * already used in this stream makes putNextEntry throw a ZipException.
     */
    private void addEntryToArchive(
        ZipOutputStream zout,
        String name,
        byte[] data
    ) throws IOException {
        ZipEntry zipEntry = new ZipEntry(name);
        zout.putNextEntry(zipEntry);
        zout.write(data);
        zout.closeEntry();
    }

    /**
     * Used for every kind of folder despite the parameter name; the file is resolved and checked
     * by resolveFileInFolder before reading.
     */
    private byte[] readFileToByteArray(String messageMappingPath, String fileName) throws IOException {
        return FileUtils.readFileToByteArray(
            resolveFileInFolder(messageMappingPath, fileName)
        );
    }

    /**
     * Reads UTF-8 text, matching the encoding the writer uses for OID files.
     */
    private String readFileToString(String messageMappingPath, String fileName) throws IOException {
        return FileUtils.readFileToString(
            resolveFileInFolder(messageMappingPath, fileName),
            StandardCharsets.UTF_8
        );
    }

    /**
     * Resolves fileName inside folderPath and throws if the result escapes it. Both paths are
     * normalized so ".." steps are applied first: folder /data/mm with "../x.json" resolves to
     * /data/x.json and is rejected, while "lib/A.class" gives /data/mm/lib/A.class and passes.
     */
    private static File resolveFileInFolder(String folderPath, String fileName) throws IOException {
        Path folder = Paths.get(folderPath).toAbsolutePath().normalize();
        Path resolved = folder.resolve(fileName).normalize();
        // Path.startsWith compares whole name elements, so /data/mm2 does not count as inside
        // /data/mm; an absolute fileName resolves to itself and fails this check unless it already
        // lies within the folder.
        if (!resolved.startsWith(folder)) {
            throw new IOException(String.format("File %s is outside of folder %s", fileName, folderPath));
        }
        return resolved.toFile();
    }
}
