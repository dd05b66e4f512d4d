package com.garravan.irt.changetracking.report;

import com.garravan.irt.common.model.TrackedObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills a sheet with the field mappings of a Cloud Integration message mapping (.mmap): one row
 * per target field with the source fields and the functions its value is built from.
 */
@Slf4j
public final class MessageMappingExcelReportBuilder {

    private static final String PATH_ATTRIBUTE = "path";
    private static final String FUNCTION_ATTRIBUTE = "fname";

    private MessageMappingExcelReportBuilder() {
    }

    public static void buildReportForOneMessageMapping(XSSFSheet sheet, TrackedObject messageMapping, byte[] messageMappingPayload) {
        int rowIndex = sheet.getLastRowNum() + 1;
        XSSFRow titleRow = sheet.createRow(rowIndex++);
        titleRow.createCell(0).setCellValue(messageMapping.getName());
        if (messageMappingPayload == null) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(messageMappingPayload));
            XSSFRow headerRow = sheet.createRow(rowIndex++);
            headerRow.createCell(0).setCellValue("Target field");
            headerRow.createCell(1).setCellValue("Source fields");
            headerRow.createCell(2).setCellValue("Functions");
            for (Element targetField : findTargetFields(document.getDocumentElement())) {
                Set<String> sourceFields = new LinkedHashSet<>();
                Set<String> functions = new LinkedHashSet<>();
                collectSources(targetField, sourceFields, functions);
                XSSFRow row = sheet.createRow(rowIndex++);
                row.createCell(0).setCellValue(targetField.getAttribute(PATH_ATTRIBUTE));
                row.createCell(1).setCellValue(String.join("\n", sourceFields));
                row.createCell(2).setCellValue(String.join(", ", functions));
            }
        } catch (Exception ex) {
            log.warn("Couldn't build the report of message mapping {}: {}", messageMapping.getName(), ex.getMessage());
            sheet.createRow(rowIndex).createCell(0).setCellValue("The message mapping couldn't be read: " + ex.getMessage());
        }
    }

    /**
     * Fills the sheet with the field mappings of the old and the new version of one message
     * mapping side by side: one row per target field with its sources and functions in each
     * version and whether it was added, deleted, modified or kept. A null payload is a missing
     * version.
     */
    public static void buildComparisonReportForMessageMapping(XSSFSheet sheet, String messageMappingName, byte[] oldPayload, byte[] newPayload) {
        int rowIndex = sheet.getLastRowNum() + 1;
        sheet.createRow(rowIndex++).createCell(0).setCellValue(messageMappingName);
        Map<String, String[]> oldFieldMappings;
        Map<String, String[]> newFieldMappings;
        try {
            oldFieldMappings = readFieldMappings(oldPayload);
            newFieldMappings = readFieldMappings(newPayload);
        } catch (Exception ex) {
            log.warn("Couldn't build the comparison report of message mapping {}: {}", messageMappingName, ex.getMessage());
            sheet.createRow(rowIndex).createCell(0).setCellValue("The message mapping couldn't be read: " + ex.getMessage());
            return;
        }
        XSSFRow headerRow = sheet.createRow(rowIndex++);
        String[] headers = {"Target field", "Old source fields", "Old functions", "New source fields", "New functions", "Change"};
        for (int i = 0; i < headers.length; i++) {
            headerRow.createCell(i).setCellValue(headers[i]);
        }
        Set<String> targetFields = new LinkedHashSet<>(newFieldMappings.keySet());
        targetFields.addAll(oldFieldMappings.keySet());
        for (String targetField : targetFields) {
            String[] oldMapping = oldFieldMappings.get(targetField);
            String[] newMapping = newFieldMappings.get(targetField);
            String change;
            if (oldMapping == null) {
                change = oldPayload == null ? "" : "ADDED";
            } else if (newMapping == null) {
                change = "DELETED";
            } else {
                change = Arrays.equals(oldMapping, newMapping) ? "" : "MODIFIED";
            }
            XSSFRow row = sheet.createRow(rowIndex++);
            row.createCell(0).setCellValue(targetField);
            row.createCell(1).setCellValue(oldMapping != null ? oldMapping[0] : "");
            row.createCell(2).setCellValue(oldMapping != null ? oldMapping[1] : "");
            row.createCell(3).setCellValue(newMapping != null ? newMapping[0] : "");
            row.createCell(4).setCellValue(newMapping != null ? newMapping[1] : "");
            row.createCell(5).setCellValue(change);
        }
    }

    /**
     * Target field path to its source fields (one a line) and its functions; empty for a null
     * payload.
     */
    private static Map<String, String[]> readFieldMappings(byte[] messageMappingPayload) throws Exception {
        Map<String, String[]> fieldMappings = new LinkedHashMap<>();
        if (messageMappingPayload == null) {
            return fieldMappings;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(messageMappingPayload));
        for (Element targetField : findTargetFields(document.getDocumentElement())) {
            Set<String> sourceFields = new LinkedHashSet<>();
            Set<String> functions = new LinkedHashSet<>();
            collectSources(targetField, sourceFields, functions);
            fieldMappings.put(targetField.getAttribute(PATH_ATTRIBUTE), new String[] {String.join("\n", sourceFields), String.join(", ", functions)});
        }
        return fieldMappings;
    }

    /**
     * The outermost elements with a path: each is the target of one mapping.
     */
    private static List<Element> findTargetFields(Element element) {
        List<Element> targetFields = new ArrayList<>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element childElement) {
                if (StringUtils.isNotBlank(childElement.getAttribute(PATH_ATTRIBUTE))) {
                    targetFields.add(childElement);
                } else {
                    targetFields.addAll(findTargetFields(childElement));
                }
            }
        }
        return targetFields;
    }

    private static void collectSources(Element element, Set<String> sourceFields, Set<String> functions) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element child) {
                if (StringUtils.isNotBlank(child.getAttribute(PATH_ATTRIBUTE))) {
                    sourceFields.add(child.getAttribute(PATH_ATTRIBUTE));
                }
                if (StringUtils.isNotBlank(child.getAttribute(FUNCTION_ATTRIBUTE))) {
                    functions.add(child.getAttribute(FUNCTION_ATTRIBUTE));
                }
                collectSources(child, sourceFields, functions);
            }
        }
    }
}
