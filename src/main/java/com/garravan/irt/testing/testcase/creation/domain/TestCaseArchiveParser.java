/*
 * Turns an uploaded zip of test-case files into message packages and stores them on a
 * CreateTestcasesManuallyRequest. The entry point unzips every entry into a map from file name to
 * content. It then builds the package metadata in one of two ways: B2B scenarios use file names
 * matched by the request's correlation patterns, and other object types read a package-info.json
 * list. Inbound payload and dynamic-configuration templates are matched as regexes against the
 * file names, and the matching files are handed out to the packages. For non-B2B objects, each
 * inbound message's captured key then narrows which files each outbound template picks. All
 * helpers are static and share data only through the maps passed between them.
 */
package com.garravan.irt.testing.testcase.creation.domain;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.testing.testcase.creation.dto.AbstractUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.B2BScenarioUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.CreateTestcasesManuallyRequest;
import com.garravan.irt.testing.testcase.creation.dto.UploadedMessagesPackageDto;
import com.garravan.irt.testing.utils.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.cfg.EnumFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.type.CollectionType;

/**
 * Holds no mutable state; every method is static and works only on its arguments and the read-only
 * mapper below.
 */
@Slf4j
public class TestCaseArchiveParser {

    /**
     * Mapper for package-info.json. With FAIL_ON_NULL_FOR_PRIMITIVES off, a JSON null for a
     * primitive field leaves its default instead of failing. With READ_ENUMS_USING_TO_STRING off,
     * enum values such as the direction are read by their constant names.
     */
    private static final JsonMapper PACKAGE_INFO_JSON_MAPPER = JsonMapper.builder()
        .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
        .disable(EnumFeature.READ_ENUMS_USING_TO_STRING)
        .build();

    /**
     * Fills the request in place, but only at the very end, so on failure the request keeps the
     * packages it already had. The archive stream is read to its end and closed. For B2B the
     * request must carry inbound and outbound file-name patterns with a named group correlation.
     * Every failure, including the validation errors thrown below, surfaces as an
     * ApplicationException with one generic message and the original as cause.
     */
    public static void extractArchiveAndFillRequest(CreateTestcasesManuallyRequest request, IntegrationObjectType integrationObjectType, InputStream archive) {

        try {
            // Keys keep archive entry order; that order later decides which file goes to which
            // package when a template matches several files.
            Map<String, ByteArray> filesMap = extractFilesFromArchive(archive);
            List<UploadedMessagesPackageDto> messagesPackageDtos;
            // B2B metadata comes from file names alone, so no package-info.json is needed; other
            // object types require it.
            if (integrationObjectType == IntegrationObjectType.B2B_SCENARIO) {
                messagesPackageDtos = buildMessagesMetadataForB2BScenarioFromPayloadsInArchive(request, filesMap);
            } else {
                messagesPackageDtos = loadMessagesMetadataFromMetadataJsonFile(filesMap);
            }

            // The inbound maps span all packages. There is one file list per distinct template,
            // and per template a list of the packages using it, with one entry for each inbound
            // message that names it.
            Map<String, List<ByteArray>> templateToInboundPayloadsMap = new HashMap<>();
            Map<String, List<UploadedMessagesPackageDto>> templateToInboundMessagesWithPayloadMap = new HashMap<>();
            Map<String, List<ByteArray>> templateToInboundDynamicConfigurationsMap = new HashMap<>();
            Map<String, List<UploadedMessagesPackageDto>> templateToInboundMessagesWithDynamicConfigurationMap = new HashMap<>();

            // All inbound lookups are built before any distribution, so the number of matched
            // files can be compared with the total number of uses of each template.
            constructMapsForInboundPayloads(
                messagesPackageDtos,
                filesMap,
                templateToInboundPayloadsMap,
                templateToInboundMessagesWithPayloadMap
            );
            constructMapsForInboundDynamicConfigurations(
                messagesPackageDtos,
                filesMap,
                templateToInboundDynamicConfigurationsMap,
                templateToInboundMessagesWithDynamicConfigurationMap
            );

            // Inbound payloads must be set before the loop below, because the key of each inbound
            // message is read from the title of the file it received.
            distributeFilesToInboundPayloads(
                templateToInboundPayloadsMap,
                templateToInboundMessagesWithPayloadMap
            );
            distributeFilesToInboundDynamicConfigurations(
                templateToInboundDynamicConfigurationsMap,
                templateToInboundMessagesWithDynamicConfigurationMap
            );

            // Second pass, per package: outbound files are resolved only after inbound ones, since
            // outbound templates may filter by the inbound key.
            for (UploadedMessagesPackageDto uploadedMessagesPackageDto : messagesPackageDtos) {
                List<AbstractUploadedMessageDto> inboundMessages = new ArrayList<>();
                List<AbstractUploadedMessageDto> outboundMessages = new ArrayList<>();

                for (AbstractUploadedMessageDto messageDto : uploadedMessagesPackageDto.getMessages()) {
                    if (Direction.INBOUND.equals(messageDto.getDirection())) {
                        inboundMessages.add(messageDto);
                    } else {
                        outboundMessages.add(messageDto);
                    }
                }
                // B2B packages skip outbound resolution, because their outbound payloads were set
                // directly from the archive while building the metadata. A B2B group with only
                // inbound files is therefore accepted.
                if (integrationObjectType != IntegrationObjectType.B2B_SCENARIO) {
                    // Non-B2B packages must have at least one outbound message; the error text
                    // names the first inbound message's template.
                    Assert.isTrue(
                        CollectionUtils.isNotEmpty(outboundMessages),
                        String.format(
                            "Outbound messages are not found for inbound '%s'.",
                            inboundMessages.get(0).getPayloadFilename()
                        )
                    );

                    // Outbound maps are rebuilt for every inbound message. In a package with
                    // several inbound messages, each pass assigns the outbound files again, and
                    // the files chosen for the last inbound message are the ones kept.
                    for (AbstractUploadedMessageDto inboundMessage : inboundMessages) {
                        String inboundPayloadFileNameOrTemplate = inboundMessage.getPayloadFilename();
                        String inboundDCFileNameOrTemplate = inboundMessage.getDynamicConfigurationFilename();
                        // Matches the inbound template against the name of the file the message
                        // actually got. For example, template in_(?<key>\d+)\.xml and file
                        // in_42.xml yield key 42, and a template without groups yields an empty
                        // key.
                        String payloadKey = retrieveKeyFromFileName(inboundPayloadFileNameOrTemplate, inboundMessage.getPayload().getTitle());
                        String dcKey = "";
                        // The dynamic-configuration key stays empty when the inbound message names
                        // no DC file; outbound DC templates using ?<key> are then rejected.
                        if (StringUtils.isNotBlank(inboundDCFileNameOrTemplate)) {
                            dcKey = retrieveKeyFromFileName(inboundDCFileNameOrTemplate, inboundMessage.getDynamicConfiguration().getTitle());
                        }
                        Map<TemplateOrFilenameWithKey, List<ByteArray>> templateToOutboundPayloadsMap = new HashMap<>();
                        Map<TemplateOrFilenameWithKey, List<AbstractUploadedMessageDto>> templateToOutboundMessagesWithPayloadMap = new HashMap<>();
                        Map<TemplateOrFilenameWithKey, List<ByteArray>> templateToOutboundDynamicConfigurationsMap = new HashMap<>();
                        Map<TemplateOrFilenameWithKey, List<AbstractUploadedMessageDto>> templateToOutboundMessagesWithDynamicConfigurationMap = new HashMap<>();

                        // Outbound lists are keyed by template paired with the inbound key, so the
                        // file search can keep only files whose key group equals that inbound key.
                        constructMapsForOutboundPayloads(
                            payloadKey,
                            outboundMessages,
                            filesMap,
                            templateToOutboundPayloadsMap,
                            templateToOutboundMessagesWithPayloadMap
                        );
                        constructMapsForOutboundDynamicConfigurations(
                            dcKey,
                            outboundMessages,
                            filesMap,
                            templateToOutboundDynamicConfigurationsMap,
                            templateToOutboundMessagesWithDynamicConfigurationMap
                        );

                        // The inbound count rule applies here too, but a template's uses are
                        // counted among this package's outbound messages instead of across
                        // packages.
                        distributeFilesToOutboundPayloads(
                            templateToOutboundPayloadsMap,
                            templateToOutboundMessagesWithPayloadMap
                        );
                        distributeFilesToOutboundDynamicConfigurations(
                            templateToOutboundDynamicConfigurationsMap,
                            templateToOutboundMessagesWithDynamicConfigurationMap
                        );
                    }
                }
            }
            // The DTOs were filled in place, so this hands the same list, now with files attached,
            // to the request.
            request.setMessagesPackageDtos(messagesPackageDtos);
        } catch (Exception ex) {
            // Wraps every failure, including the ApplicationException and assertion errors thrown
            // above, so callers see one exception type with the original as cause.
            throw new ApplicationException("Error occurred during parsing of test cases archive", ex);
        }
    }

    /**
     * Groups archive files into one package per correlation ID, captured by the named group
     * correlation in the request's inbound or outbound pattern. Groups keep the order in which
     * their correlation ID first appears. Files matching neither pattern, such as a
     * package-info.json, are ignored. If no file matches, an IllegalStateException is thrown,
     * which the caller wraps.
     */
    private static List<UploadedMessagesPackageDto> buildMessagesMetadataForB2BScenarioFromPayloadsInArchive(
        CreateTestcasesManuallyRequest request,
        Map<String, ByteArray> filesMap
    ) {

        // Both patterns must define a group named correlation; otherwise Matcher.group throws
        // IllegalArgumentException as soon as a file matches.
        Pattern inboundPayloadFileNamePattern = Pattern.compile(request.getInboundPayloadFileNamePattern());
        Pattern outboundPayloadFileNamePattern = Pattern.compile(request.getOutboundPayloadFileNamePattern());

        Map<String, UploadedMessagesPackageDto> messagesMetadata = new LinkedHashMap<>();
        filesMap.forEach((fileName, fileContent) -> {
            Matcher inboundMatcher = inboundPayloadFileNamePattern.matcher(fileName);
            // Inbound is tested first, so a name matching both patterns counts only as inbound.
            // matches() needs the whole file name to match: pattern in_(?<correlation>\w+)\.xml
            // and file in_A1.xml give correlation A1.
            if (inboundMatcher.matches()) {
                String correlationId = inboundMatcher.group("correlation");
                addB2BMessageMetadata(messagesMetadata, correlationId, Direction.INBOUND, fileName, fileContent);
                return;
            }
            Matcher outboundMatcher = outboundPayloadFileNamePattern.matcher(fileName);
            if (outboundMatcher.matches()) {
                String correlationId = outboundMatcher.group("correlation");
                addB2BMessageMetadata(messagesMetadata, correlationId, Direction.OUTBOUND, fileName, fileContent);
            }
        });

        if (messagesMetadata.isEmpty()) {
            throw new IllegalStateException("No message groups were parsed from archive. Please validate that file names match defined patterns");
        }
        return new ArrayList<>(messagesMetadata.values());
    }

    /**
     * Adds one message to the group for its correlation ID, creating the group on first use. A
     * second or later inbound file with the same correlation ID marks the group as an aggregator
     * test. For example, two inbound files both yielding correlation A set the flag when the
     * second is added, while outbound files never change it.
     */
    private static void addB2BMessageMetadata(
        Map<String, UploadedMessagesPackageDto> messagesMetadata,
        String correlationId,
        Direction direction,
        String fileName,
        ByteArray fileContent
    ) {

        UploadedMessagesPackageDto messageGroupMetadata = messagesMetadata.computeIfAbsent(correlationId, key -> new UploadedMessagesPackageDto());
        if (direction == Direction.INBOUND) {
            long countOfAlreadyAddedInbound = messageGroupMetadata.getMessages().stream()
                .filter(messageDto -> messageDto.getDirection() == Direction.INBOUND)
                .count();
            if (countOfAlreadyAddedInbound > 0) {
                messageGroupMetadata.setTestWithAggregator(true);
            }
        }

        // The payload is attached right here. Outbound B2B messages keep it, and inbound ones
        // receive the same file again later through an exact-name match.
        B2BScenarioUploadedMessageDto uploadedMessage = new B2BScenarioUploadedMessageDto();
        uploadedMessage.setDirection(direction);
        uploadedMessage.setPayloadFilename(fileName);
        uploadedMessage.setPayload(fileContent);
        uploadedMessage.setOrderNumber("1"); // same order number for all generated messages

        messageGroupMetadata.getMessages().add(uploadedMessage);
    }

    /**
     * Reads the package list from package-info.json at the archive root. A null or empty list
     * fails the assertion, and malformed JSON raises the mapper's exception, which the caller
     * wraps.
     */
    private static List<UploadedMessagesPackageDto> loadMessagesMetadataFromMetadataJsonFile(Map<String, ByteArray> filesMap) throws IOException {
        String metadataFileName = "package-info.json";
        if (!filesMap.containsKey(metadataFileName)) {
            throw new IllegalArgumentException(String.format("'%s' file with messages metadata wasn't found in the archive!", metadataFileName));
        }

        // A collection type is needed because the file's top level is a JSON array of packages;
        // reading into List.class alone would produce maps instead of DTOs.
        CollectionType javaType = PACKAGE_INFO_JSON_MAPPER.getTypeFactory().constructCollectionType(List.class, UploadedMessagesPackageDto.class);

        // Jackson detects the JSON encoding from the raw bytes, so the UTF-8 label set during
        // extraction plays no part here.
        List<UploadedMessagesPackageDto> messagesPackageDtos = PACKAGE_INFO_JSON_MAPPER.readValue(filesMap.get(metadataFileName).getBytes(), javaType);
        Assert.isTrue(CollectionUtils.isNotEmpty(messagesPackageDtos), "Messages metadata wasn't found");
        return messagesPackageDtos;
    }

    /**
     * Reads every entry of a flat zip into a map keyed by entry name, in archive order. A
     * directory entry aborts the upload, an entry with a repeated name replaces the earlier one,
     * and an archive with no file entries is rejected.
     */
    private static Map<String, ByteArray> extractFilesFromArchive(InputStream archive) throws IOException {
        Map<String, ByteArray> filesMap = new LinkedHashMap<>();

        ZipInputStream zipIn = new ZipInputStream(archive);
        // Closing the zip stream here also closes the archive stream passed in by the caller.
        try (zipIn) {
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                String fileName = entry.getName();
                if (entry.isDirectory()) {
                    throw new IllegalArgumentException("Subdirectories not supported. Please, place all files on the first level in the zip archive.");
                }

                ByteArray file = extractFile(zipIn, fileName);
                filesMap.put(fileName, file);
                // Moves on to the next entry; extractFile has already read this one to its end.
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }

        if (filesMap.isEmpty()) {
            throw new IllegalArgumentException("No files found in the archive");
        }
        return filesMap;
    }

    /**
     * Reads the rest of the current zip entry, which ZipInputStream ends at the entry boundary,
     * into a ByteArray titled with the entry name. The title is later used to derive the inbound
     * key. The encoding is labeled UTF-8 whatever the bytes actually hold.
     */
    private static ByteArray extractFile(ZipInputStream zipIn, String fileName) throws IOException {
        ByteArray file = new ByteArray();
        file.setTitle(fileName);
        file.setEncoding("UTF-8");
        file.setBytes(IOUtils.toByteArray(zipIn));
        return file;
    }

    /**
     * First pass for inbound payloads. For each inbound message, the package is recorded under the
     * message's payload template. The first time a template is seen, the archive files it matches
     * are recorded too. A package is added once per inbound message naming the template, so the
     * list size counts uses, not distinct packages.
     */
    private static void constructMapsForInboundPayloads(
        List<UploadedMessagesPackageDto> messagesPackageDtos,
        Map<String, ByteArray> filesMap,
        Map<String, List<ByteArray>> templateToFilesMap,
        Map<String, List<UploadedMessagesPackageDto>> templateToInboundMessagesMap
    ) {
        for (UploadedMessagesPackageDto messagesPackageDto : messagesPackageDtos) {
            for (AbstractUploadedMessageDto inboundMessage : messagesPackageDto.getMessages()) {
                // Outbound messages are handled later, per package and per inbound key, so they
                // are skipped in this shared pass.
                if (!Direction.INBOUND.equals(inboundMessage.getDirection())) {
                    continue;
                }

                String inboundPayloadFilenameOrTemplate = inboundMessage.getPayloadFilename();

                templateToInboundMessagesMap.computeIfAbsent(
                    inboundPayloadFilenameOrTemplate,
                    k -> new ArrayList<>()
                );
                templateToInboundMessagesMap.get(inboundPayloadFilenameOrTemplate).add(messagesPackageDto);

                if (templateToFilesMap.get(inboundPayloadFilenameOrTemplate) == null) {
                    // B2B payload names are real file names, so they are quoted to match
                    // literally; otherwise dots or brackets in a name would act as regex syntax.
                    // All other names are used as regexes.
                    String template = inboundMessage instanceof B2BScenarioUploadedMessageDto
                        ? Pattern.quote(inboundPayloadFilenameOrTemplate)
                        : inboundPayloadFilenameOrTemplate;
                    List<ByteArray> matchedFiles = findMatchingFiles(template, filesMap);
                    templateToFilesMap.put(inboundPayloadFilenameOrTemplate, matchedFiles);
                }
            }
        }
    }

    /**
     * Same as the payload pass but for dynamic-configuration templates. Inbound messages without a
     * DC name are skipped, and names are always treated as regexes, even for B2B.
     */
    private static void constructMapsForInboundDynamicConfigurations(
        List<UploadedMessagesPackageDto> messagesPackageDtos,
        Map<String, ByteArray> filesMap,
        Map<String, List<ByteArray>> templateToFilesMap,
        Map<String, List<UploadedMessagesPackageDto>> templateToInboundMessagesMap
    ) {
        for (UploadedMessagesPackageDto messagesPackageDto : messagesPackageDtos) {
            for (AbstractUploadedMessageDto inboundMessage : messagesPackageDto.getMessages()) {
                if (!Direction.INBOUND.equals(inboundMessage.getDirection())) {
                    continue;
                }

                String inboundDCFilenameOrTemplate = inboundMessage.getDynamicConfigurationFilename();
                if (StringUtils.isBlank(inboundDCFilenameOrTemplate)) {
                    continue;
                }

                templateToInboundMessagesMap.computeIfAbsent(
                    inboundDCFilenameOrTemplate,
                    k -> new ArrayList<>()
                );
                templateToInboundMessagesMap.get(inboundDCFilenameOrTemplate).add(messagesPackageDto);

                if (templateToFilesMap.get(inboundDCFilenameOrTemplate) == null) {
                    List<ByteArray> matchedFiles = findMatchingFiles(inboundDCFilenameOrTemplate, filesMap);
                    templateToFilesMap.put(inboundDCFilenameOrTemplate, matchedFiles);
                }
            }
        }
    }

    /**
     * Assigns inbound payload files per template. Zero matches fail, and a single match goes to
     * every message using the template. Otherwise the file count must equal the use count, and the
     * i-th file in archive order goes to the i-th package. Example: template in_\d\.xml used by
     * three packages, with files in_1.xml, in_2.xml and in_3.xml, gives package 1 in_1.xml and so
     * on; two files for three uses fail.
     */
    private static void distributeFilesToInboundPayloads(
        Map<String, List<ByteArray>> templateToFilesMap,
        Map<String, List<UploadedMessagesPackageDto>> templateToInboundMessagesMap
    ) {
        for (Map.Entry<String, List<ByteArray>> mapEntry : templateToFilesMap.entrySet()) {
            String inboundPayloadFilenameOrTemplate = mapEntry.getKey();
            List<ByteArray> matchedFiles = mapEntry.getValue();
            List<UploadedMessagesPackageDto> uploadedMessagesPackageDtos = templateToInboundMessagesMap.get(inboundPayloadFilenameOrTemplate);

            if (CollectionUtils.isEmpty(matchedFiles)) {
                throw new ApplicationException(
                    String.format(
                        "No files were found by template %s",
                        inboundPayloadFilenameOrTemplate
                    )
                );
            }

            if (matchedFiles.size() != uploadedMessagesPackageDtos.size() && matchedFiles.size() != 1) {
                throw new ApplicationException(
                    String.format(
                        "%d files were found by template %s but this template was specified %d times in package-info.json",
                        matchedFiles.size(),
                        inboundPayloadFilenameOrTemplate,
                        uploadedMessagesPackageDtos.size()
                    )
                );
            }

            if (matchedFiles.size() == 1) {
                for (UploadedMessagesPackageDto uploadedMessagesPackageDto : uploadedMessagesPackageDtos) {
                    for (AbstractUploadedMessageDto inboundMessage : uploadedMessagesPackageDto.getMessages()) {
                        // Within a package, messages are found by their template text, so every
                        // inbound message with that template gets the file.
                        if (inboundMessage.getPayloadFilename().equals(inboundPayloadFilenameOrTemplate)) {
                            inboundMessage.setPayload(matchedFiles.get(0));
                        }
                    }
                }
            } else {
                // Index pairing relies on both lists sharing an order: files follow archive entry
                // order and packages follow the metadata order.
                for (int i = 0; i < matchedFiles.size(); i++) {
                    ByteArray matchedFile = matchedFiles.get(i);
                    for (AbstractUploadedMessageDto inboundMessage : uploadedMessagesPackageDtos.get(i).getMessages()) {
                        if (inboundMessage.getPayloadFilename().equals(inboundPayloadFilenameOrTemplate)) {
                            inboundMessage.setPayload(matchedFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of the payload distribution for dynamic-configuration files, with the same rules for
     * zero, one and equal counts.
     */
    private static void distributeFilesToInboundDynamicConfigurations(
        Map<String, List<ByteArray>> templateToFilesMap,
        Map<String, List<UploadedMessagesPackageDto>> templateToInboundMessagesMap
    ) {
        for (Map.Entry<String, List<ByteArray>> mapEntry : templateToFilesMap.entrySet()) {
            String inboundDCFilenameOrTemplate = mapEntry.getKey();
            List<ByteArray> matchedFiles = mapEntry.getValue();
            List<UploadedMessagesPackageDto> uploadedMessagesPackageDtos = templateToInboundMessagesMap.get(inboundDCFilenameOrTemplate);

            if (CollectionUtils.isEmpty(matchedFiles)) {
                throw new ApplicationException(
                    String.format(
                        "No files were found by template %s",
                        inboundDCFilenameOrTemplate
                    )
                );
            }

            if (matchedFiles.size() != uploadedMessagesPackageDtos.size() && matchedFiles.size() != 1) {
                throw new ApplicationException(
                    String.format(
                        "%d files were found by template %s but this template was specified %d times in package-info.json",
                        matchedFiles.size(),
                        inboundDCFilenameOrTemplate,
                        uploadedMessagesPackageDtos.size()
                    )
                );
            }

            if (matchedFiles.size() == 1) {
                for (UploadedMessagesPackageDto uploadedMessagesPackageDto : uploadedMessagesPackageDtos) {
                    for (AbstractUploadedMessageDto inboundMessage : uploadedMessagesPackageDto.getMessages()) {
                        // equals is called on the template, so messages whose DC name is null are
                        // simply not matched.
                        if (inboundDCFilenameOrTemplate.equals(inboundMessage.getDynamicConfigurationFilename())) {
                            inboundMessage.setDynamicConfiguration(matchedFiles.get(0));
                        }
                    }
                }
            } else {
                for (int i = 0; i < matchedFiles.size(); i++) {
                    ByteArray matchedFile = matchedFiles.get(i);
                    for (AbstractUploadedMessageDto inboundMessage : uploadedMessagesPackageDtos.get(i).getMessages()) {
                        if (inboundDCFilenameOrTemplate.equals(inboundMessage.getDynamicConfigurationFilename())) {
                            inboundMessage.setDynamicConfiguration(matchedFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * For one inbound message, records each outbound message of the package under its payload
     * template paired with the inbound key. The archive is searched whenever that pair has no file
     * list yet. A template using ?<key> is rejected when the inbound key is empty, because no file
     * could be filtered by it.
     */
    private static void constructMapsForOutboundPayloads(
        String key,
        List<AbstractUploadedMessageDto> outboundUploadedMessageDtos,
        Map<String, ByteArray> filesMap,
        Map<TemplateOrFilenameWithKey, List<ByteArray>> templateToFilesMap,
        Map<TemplateOrFilenameWithKey, List<AbstractUploadedMessageDto>> templateToOutboundMessagesMap
    ) {
        for (AbstractUploadedMessageDto outboundUploadedMessageDto : outboundUploadedMessageDtos) {
            String outboundPayloadFilenameOrTemplate = outboundUploadedMessageDto.getPayloadFilename();

            // The check is a plain text search for ?<key>. For example, out_(?<key>\d+)\.xml with
            // an empty inbound key fails here before any regex is compiled.
            if (StringUtils.isBlank(key) && outboundPayloadFilenameOrTemplate.contains("?<key>")) {
                throw new ApplicationException(
                    String.format(
                        "Template %s contains ?<key> group but the corresponding payload file name of inbound message doesn't contain ?<key> group.",
                        outboundPayloadFilenameOrTemplate
                    )
                );
            }

            TemplateOrFilenameWithKey templateOrFilenameWithKey = new TemplateOrFilenameWithKey(outboundPayloadFilenameOrTemplate, key);

            templateToOutboundMessagesMap.computeIfAbsent(
                templateOrFilenameWithKey,
                k -> new ArrayList<>()
            );
            templateToOutboundMessagesMap.get(templateOrFilenameWithKey).add(outboundUploadedMessageDto);

            if (templateToFilesMap.get(templateOrFilenameWithKey) == null) {
                List<ByteArray> matchedOutboundFiles = findMatchingFiles(templateOrFilenameWithKey, filesMap);
                templateToFilesMap.put(templateOrFilenameWithKey, matchedOutboundFiles);
            }
        }
    }

    /**
     * Outbound counterpart for dynamic-configuration templates, paired with the inbound DC key.
     * Outbound messages without a DC name are skipped.
     */
    private static void constructMapsForOutboundDynamicConfigurations(
        String key,
        List<AbstractUploadedMessageDto> outboundUploadedMessageDtos,
        Map<String, ByteArray> filesMap,
        Map<TemplateOrFilenameWithKey, List<ByteArray>> templateToFilesMap,
        Map<TemplateOrFilenameWithKey, List<AbstractUploadedMessageDto>> templateToOutboundMessagesMap
    ) {
        for (AbstractUploadedMessageDto outboundUploadedMessageDto : outboundUploadedMessageDtos) {
            String outboundDCFilenameOrTemplate = outboundUploadedMessageDto.getDynamicConfigurationFilename();
            if (StringUtils.isBlank(outboundDCFilenameOrTemplate)) {
                continue;
            }

            if (StringUtils.isBlank(key) && outboundDCFilenameOrTemplate.contains("?<key>")) {
                throw new ApplicationException(
                    String.format(
                        "Template %s contains ?<key> group but the corresponding dc file name of inbound message doesn't contain ?<key> group.",
                        outboundDCFilenameOrTemplate
                    )
                );
            }

            TemplateOrFilenameWithKey templateOrFilenameWithKey = new TemplateOrFilenameWithKey(outboundDCFilenameOrTemplate, key);

            templateToOutboundMessagesMap.computeIfAbsent(
                templateOrFilenameWithKey,
                k -> new ArrayList<>()
            );
            templateToOutboundMessagesMap.get(templateOrFilenameWithKey).add(outboundUploadedMessageDto);

            if (templateToFilesMap.get(templateOrFilenameWithKey) == null) {
                List<ByteArray> matchedOutboundFiles = findMatchingFiles(templateOrFilenameWithKey, filesMap);
                templateToFilesMap.put(templateOrFilenameWithKey, matchedOutboundFiles);
            }
        }
    }

    /**
     * Assigns outbound payload files per template-and-key pair using the inbound rules. No match
     * fails, and a single match is shared by all listed outbound messages. Otherwise the counts
     * must match, and files pair with messages by index, files in archive order and messages in
     * package order.
     */
    private static void distributeFilesToOutboundPayloads(
        Map<TemplateOrFilenameWithKey, List<ByteArray>> templateToFilesMap,
        Map<TemplateOrFilenameWithKey, List<AbstractUploadedMessageDto>> templateToOutboundMessagesMap
    ) {
        for (Map.Entry<TemplateOrFilenameWithKey, List<ByteArray>> mapEntry : templateToFilesMap.entrySet()) {
            TemplateOrFilenameWithKey templateOrFilenameWithKey = mapEntry.getKey();
            List<ByteArray> matchedFiles = mapEntry.getValue();
            List<AbstractUploadedMessageDto> uploadedOutboundMessageDtos = templateToOutboundMessagesMap.get(templateOrFilenameWithKey);

            if (CollectionUtils.isEmpty(matchedFiles)) {
                throw new ApplicationException(
                    String.format(
                        "No files were found by template %s with key %s",
                        templateOrFilenameWithKey.getTemplateOrFileName(),
                        templateOrFilenameWithKey.getInboundMessageKey()
                    )
                );
            }

            // Example: key 42 and template resp_(?<key>\d+)_\d\.xml match resp_42_1.xml and
            // resp_42_2.xml, so the package needs exactly two outbound messages with that
            // template; three would fail here.
            if (matchedFiles.size() != uploadedOutboundMessageDtos.size() && matchedFiles.size() != 1) {
                throw new ApplicationException(
                    String.format(
                        "%d files were found by template %s with key %s but this template was specified %d times in package-info.json",
                        matchedFiles.size(),
                        templateOrFilenameWithKey.getTemplateOrFileName(),
                        templateOrFilenameWithKey.getInboundMessageKey(),
                        uploadedOutboundMessageDtos.size()
                    )
                );
            }

            if (matchedFiles.size() == 1) {
                for (AbstractUploadedMessageDto uploadedOutboundMessageDto : uploadedOutboundMessageDtos) {
                    uploadedOutboundMessageDto.setPayload(matchedFiles.get(0));
                }
            } else {
                for (int i = 0; i < matchedFiles.size(); i++) {
                    ByteArray matchedFile = matchedFiles.get(i);
                    uploadedOutboundMessageDtos.get(i).setPayload(matchedFile);
                }
            }
        }
    }

    /**
     * Same distribution for outbound dynamic-configuration files, writing the dynamic
     * configuration instead of the payload.
     */
    private static void distributeFilesToOutboundDynamicConfigurations(
        Map<TemplateOrFilenameWithKey, List<ByteArray>> templateToFilesMap,
        Map<TemplateOrFilenameWithKey, List<AbstractUploadedMessageDto>> templateToOutboundMessagesMap
    ) {
        for (Map.Entry<TemplateOrFilenameWithKey, List<ByteArray>> mapEntry : templateToFilesMap.entrySet()) {
            TemplateOrFilenameWithKey templateOrFilenameWithKey = mapEntry.getKey();
            List<ByteArray> matchedFiles = mapEntry.getValue();
            List<AbstractUploadedMessageDto> uploadedOutboundMessageDtos = templateToOutboundMessagesMap.get(templateOrFilenameWithKey);

            if (CollectionUtils.isEmpty(matchedFiles)) {
                throw new ApplicationException(
                    String.format(
                        "No files were found by template %s with key %s",
                        templateOrFilenameWithKey.getTemplateOrFileName(),
                        templateOrFilenameWithKey.getInboundMessageKey()
                    )
                );
            }

            if (matchedFiles.size() != uploadedOutboundMessageDtos.size() && matchedFiles.size() != 1) {
                throw new ApplicationException(
                    String.format(
                        "%d files were found by template %s with key %s but this template was specified %d times in package-info.json",
                        matchedFiles.size(),
                        templateOrFilenameWithKey.getTemplateOrFileName(),
                        templateOrFilenameWithKey.getInboundMessageKey(),
                        uploadedOutboundMessageDtos.size()
                    )
                );
            }

            if (matchedFiles.size() == 1) {
                for (AbstractUploadedMessageDto uploadedOutboundMessageDto : uploadedOutboundMessageDtos) {
                    uploadedOutboundMessageDto.setDynamicConfiguration(matchedFiles.get(0));
                }
            } else {
                for (int i = 0; i < matchedFiles.size(); i++) {
                    ByteArray matchedFile = matchedFiles.get(i);
                    uploadedOutboundMessageDtos.get(i).setDynamicConfiguration(matchedFile);
                }
            }
        }
    }

    /**
     * Returns the archive files whose whole name matches the regex, in archive order. A template
     * with more than one capturing group fails as soon as a file matches. Text that is not valid
     * regex throws PatternSyntaxException.
     */
    private static List<ByteArray> findMatchingFiles(String template, Map<String, ByteArray> filesMap) {
        Pattern pattern = Pattern.compile(template);
        Set<String> fileNames = filesMap.keySet();
        List<ByteArray> matchedFiles = new ArrayList<>();

        for (String fileName : fileNames) {
            Matcher matcher = pattern.matcher(fileName);
            if (matcher.matches()) {
                // groupCount depends only on the pattern, so this fires on the first match and
                // never when nothing matches.
                if (matcher.groupCount() > 1) {
                    throw new ApplicationException(String.format("It is not possible to specify more than 1 capturing group. Template: %s, File Name: %s", template, fileName));
                }
                matchedFiles.add(filesMap.get(fileName));
            }
        }
        return matchedFiles;
    }

    /**
     * Key-aware search for outbound templates. A template with no group keeps every whole-name
     * match, and a template with one group keeps only files whose group named key equals the
     * inbound key. Example: key 42 with out_(?<key>\d+)\.xml over out_42.xml and out_7.xml returns
     * only out_42.xml.
     */
    private static List<ByteArray> findMatchingFiles(TemplateOrFilenameWithKey patternWithKey, Map<String, ByteArray> filesMap) {
        Pattern pattern = Pattern.compile(patternWithKey.getTemplateOrFileName());
        Set<String> fileNames = filesMap.keySet();
        List<ByteArray> matchedFiles = new ArrayList<>();

        for (String fileName : fileNames) {
            Matcher matcher = pattern.matcher(fileName);
            if (matcher.matches()) {
                int groupsCount = matcher.groupCount();
                if (groupsCount > 1) {
                    throw new ApplicationException(String.format("It is not possible to specify more than 1 capturing group. Template: %s, File Name: %s", patternWithKey.getTemplateOrFileName(), fileName));
                }

                if (groupsCount == 0) {
                    matchedFiles.add(filesMap.get(fileName));
                } else {
                    // The single group must be named key, otherwise group throws
                    // IllegalArgumentException. If the group takes no part in the match, the
                    // result is null; null never equals the inbound key, so the file is dropped.
                    String foundKey = matcher.group("key");
                    if (patternWithKey.getInboundMessageKey().equals(foundKey)) {
                        matchedFiles.add(filesMap.get(fileName));
                    }
                }
            }
        }

        return matchedFiles;
    }

    /**
     * Extracts the inbound key by matching the inbound template against the name of the file
     * assigned to the message. With one group, the group must be named key and its text is
     * returned. With no group, an empty string is returned, which turns off key filtering for
     * outbound files.
     */
    private static String retrieveKeyFromFileName(String template, String fileName) {
        Pattern pattern = Pattern.compile(template);
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.matches()) {
            if (matcher.groupCount() == 1) {
                return matcher.group("key");
            } else {
                return "";
            }
        } else {
            // Only non-B2B inbound messages reach this method, and their file was selected with
            // this same template. A mismatch here therefore means the payload name no longer fits
            // its template.
            throw new ApplicationException("Test Case cannot be uploaded due to unexpected error.");
        }
    }
}
