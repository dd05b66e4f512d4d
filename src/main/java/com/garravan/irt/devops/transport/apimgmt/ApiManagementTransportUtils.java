/*
 * Builds new ids and display names for API management objects from the landscape's name-mapping
 * rules. It also reads and rewrites TargetEndPoint XML files. Parsing flattens one TargetEndPoint
 * into a string map keyed "targetEndpoint.<name>.<field>", with "properties[<propertyName>]" keys
 * for its property list. Updating takes a map of the same key shape and applies it to every given
 * XML file. Each file is then reordered and serialized back, keeping its original XML declaration.
 * createTargetEndPointPrefixKey builds the key format that both directions share.
 */
package com.garravan.irt.devops.transport.apimgmt;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.ObjectMapperUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ApiManagementTransportUtils {

    /**
     * Element names as they appear inside the TargetEndPoint XML, and also used as the last
     * segment of the flat property keys.
     */
    private static final String PROPERTIES = "properties";
    private static final String PROPERTY = "property";
    private static final String VALUE = "value";
    private static final String URL = "url";
    /**
     * Leading segment of every flat key; the target endpoint's own name follows it and then a dot.
     */
    private static final String TARGET_ENDPOINT_PREFIX = "targetEndpoint.";
    private static final String TARGET_API_PROXY_NAME = "targetAPIProxyName";
    private static final String PROVIDER_ID = "provider_id";
    private static final String RELATIVE_PATH = "relativePath";

    /**
     * One shared mapper, used both to read TargetEndPoint files into generic maps and to write the
     * patched maps back.
     */
    private static final ObjectMapper XML_MAPPER = ObjectMapperUtils.getXmlObjectMapperWithLf4SpacesIndenter();

    /**
     * Pair of a newly derived technical id and display name, as returned by
     * getNewApiManagementObjectIdAndName.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    public static class ApiManagementObjectIdAndName {

        private String apiManagementObjectId;

        private String apiManagementObjectName;
    }

    /**
     * Binary landscapes use the mapping-rule overload without the landscape item; all others pass
     * the item so the rules can depend on it.
     */
    public static String createNewApiManagementObjectId(
        String apiManagementObjectName,
        LandscapeItem landscapeItem,
        TrackedObjectType objectType,
        Landscape landscape,
        boolean versioned,
        String version
    ) {
        ParameterMappingRules parameterMappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        // The version only reaches the mapping rules when the object is versioned; otherwise the
        // rules receive null.
        final String versionIfVersionedFlagIsTrue = versioned ? version : null;
        if (landscape.isBinary()) {
            return parameterMappingRules.getTargetTechnicalName(apiManagementObjectName, versionIfVersionedFlagIsTrue, objectType);
        }
        return parameterMappingRules.getTargetTechnicalName(apiManagementObjectName, versionIfVersionedFlagIsTrue, objectType, landscapeItem);
    }

    /**
     * The display name is mapped from the proxy title, falling back to the id when the title is
     * null; the binary/non-binary split matches createNewApiManagementObjectId.
     */
    public static String createNewApiProxyName(String apiProxyId, String apiProxyTitle, LandscapeItem landscapeItem, TrackedObjectType objectType, Landscape landscape) {
        if (landscape.isBinary()) {
            return landscape.getDeserializedAdditionalData()
                .getCommonObjectNameMappingRules()
                .getTargetDisplayedName(apiProxyTitle != null ? apiProxyTitle : apiProxyId, objectType);
        }

        return landscape.getDeserializedAdditionalData()
            .getCommonObjectNameMappingRules()
            .getTargetDisplayedName(apiProxyTitle != null ? apiProxyTitle : apiProxyId, objectType, landscapeItem);
    }

    /**
     * The source object's current name is treated as its id. Only API_PROXY objects get a
     * separately mapped display name. For any other type the name is simply the new id, so an
     * object mapped to id "Y" also gets name "Y".
     */
    public static ApiManagementObjectIdAndName getNewApiManagementObjectIdAndName(
        TrackedObject sourceTrackedObject,
        Landscape landscape,
        LandscapeItem landscapeItem
    ) {
        TrackedObject.AdditionalData sourceTrackedObjectDeserializedAdditionalData = sourceTrackedObject.getDeserializedAdditionalData();
        String oldApiManagementObjectId = sourceTrackedObject.getName();

        String newApiManagementObjectId = createNewApiManagementObjectId(
            oldApiManagementObjectId,
            landscapeItem,
            sourceTrackedObject.getObjectType(),
            landscape,
            sourceTrackedObject.getDeserializedAdditionalData().isVersioned(),
            sourceTrackedObject.getVersion()
        );

        String newApiManagementObjectName = TrackedObjectType.API_PROXY.equals(sourceTrackedObject.getObjectType()) ?
            createNewApiProxyName(
                oldApiManagementObjectId,
                sourceTrackedObjectDeserializedAdditionalData.getApiProxyTitle(),
                landscapeItem,
                sourceTrackedObject.getObjectType(),
                landscape
            ) : newApiManagementObjectId;

        return new ApiManagementObjectIdAndName(newApiManagementObjectId, newApiManagementObjectName);
    }

    /**
     * A plain startsWith filter on names; the set collapses duplicates, and an empty prefix
     * matches every name.
     */
    public static Set<String> getNamesOfVirtualObjects(Collection<TrackedObject> trackedObjects, String virtualObjectPrefix) {
        Set<String> namesOfVirtualObjects = new HashSet<>();

        for (TrackedObject trackedObject : trackedObjects) {
            if (trackedObject.getName().startsWith(virtualObjectPrefix)) {
                namesOfVirtualObjects.add(trackedObject.getName());
            }
        }

        return namesOfVirtualObjects;
    }

    /**
     * Reads the XML as an untyped map of the root element's children. The four fixed fields are
     * always present in the result, as "" when the element is missing. For a target named
     * "backend", the url lands under "targetEndpoint.backend.url" and a property "timeout" under
     * "targetEndpoint.backend.properties[timeout]".
     */
    public static Map<String, String> parseTargetEndPointProperties(byte[] xmlFile) {
        try {
            Map<String, Object> targetEndPoint = XML_MAPPER.readValue(xmlFile, new TypeReference<>() {
            });

            // An empty map means the document had no usable content, which is reported as an
            // ApplicationException rather than returning an empty result.
            if (targetEndPoint.isEmpty()) {
                throw new ApplicationException(String.format("Invalid TargetEndPoint XML: missing <TargetEndPoint> element or empty content, targetEndPoint=%s", targetEndPoint));
            }

            String nameValue = (String) targetEndPoint.get("name");
            Map<String, String> targetEndPointProperties = new HashMap<>();

            addTargetEndpointParameter(targetEndPointProperties, targetEndPoint, URL, createTargetEndPointPrefixKey(nameValue, URL));
            addTargetEndpointParameter(targetEndPointProperties, targetEndPoint, TARGET_API_PROXY_NAME, createTargetEndPointPrefixKey(nameValue, TARGET_API_PROXY_NAME));
            addTargetEndpointParameter(targetEndPointProperties, targetEndPoint, PROVIDER_ID, createTargetEndPointPrefixKey(nameValue, PROVIDER_ID));
            addTargetEndpointParameter(targetEndPointProperties, targetEndPoint, RELATIVE_PATH, createTargetEndPointPrefixKey(nameValue, RELATIVE_PATH));
            addProperties(targetEndPointProperties, nameValue, targetEndPoint);

            return targetEndPointProperties;
        } catch (JacksonException ex) {
            log.error("#parseTargetEndPointProperties : failed to parse TargetEndpoint XML | {}", ex.getMessage(), ex);
            throw new ApplicationException("Couldn't parse TargetEndpoint XML file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Applies the same flat property map to every file. The result keeps the input map's iteration
     * order. Files that read as null or empty are skipped with a warning and are missing from the
     * result. Any read or write failure aborts the whole call.
     */
    public static Map<String, byte[]> updateTargetEndPointProperties(Map<String, byte[]> fileNameToTargetEndPointFile, Map<String, String> targetEndPointProperties) {
        Map<String, byte[]> updatedFileNameToTargetEndPointFile = new LinkedHashMap<>();

        for (Map.Entry<String, byte[]> entry : fileNameToTargetEndPointFile.entrySet()) {
            try {
                Map<String, Object> targetEndPoint = XML_MAPPER.readValue(entry.getValue(), new TypeReference<>() {
                });

                if (targetEndPoint == null || targetEndPoint.isEmpty()) {
                    log.warn("Invalid TargetEndPoint XML: missing <TargetEndPoint> element or empty content");
                    continue;
                }

                // The file's own target name selects which flat keys apply to it, so one map can
                // carry values for several endpoints.
                String nameValue = (String) targetEndPoint.get("name");
                updateTargetEndPoint(targetEndPoint, targetEndPointProperties, nameValue);
                // Reordering happens after patching, because patching can add elements such as
                // provider_id that must land in their fixed position.
                targetEndPoint = sortTargetEndPointElements(targetEndPoint);
                String newXmlFile = writeTargetEndPointPropertiesToFile(entry.getValue(), targetEndPoint);

                updatedFileNameToTargetEndPointFile.put(entry.getKey(), newXmlFile.getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JacksonException ex) {
                log.error("#updateTargetEndPointProperties : failed to update TargetEndpoint XML | {}", ex.getMessage(), ex);
                throw new ApplicationException("Couldn't update TargetEndpoint XML file: " + ex.getMessage(), ex);
            }
        }

        return updatedFileNameToTargetEndPointFile;
    }

    /**
     * The map holds only the root's children, so the root name TargetEndPoint is set again here.
     * The first "<?xml ... ?>" declaration found in the old UTF-8 text is copied to the top,
     * followed by the platform line separator. If the old file has none, the output starts
     * directly with the root element.
     */
    private static String writeTargetEndPointPropertiesToFile(byte[] oldXmlFile, Map<String, Object> targetEndPoint) throws IOException {
        String xmlFileStr = new String(oldXmlFile, StandardCharsets.UTF_8);
        Pattern xmlDeclarationPattern = Pattern.compile("<\\?xml.+\\?>");
        Matcher matcher = xmlDeclarationPattern.matcher(xmlFileStr);

        String newXmlFile;
        if (matcher.find()) {
            newXmlFile = matcher.group() + System.lineSeparator();
        } else {
            newXmlFile = "";
        }
        newXmlFile += XML_MAPPER
            .writerWithDefaultPrettyPrinter()
            .withRootName("TargetEndPoint")
            .writeValueAsString(targetEndPoint);
        return newXmlFile;
    }

    /**
     * url, targetAPIProxyName and relativePath are removed when their new value is blank.
     * provider_id is set to "NONE" instead, so that element always stays. Afterwards only this
     * target's property keys are kept, and updateProperties applies them.
     */
    private static void updateTargetEndPoint(Map<String, Object> targetEndPoint, Map<String, String> targetEndPointProperties, String targetName) {
        // copy targetEndPointProperties to not modify original
        Map<String, String> localTargetEndPointProperties = new HashMap<>(targetEndPointProperties);

        updateTargetEndpointPropertyAndDeleteItFromMap(localTargetEndPointProperties, targetEndPoint, targetName, URL, null, true);
        updateTargetEndpointPropertyAndDeleteItFromMap(localTargetEndPointProperties, targetEndPoint, targetName, TARGET_API_PROXY_NAME, null, true);
        updateTargetEndpointPropertyAndDeleteItFromMap(localTargetEndPointProperties, targetEndPoint, targetName, PROVIDER_ID, "NONE", false);
        updateTargetEndpointPropertyAndDeleteItFromMap(localTargetEndPointProperties, targetEndPoint, targetName, RELATIVE_PATH, null, true);
        // For target "backend", "targetEndpoint.backend.properties[timeout]" is kept and
        // "targetEndpoint.other.properties[x]" or "targetEndpoint.backend.url" is dropped.
        localTargetEndPointProperties.keySet().removeIf(key -> !key.startsWith(createTargetEndPointPrefixKey(targetName, PROPERTIES + "[")));
        updateProperties(localTargetEndPointProperties, targetEndPoint);

        // Replacing the value of an existing key is not a structural change, so it does not break
        // this iteration.
        for (Map.Entry<String, Object> targetEndPointEntry : targetEndPoint.entrySet()) {
            if ("".equals(targetEndPointEntry.getValue())) {
                // need to write null to show tag for user like this <Tag />
                targetEndPoint.put(targetEndPointEntry.getKey(), null);
            }
        }
    }

    /**
     * Known elements come first in a fixed order; every remaining element follows in the map's
     * existing order. A map with keys relativePath, foo, name comes out as name, relativePath,
     * foo.
     */
    private static Map<String, Object> sortTargetEndPointElements(Map<String, Object> targetEndPoint) {
        Map<String, Object> sortedTargetEndPoint = new LinkedHashMap<>();
        List<String> elementNames = Arrays.asList("name", "url", "provider_id", "additionalAPIProviders", TARGET_API_PROXY_NAME, "isDefault", RELATIVE_PATH);
        for (String elementName : elementNames) {
            if (targetEndPoint.containsKey(elementName)) {
                sortedTargetEndPoint.put(elementName, targetEndPoint.get(elementName));
            }
        }
        for (Map.Entry<String, Object> element : targetEndPoint.entrySet()) {
            String elementName = element.getKey();
            if (!sortedTargetEndPoint.containsKey(elementName)) {
                sortedTargetEndPoint.put(elementName, element.getValue());
            }
        }
        return sortedTargetEndPoint;
    }

    /**
     * Normalizes properties/property into a list. A single <property> is read as a Map and several
     * as a List. The returned entries are the same map objects held in targetEndPoint, so edits to
     * them change the document. An empty list is returned when properties is missing, empty or has
     * no property child.
     */
    private static List<Map<String, String>> getProperties(Map<String, Object> targetEndPoint) {
        log.trace("target endpoint: {}", targetEndPoint);
        List<Map<String, String>> properties = new ArrayList<>();
        // The "" and null checks must come before the cast, since an empty <properties/> element
        // reads as an empty string, not a map.
        if (!targetEndPoint.containsKey(PROPERTIES) || "".equals(targetEndPoint.get(PROPERTIES)) || targetEndPoint.get(PROPERTIES) == null ||
            ((Map<?, ?>) targetEndPoint.get(PROPERTIES)).get(PROPERTY) == null) {
            return properties;
        }

        Object propertiesContainer = ((Map<?, ?>) targetEndPoint.get(PROPERTIES)).get(PROPERTY);
        if (propertiesContainer instanceof List) {
            properties.addAll((List<Map<String, String>>) propertiesContainer);
        } else if (propertiesContainer instanceof Map) {
            properties.add((Map<String, String>) propertiesContainer);
        }

        return properties;
    }

    /**
     * apiProxyParameterName is the XML element to read, parameterName the flat key to store under;
     * a missing element is stored as "".
     */
    private static void addTargetEndpointParameter(
        Map<String, String> targetEndPointProperties,
        Map<String, Object> targetEndPoint,
        String apiProxyParameterName,
        String parameterName
    ) {
        targetEndPointProperties.put(
            parameterName,
            targetEndPoint.containsKey(apiProxyParameterName) ? (String) targetEndPoint.get(apiProxyParameterName) : ""
        );
    }

    /**
     * sourceKey is the target endpoint name and targetKey the XML element. Together they form the
     * flat key, for example "targetEndpoint.backend.url" for sourceKey "backend" and targetKey
     * "url".
     */
    private static void updateTargetEndpointPropertyAndDeleteItFromMap(
        Map<String, String> targetEndPointProperties,
        Map<String, Object> targetEndPoint,
        String sourceKey,
        String targetKey,
        String defaultValueIfBlank,
        boolean removeIfBlank
    ) {
        String propertyValue = targetEndPointProperties.get(createTargetEndPointPrefixKey(sourceKey, targetKey));

        // Blank here covers null, empty and whitespace-only values, so an absent key is handled
        // the same as an empty one.
        if (StringUtils.isNotBlank(propertyValue)) {
            targetEndPoint.put(targetKey, propertyValue);
        } else if (removeIfBlank) {
            targetEndPoint.remove(targetKey);
        } else {
            targetEndPoint.put(targetKey, defaultValueIfBlank);
        }

        targetEndPointProperties.remove(sourceKey);
    }

    /**
     * One flat key per property, built from its name and value child elements; a later property
     * with the same name overwrites an earlier one.
     */
    private static void addProperties(Map<String, String> targetEndPointProperties, String nameValue, Map<String, Object> targetEndPoint) {
        List<Map<String, String>> properties = getProperties(targetEndPoint);
        for (Map<String, String> property : properties) {
            targetEndPointProperties.put(String.format("targetEndpoint.%s.properties[%s]", nameValue, property.get("name")), property.get(VALUE));
        }
    }

    /**
     * The bracket content of each matching key is taken as a property name, and that value goes to
     * the first property with the same name. Names with no matching property are ignored, so no
     * new properties are added. Keys such as "targetEndpoint.backend.properties[timeout]" yield
     * "timeout"; the target segment cannot contain a dot.
     */
    private static void updateProperties(Map<String, String> targetEndPointProperties, Map<String, Object> targetEndPoint) {
        List<Map<String, String>> properties = getProperties(targetEndPoint);
        String propertyNameTemplate = "targetEndpoint\\.[^.]+\\.properties\\[(.+)\\]";
        Pattern pattern = Pattern.compile(propertyNameTemplate);

        for (Map.Entry<String, String> targetEndPointProperty : targetEndPointProperties.entrySet()) {
            Matcher matcher = pattern.matcher(targetEndPointProperty.getKey());
            // find() rather than matches() is used, so the pattern only has to occur somewhere in
            // the key; keys without it are skipped.
            String name = matcher.find() ? matcher.group(1) : null;
            if (name == null) {
                continue;
            }
            for (Map<String, String> property : properties) {
                if (property.containsKey("name") && property.get("name").equals(name)) {
                    property.put(VALUE, targetEndPointProperty.getValue());
                    break;
                }
            }
        }
    }

    /**
     * For "backend" and "url" this returns "targetEndpoint.backend.url"; a null target name
     * becomes the text "null" through string concatenation.
     */
    private static String createTargetEndPointPrefixKey(String targetName, String fieldName) {
        return TARGET_ENDPOINT_PREFIX + targetName + "." + fieldName;
    }
}
