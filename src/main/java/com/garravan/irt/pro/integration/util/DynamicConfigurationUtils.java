/*
 * Converts the dynamic-configuration entries of a message into one compact string. Entries come
 * either from a SOAP envelope's XML or from a list of typed items. Both paths drop the control
 * properties that sit in the tool's own namespace, then key every remaining entry by name and
 * namespace. They end in compressDynamicConfiguration, which returns null when nothing is left.
 * The SOAP path reads the envelope twice: once to check that a DynamicConfiguration header exists,
 * and once through retrieveDynamicConfigurationList, which rewrites tags with regular expressions
 * before parsing the block as a list of records.
 */
package com.garravan.irt.pro.integration.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import tools.jackson.dataformat.xml.XmlMapper;

@Slf4j
public class DynamicConfigurationUtils {

    /**
     * One static mapper is shared by every method and every thread that calls this class.
     */
    private static final XmlMapper xmlMapper = new XmlMapper();

    public static final String STAGE_PARAMETER_NAME = "Stage";
    public static final String MODE_PARAMETER_NAME = "Mode";
    public static final String STOPMESSAGE_PARAMETER_NAME = "StopMessage";
    public static final String START_DATE_MILIS_PARAMETER_NAME = "StartDateMilis";
    public static final String TEST_SYSTEM_ID_PARAMETER_NAME = "TestSystemId";
    public static final String FIRST_STAGE_MESSAGE_ID_PARAMETER_NAME = "FirstStageMsgId";
    public static final String SAVE_KEY_PARAMETER_NAME = "Save";
    public static final String OBJECT_TYPE_PARAMETER_NAME = "ObjectType";
    public static final String INBOUND_ID_PARAMETER_NAME = "InboundID";
    public static final String TESTCASE_PROCESSING_TYPE_PARAMETER_NAME = "TestCaseProcessingType";

    public static final String TESTRUN_ID_PARAMETER_NAME = "TestrunID";
    public static final String MESSAGE_ID_PARAMETER_NAME = "MessageID";

    public static final String JMS_USERNAME_PARAMETER_NAME = "Username";
    public static final String JMS_PASSWORD_PARAMETER_NAME = "Password";
    public static final String CONTENT_TYPE_PARAMETER_NAME = "ContentType";

    /**
     * Encoded form is name#endKN#namespace#endK#value, with entries joined by ";". For example,
     * name Foo, namespace urn:x and value 1 give "Foo#endKN#urn:x#endK#1".
     */
    public static final String DYNAMIC_PROPERTY_SEPARATOR = ";";
    public static final String DYNAMIC_PROPERTY_KEY_SEPARATOR = "#endKN#";
    public static final String DYNAMIC_PROPERTY_KEY_VALUE_SEPARATOR = "#endK#";

    public static String parseDynamicConfigurations(String soapEnvelopString) throws IOException {
        // The envelope's root element is dropped by the mapper, so top-level keys are its
        // children. The code expects a Header element to be present.
        Map<String, Map<String, Map<String, Map<String, Object>>>> soapEnvelop = xmlMapper.readValue(soapEnvelopString, Map.class);
        Map<String, Map<String, Object>> dynamicConfigurations = soapEnvelop.get("Header").get("DynamicConfiguration");
        if (MapUtils.isEmpty(dynamicConfigurations)) {
            return null;
        }

        // Each record map holds its attributes under "namespace" and "name", and its text under
        // the empty key, as Jackson XML does for elements that have both attributes and text.
        List<Map<String, String>> dynamicConfigurationList = retrieveDynamicConfigurationList(soapEnvelopString);
        Map<String, String> dynamicProperties = new HashMap<>();
        for (Map<String, String> record : dynamicConfigurationList) {
            String propertyNamespace = record.get("namespace");
            String propertyName = record.get("name");
            String propertyValue = record.get("");

            // Only the listed names in the tool's own namespace are skipped. The same names in any
            // other namespace, and other names in this namespace, are kept.
            if (propertyNamespace.equals("http://garravan.com/irt/")
                    && (propertyName.equals(SAVE_KEY_PARAMETER_NAME)
                    || propertyName.equals(TEST_SYSTEM_ID_PARAMETER_NAME)
                    || propertyName.equals(MODE_PARAMETER_NAME)
                    || propertyName.equals(INBOUND_ID_PARAMETER_NAME)
                    || propertyName.equals(TESTRUN_ID_PARAMETER_NAME)
                    || propertyName.equals(MESSAGE_ID_PARAMETER_NAME)
                    || propertyName.equals(START_DATE_MILIS_PARAMETER_NAME)
                    || propertyName.equals(OBJECT_TYPE_PARAMETER_NAME)
                    || propertyName.equals(JMS_USERNAME_PARAMETER_NAME)
                    || propertyName.equals(JMS_PASSWORD_PARAMETER_NAME)
                    || propertyName.equals(STOPMESSAGE_PARAMETER_NAME)
                    || propertyName.equals(FIRST_STAGE_MESSAGE_ID_PARAMETER_NAME)
                    || propertyName.equals(TESTCASE_PROCESSING_TYPE_PARAMETER_NAME)
                    || propertyName.equals(CONTENT_TYPE_PARAMETER_NAME)
                    || propertyName.equals("UseExpectedThirdStageMessage")
                    || propertyName.equals("InboundMessageId")
                    || propertyName.equals("TestRunId"))) {
                continue;
            }
            // Putting the namespace in the key keeps same-named properties from different
            // namespaces apart. An exact duplicate name and namespace overwrites the earlier
            // value, and a null or empty value becomes "".
            dynamicProperties.put(propertyName + DYNAMIC_PROPERTY_KEY_SEPARATOR + propertyNamespace, StringUtils.defaultIfEmpty(propertyValue, ""));
        }

        return compressDynamicConfiguration(dynamicProperties);
    }

    /**
     * Typed-item variant of the filtering above. A null list yields an empty map and so a null
     * result.
     */
    public static String parseDynamicConfigurationsForOldSystem(List<DynamicConfigurationItem> dynamicConfigurations) {
        Map<String, String> dynamicProperties = new HashMap<>();
        if (dynamicConfigurations != null) {
            for (DynamicConfigurationItem dynamicConfigurationItem : dynamicConfigurations) {
                String propertyNamespace = dynamicConfigurationItem.getNamespace();
                String propertyName = dynamicConfigurationItem.getName();
                String propertyValue = dynamicConfigurationItem.getValue();

                if (propertyNamespace.equals("http://garravan.com/irt/")
                        && (propertyName.equals(SAVE_KEY_PARAMETER_NAME)
                        || propertyName.equals(TEST_SYSTEM_ID_PARAMETER_NAME)
                        || propertyName.equals(MODE_PARAMETER_NAME)
                        || propertyName.equals(INBOUND_ID_PARAMETER_NAME)
                        || propertyName.equals(TESTRUN_ID_PARAMETER_NAME)
                        || propertyName.equals(MESSAGE_ID_PARAMETER_NAME)
                        || propertyName.equals(START_DATE_MILIS_PARAMETER_NAME)
                        || propertyName.equals(OBJECT_TYPE_PARAMETER_NAME)
                        || propertyName.equals(JMS_USERNAME_PARAMETER_NAME)
                        || propertyName.equals(JMS_PASSWORD_PARAMETER_NAME)
                        || propertyName.equals(STOPMESSAGE_PARAMETER_NAME)
                        || propertyName.equals(FIRST_STAGE_MESSAGE_ID_PARAMETER_NAME)
                        || propertyName.equals(TESTCASE_PROCESSING_TYPE_PARAMETER_NAME)
                        || propertyName.equals(CONTENT_TYPE_PARAMETER_NAME)
                        || propertyName.equals("UseExpectedThirdStageMessage")
                        || propertyName.equals("InboundMessageId")
                        || propertyName.equals("TestRunId"))) {
                    continue;
                }

                dynamicProperties.put(propertyName + DYNAMIC_PROPERTY_KEY_SEPARATOR + propertyNamespace, StringUtils.defaultIfEmpty(propertyValue, ""));
            }
        }

        return compressDynamicConfiguration(dynamicProperties);
    }

    public static List<Map<String, String>> retrieveDynamicConfigurationList(String soapEnvelopString) {
        try {
            // Any opening tag containing DynamicConfiguration, prefixed or with attributes, is
            // reduced to a bare tag. For example, <SAP:DynamicConfiguration
            // SOAP:mustUnderstand="1"> becomes <DynamicConfiguration>. The next line does the same
            // for closing tags.
            String dynamicConfigurationString = soapEnvelopString.replaceAll("<[^/]*DynamicConfiguration.*?>", "<DynamicConfiguration>");
            dynamicConfigurationString = dynamicConfigurationString.replaceAll("</[^>]*DynamicConfiguration.*?>", "</DynamicConfiguration>");

            int startIndex = dynamicConfigurationString.indexOf("<DynamicConfiguration");
            int endIndex = dynamicConfigurationString.indexOf("</DynamicConfiguration>");

            // A missing tag, or a closing tag before the opening one, returns an empty list, which
            // the caller turns into a null result.
            if (startIndex == -1 || endIndex == -1 || startIndex >= endIndex) {
                log.warn("No valid DynamicConfiguration block found in SOAP envelope");
                return new ArrayList<>();
            }

            // Cuts from the first opening tag up to the first closing tag, then adds the closing
            // tag back, so only the first block is parsed.
            dynamicConfigurationString = dynamicConfigurationString.substring(
                    dynamicConfigurationString.indexOf("<DynamicConfiguration"),
                    dynamicConfigurationString.indexOf("</DynamicConfiguration>")
            ) + "</DynamicConfiguration>";
            // Prefixed record tags such as <SAP:Record become <record, so repeated elements share
            // one name and parse as a list.
            dynamicConfigurationString = dynamicConfigurationString.replaceAll("<[^/>]*Record", "<record");
            dynamicConfigurationString = dynamicConfigurationString.replaceAll("</[^>]*Record", "</record");

            return xmlMapper.readValue(dynamicConfigurationString, List.class);
        } catch (Exception e) {
            log.error("Error occurred while trying to retrieve DynamicConfiguration: ", e);
            return new ArrayList<>();
        }
    }

    /**
     * Entry order follows HashMap iteration, so the order of entries in the string is not fixed.
     */
    private static String compressDynamicConfiguration(Map<String, String> dynamicProperties) {
        StringBuilder compressedResultBuilder = new StringBuilder();
        for (Map.Entry<String, String> property : dynamicProperties.entrySet()) {
            compressedResultBuilder.append(property.getKey())
                    .append(DYNAMIC_PROPERTY_KEY_VALUE_SEPARATOR)
                    .append(property.getValue())
                    .append(DYNAMIC_PROPERTY_SEPARATOR);
        }

        // The loop leaves one trailing ";", which is cut here. For example, "a#endKN#n#endK#1;"
        // becomes "a#endKN#n#endK#1". An empty map returns null rather than "".
        if (compressedResultBuilder.length() > 0) {
            return compressedResultBuilder.substring(0, compressedResultBuilder.length() - 1);
        }

        return null;
    }
}
