package com.garravan.irt.changetracking;

import com.garravan.irt.changetracking.report.MessageMappingExcelReportBuilder;
import com.garravan.irt.changetracking.report.ReportNameProvider;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.MessageMappingReportBuilderServiceFacade;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.facade.dto.PairOfMessageMappings;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Excel reports of message mappings: one sheet per message mapping with its field mappings, for
 * one mapping, several mappings (to compare them side by side) or the mappings of two iFlows; and
 * the comparison report of the old and new versions of message mappings.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MessageMappingReportBuilderService implements MessageMappingReportBuilderServiceFacade {

    private static final String MESSAGE_MAPPING_FILE_EXTENSION = ".mmap";

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectDao trackedObjectDao;

    public MutablePair<String, ByteArrayOutputStream> buildMessageMappingReport(String trackedObjectId, Platform platform, String organizationId) throws IOException {
        TrackedObject messageMapping = loadWithPayload(trackedObjectId, organizationId);
        return buildReport(messageMapping.getName(), List.of(messageMapping));
    }

    /**
     * The mappings in the given order, or by name when the order need not be kept.
     */
    public MutablePair<String, ByteArrayOutputStream> buildMessageMappingsComparisonReport(
        List<String> trackedObjectIds,
        Platform platform,
        boolean keepOrderOfTrackedObjects,
        String organizationId
    ) throws IOException {
        List<TrackedObject> messageMappings = new ArrayList<>();
        for (String trackedObjectId : trackedObjectIds) {
            messageMappings.add(loadWithPayload(trackedObjectId, organizationId));
        }
        if (!keepOrderOfTrackedObjects) {
            messageMappings.sort(Comparator.comparing(TrackedObject::getName));
        }
        return buildReport("MessageMappingsComparison", messageMappings);
    }

    /**
     * The message mappings (.mmap resources) of two iFlow versions, those of the first iFlow first.
     */
    public MutablePair<String, ByteArrayOutputStream> buildMessageMappingsReportForIFlows(
        String firstIFlowId,
        String secondIFlowId,
        boolean keepOrderOfTrackedObjects,
        String organizationId
    ) throws IOException {
        List<TrackedObject> messageMappings = new ArrayList<>();
        for (String iFlowId : List.of(firstIFlowId, secondIFlowId)) {
            List<TrackedObject> iFlowMappings = new ArrayList<>(trackedObjectDao.getChildObjectsByIdsAndObjectTypes(List.of(iFlowId), List.of(TrackedObjectType.MAPPING), false)
                .stream()
                .filter(resource -> organizationId.equals(resource.getOrganizationId()) && resource.getName().endsWith(MESSAGE_MAPPING_FILE_EXTENSION))
                .toList());
            if (!keepOrderOfTrackedObjects) {
                iFlowMappings.sort(Comparator.comparing(TrackedObject::getName));
            }
            for (TrackedObject iFlowMapping : iFlowMappings) {
                messageMappings.add(loadWithPayload(iFlowMapping.getId(), organizationId));
            }
        }
        return buildReport("IFlowsMessageMappings", messageMappings);
    }

    /**
     * One sheet per message mapping file of each pair, with the old and the new field mappings
     * side by side; names "iflow|mapping" lose their iFlow part when the request says so.
     */
    @Override
    public MutablePair<String, ByteArrayOutputStream> buildMessageMappingsReportForCpiObject(
        BuildComparisonReportOfOldAndNewMessageMappingsRequest request, String organizationId
    ) {
        log.debug("#buildMessageMappingsReportForCpiObject: {}, {}", request, organizationId);
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            for (PairOfMessageMappings pair : request.getPairsOfMessageMappings()) {
                TrackedObject namingMessageMapping = pair.getNewMessageMapping() != null ? pair.getNewMessageMapping() : pair.getOldMessageMapping();
                if (namingMessageMapping == null) {
                    continue;
                }
                String mappingName = request.isDoRemoveIFlowNameFromReport()
                    ? namingMessageMapping.getName().substring(namingMessageMapping.getName().indexOf('|') + 1)
                    : namingMessageMapping.getName();
                Map<String, byte[]> oldFiles = extractMessageMappingFiles(mappingName, pair.getOldMessageMappingPayload());
                Map<String, byte[]> newFiles = extractMessageMappingFiles(mappingName, pair.getNewMessageMappingPayload());
                Set<String> fileNames = new LinkedHashSet<>(newFiles.keySet());
                fileNames.addAll(oldFiles.keySet());
                for (String fileName : fileNames) {
                    XSSFSheet sheet = workbook.createSheet(ReportNameProvider.getNameOfNewSheetFromMessageMappingName(workbook, fileName));
                    MessageMappingExcelReportBuilder.buildComparisonReportForMessageMapping(
                        sheet, fileName, oldFiles.get(fileName), newFiles.get(fileName)
                    );
                }
            }
            if (workbook.getNumberOfSheets() == 0) {
                workbook.createSheet("No message mappings");
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            workbook.write(outputStream);
            return MutablePair.of(request.getFileName() + ".xlsx", outputStream);
        } catch (IOException ex) {
            throw new ApplicationException("Couldn't build the comparison report of message mappings: " + ex.getMessage(), ex);
        }
    }

    private TrackedObject loadWithPayload(String trackedObjectId, String organizationId) {
        TrackedObject trackedObject = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(trackedObjectId, organizationId, false);
        if (trackedObject == null) {
            throw new ApplicationException(String.format("Message mapping %s not found", trackedObjectId));
        }
        return trackedObject;
    }

    private MutablePair<String, ByteArrayOutputStream> buildReport(String title, List<TrackedObject> messageMappings) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            for (TrackedObject messageMapping : messageMappings) {
                for (Map.Entry<String, byte[]> mappingFile : extractMessageMappingFiles(messageMapping).entrySet()) {
                    XSSFSheet sheet = workbook.createSheet(ReportNameProvider.getNameOfNewSheetFromMessageMappingName(workbook, mappingFile.getKey()));
                    MessageMappingExcelReportBuilder.buildReportForOneMessageMapping(sheet, messageMapping, mappingFile.getValue());
                }
            }
            if (workbook.getNumberOfSheets() == 0) {
                workbook.createSheet("No message mappings");
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            workbook.write(outputStream);
            return MutablePair.of(title + ".xlsx", outputStream);
        }
    }

    /**
     * The .mmap files of the object: the entries of an artifact archive, or the payload itself.
     */
    private static Map<String, byte[]> extractMessageMappingFiles(TrackedObject messageMapping) throws IOException {
        BlobStoreEntry payloadEntry = messageMapping.getPayloadEntry();
        if (payloadEntry == null || payloadEntry.getPayload() == null) {
            return new LinkedHashMap<>();
        }
        return extractMessageMappingFiles(messageMapping.getName(), payloadEntry.getDecompressedPayload());
    }

    /**
     * The .mmap files of a payload: the entries of an artifact archive, or the payload itself
     * under the given name; none for a null payload.
     */
    private static Map<String, byte[]> extractMessageMappingFiles(String messageMappingName, byte[] payload) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (payload == null) {
            return files;
        }
        if (payload.length > 3 && payload[0] == 'P' && payload[1] == 'K') {
            try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(payload))) {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    if (!entry.isDirectory() && entry.getName().endsWith(MESSAGE_MAPPING_FILE_EXTENSION)) {
                        files.put(entry.getName().substring(entry.getName().lastIndexOf('/') + 1), zipIn.readAllBytes());
                    }
                }
            }
        } else {
            files.put(messageMappingName, payload);
        }
        return files;
    }
}
