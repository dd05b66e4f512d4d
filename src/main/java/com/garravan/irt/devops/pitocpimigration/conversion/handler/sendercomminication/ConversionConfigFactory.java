/*
 * Builds the flat-file conversion settings of a communication channel from its adapter attributes
 * and its "file.conversionParameters" table, in two forms: a typed ConversionConfig and an ordered
 * map of "xml."-prefixed names to values. Both forms read the table through
 * readConversionParameterRows. Both check the recordset structure and throw
 * IllegalArgumentException when it is blank. The direction picks the conversion, with SENDER
 * meaning flat to XML and anything else XML to flat. Two static maps, filled at class load, route
 * attribute names and section options to setters, and names that have no setter are skipped.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication;

import com.garravan.content.converter.ConversionConfig;
import com.garravan.content.converter.enumeration.ContentConversionType;
import com.garravan.content.converter.enumeration.LineEnding;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.GenericPropertyTable;
import com.garravan.integration.directory.dto.GenericTableRow;
import com.garravan.integration.directory.dto.GenericTableRowTableCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ConversionConfigFactory {

    /**
     * A parameter row with exactly this name is read as a boolean for the whole config rather than
     * as a section option.
     */
    public static final String IGNORE_RECORDSET_NAME = "ignoreRecordsetName";

    /**
     * The builder uses constants that are declared further down. This works because they are
     * compile-time String constants, which are inlined. If they became non-constant expressions,
     * they would still be null when this line runs.
     */
    private static final Map<String, BiConsumer<ConversionConfig, String>> CHANNEL_ATTRIBUTE_SETTERS = buildChannelAttributeSetters();
    /**
     * A read-only view of the setter keys; the underlying HashMap is never changed after it is
     * built.
     */
    public static final Set<String> SUPPORTED_CHANNEL_ATTRIBUTES = Collections.unmodifiableSet(CHANNEL_ATTRIBUTE_SETTERS.keySet());

    private static final String CONVERSION_PARAMETERS_TABLE = "file.conversionParameters";
    private static final String CONVERSION_ATTRIBUTE_PREFIX = "xml";
    private static final String RECORDSET_STRUCTURE_ATTRIBUTE = "file.recordsetStructure";
    /**
     * Keys are the option part of a parameter name, the text after its first dot.
     */
    private static final Map<String, BiConsumer<ConversionConfig.SectionParameters, String>> SECTION_PARAMETER_SETTERS = buildSectionParameterSetters();

    /**
     * The name is trimmed and never empty; the value is trimmed and may be null.
     */
    public record ConversionParameterRow(String name, String value) {
    }

    public static ConversionConfig createConversionConfig(CommunicationChannel communicationChannel) {
        ConversionConfig conversionConfig = new ConversionConfig();
        // Calling equals on the constant means a null direction also falls through to XML_TO_FLAT.
        if (CommunicationChannelDirection.SENDER.equals(communicationChannel.getDirection())) {
            conversionConfig.setContentConversionType(ContentConversionType.FLAT_TO_XML);
        } else {
            conversionConfig.setContentConversionType(ContentConversionType.XML_TO_FLAT);
        }

        conversionConfig.setLineEnding(LineEnding.CRLF);

        // Keyed by section prefix; each prefix has one SectionParameters that collects all of its
        // options.
        Map<String, ConversionConfig.SectionParameters> sectionParametersMap = new HashMap<>();
        for (ConversionParameterRow row : readConversionParameterRows(communicationChannel)) {
            String addConvParamNameValue = row.name();
            String addConvParamValue = row.value();

            // This row is handled before the dot check. A value that cannot be parsed leaves the
            // config's own default, and a later row with the same name overrides an earlier one.
            if (IGNORE_RECORDSET_NAME.equals(addConvParamNameValue)) {
                Boolean ignoreRecordsetName = parseIgnoreRecordsetName(addConvParamValue);
                if (ignoreRecordsetName != null) {
                    conversionConfig.setIgnoreRecordsetName(ignoreRecordsetName);
                }
                continue;
            }
            // Names without a dot name no section and are dropped.
            if (!addConvParamNameValue.contains(".")) {
                continue;
            }

            // The name is split at its first dot, so "Header.fieldNames" gives prefix "Header" and
            // option "fieldNames", while "a.b.c" gives option "b.c", which matches no setter.
            String paramPrefix = getSectionPrefix(addConvParamNameValue);
            String option = getSectionOption(addConvParamNameValue);

            // A new object is stored only when a setter matches, so a section whose options are
            // all unknown never appears in the map. A repeated option keeps its last value.
            ConversionConfig.SectionParameters sectionParameters = sectionParametersMap.getOrDefault(paramPrefix, new ConversionConfig.SectionParameters());
            BiConsumer<ConversionConfig.SectionParameters, String> parameterSetter = SECTION_PARAMETER_SETTERS.get(option);
            if (parameterSetter != null) {
                parameterSetter.accept(sectionParameters, addConvParamValue);
                sectionParametersMap.put(paramPrefix, sectionParameters);
            }
        }
        conversionConfig.setSectionParameters(sectionParametersMap);

        // Runs after the table rows. Both "file.recordsetStructure" and "xml.recordsetStructure"
        // feed the same setter, so whichever comes later in the attribute list wins.
        for (GenericProperty property : communicationChannel.getAdapterSpecificAttribute()) {

            BiConsumer<ConversionConfig, String> attributeSetter = CHANNEL_ATTRIBUTE_SETTERS.get(property.getName());
            if (attributeSetter != null && property.getPropertyValue() != null) {
                attributeSetter.accept(conversionConfig, getTrimmedValue(property.getPropertyValue().getValue()));
            }
        }

        // Checked only after all attributes are applied, because either of the two structure
        // attributes may supply the value.
        validateRecordsetStructure(conversionConfig.getRecordsetStructure(), communicationChannel.getCommunicationChannelID());

        return conversionConfig;
    }

    public static Map<String, String> buildConversionParametersMap(CommunicationChannel communicationChannel) {
        // A LinkedHashMap keeps insertion order, so the two fixed entries come first.
        Map<String, String> parametersMap = new LinkedHashMap<>();
        parametersMap.put(
            CONVERSION_ATTRIBUTE_PREFIX + ".conversionType",
            CommunicationChannelDirection.SENDER.equals(communicationChannel.getDirection()) ? "StructPlain2XML" : "StructXML2Plain"
        );
        parametersMap.put(CONVERSION_ATTRIBUTE_PREFIX + ".processFieldNames", "fromConfiguration");

        // Every row is prefixed: "Header.fieldNames" becomes "xml.Header.fieldNames". A repeated
        // name overwrites the value but keeps the position of its first entry.
        for (ConversionParameterRow row : readConversionParameterRows(communicationChannel)) {
            parametersMap.put(CONVERSION_ATTRIBUTE_PREFIX + "." + row.name(), row.value());
        }

        // Attributes override table rows that end up under the same key. "file.recordsetStructure"
        // is stored as "xml.recordsetStructure", so if both are present, the later one in
        // attribute order wins.
        readConversionAttributes(communicationChannel).forEach((propertyName, propertyValue) ->
            parametersMap.put(
                RECORDSET_STRUCTURE_ATTRIBUTE.equals(propertyName) ? CONVERSION_ATTRIBUTE_PREFIX + ".recordsetStructure" : propertyName,
                propertyValue
            )
        );

        // Each rename removes the old key and puts the new one, which moves that entry to the end
        // of the order.
        alignParameterNamesWithCpiMessageTransformBean(parametersMap);

        // Read after the renames, so the value reflects both table rows and attributes.
        String recordsetStructure = parametersMap.get(CONVERSION_ATTRIBUTE_PREFIX + ".recordsetStructure");
        validateRecordsetStructure(recordsetStructure, communicationChannel.getCommunicationChannelID());

        // Only receiver channels get the rewritten structure. A "*" is appended after every part
        // that is neither "*" nor all digits and is not already followed by such a part, so
        // "Header,Item" becomes "Header,*,Item,*". Parts are not trimmed, so " 1" counts as a name
        // and gets a "*" too.
        if (CommunicationChannelDirection.RECEIVER.equals(communicationChannel.getDirection())) {
            alignRecordsetStructureWithCpiMessageTransformBean(parametersMap, recordsetStructure);
        }
        return parametersMap;
    }

    /**
     * Rows from every table with the conversion-parameters name are concatenated. Within a row, a
     * repeated column name keeps its last cell. Rows whose trimmed name is null or empty are
     * dropped.
     */
    public static List<ConversionParameterRow> readConversionParameterRows(CommunicationChannel communicationChannel) {
        List<ConversionParameterRow> rows = new ArrayList<>();

        for (GenericPropertyTable table : communicationChannel.getAdapterSpecificTableAttribute()) {
            if (!CONVERSION_PARAMETERS_TABLE.equals(table.getName())) {
                continue;
            }

            for (GenericTableRow tableRow : table.getValueTableRow()) {
                Map<String, String> columnNameToValue = new HashMap<>();
                for (GenericTableRowTableCell cell : tableRow.getValueTableCell()) {
                    columnNameToValue.put(cell.getColumnName(), cell.getValue());
                }

                String name = getTrimmedValue(columnNameToValue.get("file.addConvParamName"));
                if (StringUtils.isNotEmpty(name)) {
                    rows.add(new ConversionParameterRow(name, getTrimmedValue(columnNameToValue.get("file.addConvParamValue"))));
                }
            }
        }
        return rows;
    }

    public static Map<String, String> readConversionAttributes(CommunicationChannel communicationChannel) {
        Map<String, String> attributeNameToValue = new LinkedHashMap<>();
        for (GenericProperty property : communicationChannel.getAdapterSpecificAttribute()) {
            String propertyName = property.getName();
            // The prefix test is a plain startsWith, so any name beginning with "xml" counts, not
            // only "xml." names.
            boolean conversionAttribute = propertyName != null
                && (propertyName.startsWith(CONVERSION_ATTRIBUTE_PREFIX) || propertyName.equals(RECORDSET_STRUCTURE_ATTRIBUTE));
            if (!conversionAttribute || property.getPropertyValue() == null) {
                continue;
            }

            String propertyValue = getTrimmedValue(property.getPropertyValue().getValue());
            // Values that are null or empty after trimming are left out, so the map never holds
            // empty strings.
            if (StringUtils.isNotEmpty(propertyValue)) {
                attributeNameToValue.put(propertyName, propertyValue);
            }
        }
        return attributeNameToValue;
    }

    public static Set<String> getSupportedSectionOptions() {
        // Returns a new read-only view on each call, backed by the static map.
        return Collections.unmodifiableSet(SECTION_PARAMETER_SETTERS.keySet());
    }

    public static Boolean parseIgnoreRecordsetName(String value) {
        // Uses commons-lang rules after trimming: for example, "yes" gives TRUE, "off" gives
        // FALSE, and "maybe" or null gives null, which callers treat as "leave unset".
        return BooleanUtils.toBooleanObject(getTrimmedValue(value));
    }

    private static String getTrimmedValue(String value) {
        return value != null ? value.trim() : null;
    }

    private static void validateRecordsetStructure(String value, CommunicationChannelID communicationChannelID) {
        if (StringUtils.isBlank(value)) {
            // The message embeds the channel ID through its toString.
            throw new IllegalArgumentException(String.format("Mandatory property 'recordsetStructure' is absent for channel '%s'", communicationChannelID));
        }
    }

    private static void alignParameterNamesWithCpiMessageTransformBean(Map<String, String> parametersMap) {
        // remove returns the old value, so each rename moves the value in one step. A key that is
        // absent is left alone.
        if (parametersMap.containsKey("xml.ignoreRecordsetName")) {
            parametersMap.put("xml.ignoreRecordSetName", parametersMap.remove("xml.ignoreRecordsetName"));
        }
        if (parametersMap.containsKey("xml.keyfieldName")) {
            parametersMap.put("xml.keyFieldName", parametersMap.remove("xml.keyfieldName"));
        }
        if (parametersMap.containsKey("xml.keyfieldType")) {
            parametersMap.put("xml.keyFieldType", parametersMap.remove("xml.keyfieldType"));
        }
    }

    /**
     * Adds a "*" occurrence after every recordset name in the structure that is not already followed by one.
     */
    private static void alignRecordsetStructureWithCpiMessageTransformBean(
        Map<String, String> parametersMap,
        String recordsetStructure
    ) {
        List<String> recordsetParts = new ArrayList<>();
        // String.split drops trailing empty parts, so "Header," is read as just "Header". An empty
        // part in the middle, as in "a,,b", is not numeric and counts as a name.
        String[] recordsetStructureParts = recordsetStructure.split(",");
        for (int i = 0; i < recordsetStructureParts.length; i++) {
            String recordsetStructurePart = recordsetStructureParts[i];
            recordsetParts.add(recordsetStructurePart);
            // A part gets a "*" unless it is itself an occurrence or the next part is one. For
            // example, "Header,1,Item" becomes "Header,1,Item,*".
            if (!isRecordsetOccurrence(recordsetStructurePart)
                && (i + 1 >= recordsetStructureParts.length || !isRecordsetOccurrence(recordsetStructureParts[i + 1]))) {
                recordsetParts.add("*");
            }
        }
        parametersMap.put("xml.recordsetStructure", StringUtils.join(recordsetParts, ","));
    }

    private static boolean isRecordsetOccurrence(String recordsetStructurePart) {
        // StringUtils.isNumeric accepts only digits, so "-1" or "1.5" is treated as a name, and so
        // is an empty string.
        return recordsetStructurePart.equals("*") || StringUtils.isNumeric(recordsetStructurePart);
    }

    private static String getSectionPrefix(String addConvParamName) {
        // The name must contain a dot; without one, indexOf returns -1 and substring throws. The
        // caller checks for the dot first.
        return addConvParamName.substring(0, addConvParamName.indexOf('.'));
    }

    private static String getSectionOption(String addConvParamName) {
        return addConvParamName.substring(addConvParamName.indexOf('.') + 1);
    }

    private static Map<String, BiConsumer<ConversionConfig, String>> buildChannelAttributeSetters() {
        // Keys match channel attribute names exactly, including the lower-case "keyfieldName";
        // createConversionConfig trims values before they reach a setter.
        Map<String, BiConsumer<ConversionConfig, String>> setters = new HashMap<>();
        setters.put("xml.documentName", ConversionConfig::setDocumentName);
        setters.put("xml.documentNamespace", ConversionConfig::setDocumentNamespace);
        setters.put(RECORDSET_STRUCTURE_ATTRIBUTE, ConversionConfig::setRecordsetStructure);
        setters.put(CONVERSION_ATTRIBUTE_PREFIX + ".recordsetStructure", ConversionConfig::setRecordsetStructure);
        setters.put("xml.recordsetName", ConversionConfig::setRecordsetName);
        setters.put("xml.recordsetNamespace", ConversionConfig::setRecordsetNamespace);
        setters.put("xml.keyfieldName", ConversionConfig::setKeyFieldName);
        setters.put("file.targetFileName", ConversionConfig::setTargetFileName);
        return setters;
    }

    private static Map<String, BiConsumer<ConversionConfig.SectionParameters, String>> buildSectionParameterSetters() {
        // Each option name is shared by every section prefix; the value is passed to the setter as
        // a raw string, without conversion.
        Map<String, BiConsumer<ConversionConfig.SectionParameters, String>> setters = new HashMap<>();
        setters.put("fieldFixedLengths", ConversionConfig.SectionParameters::setFieldFixedLengths);
        setters.put("fieldNames", ConversionConfig.SectionParameters::setFieldNames);
        setters.put("keyFieldValue", ConversionConfig.SectionParameters::setKeyFieldValue);
        setters.put("fieldSeparator", ConversionConfig.SectionParameters::setFieldSeparator);
        setters.put("enclosureSign", ConversionConfig.SectionParameters::setEnclosureSign);
        setters.put("enclosureSignEnd", ConversionConfig.SectionParameters::setEnclosureSignEnd);
        setters.put("fieldContentFormatting", ConversionConfig.SectionParameters::setFieldContentFormatting);
        setters.put("addHeaderLine", ConversionConfig.SectionParameters::setAddHeaderLine);
        setters.put("headerLine", ConversionConfig.SectionParameters::setHeaderLine);
        setters.put("fixedLengthTooShortHandling", ConversionConfig.SectionParameters::setFixedLengthTooShortHandling);
        setters.put("missingLastFields", ConversionConfig.SectionParameters::setMissingLastFields);
        setters.put("additionalLastFields", ConversionConfig.SectionParameters::setAdditionalLastFields);
        setters.put("beginSeparator", ConversionConfig.SectionParameters::setBeginSeparator);
        setters.put("endSeparator", ConversionConfig.SectionParameters::setEndSeparator);
        return setters;
    }
}
