package com.garravan.irt.service.report.cpitenant;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Excel overview of a Cloud Integration tenant as synchronized into the tool: a summary sheet with
 * the count of objects per type, then one sheet per object type listing the latest, not deleted
 * version of each object.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiTenantReportService {

    private static final String[] OBJECT_COLUMNS = {"Name", "Displayed name", "Version", "Package", "Changed by", "Last change date"};

    private final AgentSearchService agentSearchService;
    private final TrackedObjectSearchService trackedObjectSearchService;

    public byte[] generateCpiTenantReport(String agentId, String organizationId) {
        log.debug("#generateCpiTenantReport: agentId={}, organizationId={}", agentId, organizationId);
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId);
        TrackedObjectSearchCriteria criteria = TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(agentId)
            .registryTypes(List.of(RegistryType.CLOUD_INTEGRATION))
            .isDeleted(false)
            .isLastObjects(true)
            .build();
        List<TrackedObject> trackedObjects = trackedObjectSearchService.searchByCriteria(criteria, false, false);

        Map<String, List<TrackedObject>> objectsByType = new TreeMap<>();
        for (TrackedObject trackedObject : trackedObjects) {
            String type = trackedObject.getObjectType() != null ? trackedObject.getObjectType().name() : "UNKNOWN";
            objectsByType.computeIfAbsent(type, key -> new ArrayList<>()).add(trackedObject);
        }

        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            CellStyle headerStyle = workbook.createCellStyle();
            Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            headerStyle.setFont(headerFont);
            CreationHelper creationHelper = workbook.getCreationHelper();
            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(creationHelper.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));

            Sheet summary = workbook.createSheet("Summary");
            Map<String, String> summaryRows = new LinkedHashMap<>();
            summaryRows.put("System id", agent.getSystemId());
            summaryRows.put("Tenant", agent.getUrl());
            summaryRows.put("Objects", String.valueOf(trackedObjects.size()));
            int rowIndex = 0;
            for (Map.Entry<String, String> entry : summaryRows.entrySet()) {
                Row row = summary.createRow(rowIndex++);
                row.createCell(0).setCellValue(entry.getKey());
                row.getCell(0).setCellStyle(headerStyle);
                row.createCell(1).setCellValue(StringUtils.defaultString(entry.getValue()));
            }
            rowIndex++;
            Row typeHeader = summary.createRow(rowIndex++);
            typeHeader.createCell(0).setCellValue("Object type");
            typeHeader.createCell(1).setCellValue("Count");
            typeHeader.getCell(0).setCellStyle(headerStyle);
            typeHeader.getCell(1).setCellStyle(headerStyle);
            for (Map.Entry<String, List<TrackedObject>> entry : objectsByType.entrySet()) {
                Row row = summary.createRow(rowIndex++);
                row.createCell(0).setCellValue(entry.getKey());
                row.createCell(1).setCellValue(entry.getValue().size());
            }
            // fixed widths: autosizing needs fonts, which a headless server may lack
            summary.setColumnWidth(0, 40 * 256);
            summary.setColumnWidth(1, 60 * 256);

            for (Map.Entry<String, List<TrackedObject>> entry : objectsByType.entrySet()) {
                Sheet sheet = workbook.createSheet(StringUtils.left(entry.getKey(), 31));
                Row header = sheet.createRow(0);
                for (int column = 0; column < OBJECT_COLUMNS.length; column++) {
                    header.createCell(column).setCellValue(OBJECT_COLUMNS[column]);
                    header.getCell(column).setCellStyle(headerStyle);
                }
                List<TrackedObject> objects = entry.getValue();
                objects.sort(Comparator.comparing(TrackedObject::getName, Comparator.nullsLast(String::compareToIgnoreCase)));
                int objectRowIndex = 1;
                for (TrackedObject trackedObject : objects) {
                    Row row = sheet.createRow(objectRowIndex++);
                    row.createCell(0).setCellValue(StringUtils.defaultString(trackedObject.getName()));
                    row.createCell(1).setCellValue(StringUtils.defaultString(trackedObject.getDisplayedName()));
                    row.createCell(2).setCellValue(StringUtils.defaultString(trackedObject.getVersion()));
                    row.createCell(3).setCellValue(StringUtils.defaultString(trackedObject.getPackageId()));
                    row.createCell(4).setCellValue(StringUtils.defaultString(trackedObject.getChangeBy()));
                    if (trackedObject.getLastChangeDate() != null) {
                        row.createCell(5).setCellValue(trackedObject.getLastChangeDate());
                        row.getCell(5).setCellStyle(dateStyle);
                    }
                }
                for (int column = 0; column < OBJECT_COLUMNS.length; column++) {
                    sheet.setColumnWidth(column, 30 * 256);
                }
            }
            workbook.write(outputStream);
            return outputStream.toByteArray();
        } catch (IOException ex) {
            throw new ApplicationException(String.format("Couldn't build the Cloud Integration tenant report of agent %s", agent.getSystemId()), ex);
        }
    }
}
