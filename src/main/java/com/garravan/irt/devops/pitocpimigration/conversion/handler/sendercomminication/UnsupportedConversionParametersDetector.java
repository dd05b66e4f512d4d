/*
 * Decides which of a channel's conversion settings would be lost once the content converter takes
 * over. A sender channel is treated as flat-to-XML and any other direction as XML-to-flat, and
 * that direction picks the set of section options the converter carries. First it checks the
 * adapter attributes, then the parameter rows read by ConversionConfigFactory. The returned list
 * keeps that order and holds entries of the form name=trimmedValue.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.GenericProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Detects File Content Conversion options of a PI channel that the content converter does not apply,
 * looking at the xml.* adapter specific attributes and at the conversion parameter rows.
 * Options whose value is equivalent to the converter's behaviour are not reported.
 */
public class UnsupportedConversionParametersDetector {

    /**
     * Used only for sender channels. Section options named here are carried by the converter and
     * never reported.
     */
    public static final Set<String> FLAT_TO_XML_SECTION_OPTIONS = Set.of(
        "fieldFixedLengths",
        "fieldNames",
        "keyFieldValue",
        "fieldSeparator",
        "enclosureSign",
        "enclosureSignEnd",
        "fieldContentFormatting",
        "missingLastFields",
        "additionalLastFields"
    );

    /**
     * Used for every non-sender direction.
     */
    public static final Set<String> XML_TO_FLAT_SECTION_OPTIONS = Set.of(
        "fieldFixedLengths",
        "fieldSeparator",
        "addHeaderLine",
        "headerLine",
        "fixedLengthTooShortHandling",
        "beginSeparator",
        "endSeparator"
    );

    /**
     * These values behave like the converter's own defaults. Dot-free row names are also looked up
     * here with "xml." prefixed, so a row documentSkipFirstRows=0 is dropped.
     */
    private static final Map<String, Set<String>> CHANNEL_ATTRIBUTE_TO_EQUIVALENT_VALUES = Map.of(
        "xml.documentSkipFirstRows", Set.of("0"),
        "xml.recordsetsPerMessage", Set.of("*"),
        "xml.keyfieldType", Set.of("StrS"),
        "xml.recordsetStructureOrder", Set.of("asc"),
        "xml.processFieldNames", Set.of("fromConfiguration")
    );

    /**
     * Matched against the option part after the first dot, so Row.enclosureConversion=yes is
     * dropped, because the comparison ignores case.
     */
    private static final Map<String, Set<String>> SECTION_OPTION_TO_EQUIVALENT_VALUES = Map.of(
        "keyFieldInStructure", Set.of("add"),
        "enclosureConversion", Set.of("YES")
    );

    private UnsupportedConversionParametersDetector() {
    }

    public static List<String> findUnsupportedConversionParameters(CommunicationChannel communicationChannel) {
        boolean flatToXml = CommunicationChannelDirection.SENDER.equals(communicationChannel.getDirection());
        Set<String> supportedSectionOptions = flatToXml ? FLAT_TO_XML_SECTION_OPTIONS : XML_TO_FLAT_SECTION_OPTIONS;

        List<String> unsupportedParameters = new ArrayList<>();

        for (GenericProperty property : communicationChannel.getAdapterSpecificAttribute()) {
            String name = property.getName();
            // Only xml.* attributes that the factory does not already map are checked.
            if (name == null || !name.startsWith("xml.") || ConversionConfigFactory.SUPPORTED_CHANNEL_ATTRIBUTES.contains(name)) {
                continue;
            }
            if (property.getPropertyValue() == null) {
                continue;
            }
            addIfLost(unsupportedParameters, name, property.getPropertyValue().getValue(), CHANNEL_ATTRIBUTE_TO_EQUIVALENT_VALUES.get(name));
        }

        for (ConversionConfigFactory.ConversionParameterRow row : ConversionConfigFactory.readConversionParameterRows(communicationChannel)) {
            String name = row.name();
            // Rows without a dot are document-level settings. ignoreRecordsetName is skipped only
            // for flat-to-XML and only when it parses; in any other case it is checked like any
            // other row.
            if (!name.contains(".")) {
                if (flatToXml && "ignoreRecordsetName".equals(name)
                    && ConversionConfigFactory.parseIgnoreRecordsetName(row.value()) != null) {
                    // a parsable ignoreRecordsetName is carried by the conversion config
                    continue;
                }
                addIfLost(unsupportedParameters, name, row.value(), CHANNEL_ATTRIBUTE_TO_EQUIVALENT_VALUES.get("xml." + name));
                continue;
            }
            // Everything after the first dot counts as the option. Row.fieldSeparator gives
            // fieldSeparator, while a.b.c gives b.c, which matches no set.
            String option = name.substring(name.indexOf('.') + 1);
            if (supportedSectionOptions.contains(option)) {
                continue;
            }
            addIfLost(unsupportedParameters, name, row.value(), SECTION_OPTION_TO_EQUIVALENT_VALUES.get(option));
        }

        return unsupportedParameters;
    }

    /**
     * Blank or whitespace-only values are never reported. A null equivalent set means any
     * non-blank value is reported. For example, xml.keyfieldType=" strs " trims to strs, matches
     * StrS and is dropped, while Int is reported as xml.keyfieldType=Int.
     */
    private static void addIfLost(List<String> unsupportedParameters, String name, String value, Set<String> equivalentValues) {
        String trimmedValue = StringUtils.trimToEmpty(value);
        if (trimmedValue.isEmpty()) {
            return;
        }
        if (equivalentValues != null && equivalentValues.stream().anyMatch(trimmedValue::equalsIgnoreCase)) {
            return;
        }
        unsupportedParameters.add(name + "=" + trimmedValue);
    }
}
