package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.DynamicProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes the packed form of message properties, "name#endKN#namespace#endK#value" with
 * entries joined by ";" (the form PI dynamic configuration is stored in).
 */
public final class CompoundPropertyParser {

    public static final String PROPERTY_SEPARATOR = ";";

    public static final String KEY_SEPARATOR = "#endKN#";

    public static final String KEY_VALUE_SEPARATOR = "#endK#";

    private CompoundPropertyParser() {
    }

    /**
     * Splits the packed string into key and value; the key keeps its name and namespace parts.
     * Blank input gives an empty map; an entry without a value gets an empty value.
     */
    public static Map<String, String> parsePropertiesMapUsingDCKeySeparator(String source) {
        Map<String, String> properties = new LinkedHashMap<>();
        if (StringUtils.isBlank(source)) {
            return properties;
        }
        for (String entry : source.split(PROPERTY_SEPARATOR)) {
            if (entry.isEmpty()) {
                continue;
            }
            int valueIndex = entry.indexOf(KEY_VALUE_SEPARATOR);
            if (valueIndex < 0) {
                properties.put(entry, "");
            } else {
                properties.put(entry.substring(0, valueIndex), entry.substring(valueIndex + KEY_VALUE_SEPARATOR.length()));
            }
        }
        return properties;
    }

    /**
     * Parses the packed string into dynamic properties with name, namespace and value. Blank input
     * gives an empty list.
     */
    public static List<DynamicProperty> parseDynamicConfigurationFully(String source) {
        List<DynamicProperty> dynamicProperties = new ArrayList<>();
        parsePropertiesMapUsingDCKeySeparator(source).forEach((key, value) -> {
            int namespaceIndex = key.indexOf(KEY_SEPARATOR);
            if (namespaceIndex < 0) {
                dynamicProperties.add(new DynamicProperty(key, null, value));
            } else {
                dynamicProperties.add(new DynamicProperty(
                    key.substring(0, namespaceIndex),
                    key.substring(namespaceIndex + KEY_SEPARATOR.length()),
                    value
                ));
            }
        });
        return dynamicProperties;
    }

    /**
     * The reverse of parseDynamicConfigurationFully; null or an empty list gives null.
     */
    public static String compressDynamicProperties(List<DynamicProperty> dynamicProperties) {
        if (CollectionUtils.isEmpty(dynamicProperties)) {
            return null;
        }
        List<String> entries = new ArrayList<>();
        for (DynamicProperty dynamicProperty : dynamicProperties) {
            entries.add(dynamicProperty.getName() + KEY_SEPARATOR + StringUtils.defaultString(dynamicProperty.getNamespace())
                + KEY_VALUE_SEPARATOR + StringUtils.defaultString(dynamicProperty.getValue()));
        }
        return String.join(PROPERTY_SEPARATOR, entries);
    }
}
