package com.garravan.content.converter;

import com.garravan.content.converter.enumeration.ContentConversionType;
import com.garravan.content.converter.enumeration.LineEnding;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Settings of a flat file to XML (or back) content conversion, as configured on a file channel:
 * the recordset structure, the document and recordset names, and the parameters of each record
 * type (section) keyed by its name.
 */
@Getter
@Setter
@ToString
public class ConversionConfig {

    private ContentConversionType contentConversionType;
    private LineEnding lineEnding = LineEnding.CRLF;
    private String recordsetStructure;
    private String documentName;
    private String documentNamespace;
    private String recordsetName;
    private String recordsetNamespace;
    private boolean ignoreRecordsetName;
    private String keyFieldName;
    private String targetFileName;
    private boolean beautifyOutput = true;
    private Map<String, SectionParameters> sectionParameters = new HashMap<>();

    /**
     * Conversion parameters of one record type, as the channel gives them (all text).
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SectionParameters {

        private String fieldFixedLengths;
        private String fieldNames;
        private String keyFieldValue;
        private String fieldSeparator;
        private String enclosureSign;
        private String enclosureSignEnd;
        private String fieldContentFormatting;
        private String addHeaderLine;
        private String headerLine;
        private String fixedLengthTooShortHandling;
        private String missingLastFields;
        private String additionalLastFields;
        private String beginSeparator;
        private String endSeparator;
    }
}
