package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.ParsedIFlowData;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.ReferenceResourcesReplacementInfo;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Reads and changes the BPMN model (.iflw) of CPI iFlows. Steps, channels and participants carry
 * their settings as ifl:property key/value pairs in their extension elements; the parser matches
 * elements by local name, so namespace prefixes do not matter.
 */
@Slf4j
public final class IFlowModelParser {

    public static final String PROCESS_DIRECT_ADAPTER = "ProcessDirect";

    private static final String[] SENDER_URL_KEYS = {"urlPath", "address", "QueueName_inbound", "queueName"};

    private static final String[] RECEIVER_URL_KEYS = {"address", "urlPath", "QueueName_outbound", "queueName"};

    private static final Set<String> QUEUE_NAME_KEYS = Set.of("QueueName_inbound", "QueueName_outbound");

    private IFlowModelParser() {
    }

    /**
     * Reads senders, receivers and steps of the iFlow from its BPMN model.
     */
    public static ParsedIFlowData parseIFlow(byte[] bpmnModel, String iFlowTechnicalName) {
        Document document = readDocument(bpmnModel);
        ParsedIFlowData parsedIFlowData = new ParsedIFlowData();

        Map<String, Element> participants = new HashMap<>();
        Set<String> integrationProcessIds = new HashSet<>();
        for (Element participant : elements(document, "participant")) {
            participants.put(participant.getAttributeValue("id"), participant);
            if ("IntegrationProcess".equals(attributeByLocalName(participant, "type"))) {
                integrationProcessIds.add(participant.getAttributeValue("processRef"));
            }
        }

        // flow element id -> id of the process holding it
        Map<String, String> elementIdToProcessId = new HashMap<>();
        Map<String, List<String>> processIdToElementIds = new HashMap<>();
        for (Element process : elements(document, "process")) {
            String processId = process.getAttributeValue("id");
            List<String> elementIds = processIdToElementIds.computeIfAbsent(processId, k -> new ArrayList<>());
            for (Element flowElement : descendants(process)) {
                String id = flowElement.getAttributeValue("id");
                String localName = flowElement.getName();
                if (id == null || "sequenceFlow".equals(localName)) {
                    continue;
                }
                elementIdToProcessId.put(id, processId);
                elementIds.add(id);
                if (flowElement.getAttribute("name") != null) {
                    parsedIFlowData.getModelStepIdToName().put(id, flowElement.getAttributeValue("name"));
                }
                Map<String, String> properties = getProperties(flowElement);
                if ("endEvent".equals(localName) && integrationProcessIds.contains(processId)) {
                    parsedIFlowData.getFinishingModelStepIds().add(id);
                }
                if ("serviceTask".equals(localName) && "Send".equals(properties.get("activityType"))) {
                    parsedIFlowData.getSendStepIds().add(id);
                }
                if ("parallelGateway".equals(localName) && "Multicast".equals(properties.get("activityType"))) {
                    parsedIFlowData.setHasParallelMulticastAndNotUpdatedManuallyYet(true);
                }
            }
        }

        for (Element messageFlow : elements(document, "messageFlow")) {
            Map<String, String> properties = getProperties(messageFlow);
            String sourceRef = messageFlow.getAttributeValue("sourceRef");
            String targetRef = messageFlow.getAttributeValue("targetRef");
            Element sourceParticipant = participants.get(sourceRef);
            Element targetParticipant = participants.get(targetRef);
            String adapterType = properties.get("ComponentType");
            if (sourceParticipant != null && !"IntegrationProcess".equals(attributeByLocalName(sourceParticipant, "type"))) {
                SenderMetadata senderMetadata = new SenderMetadata();
                senderMetadata.setParticipantId(sourceRef);
                senderMetadata.setMessageFlowId(messageFlow.getAttributeValue("id"));
                senderMetadata.setAdapterType(adapterType);
                senderMetadata.setComponentType(adapterType);
                senderMetadata.setInitialComponentType(adapterType);
                senderMetadata.setIFlowTechnicalName(iFlowTechnicalName);
                senderMetadata.setName(messageFlow.getAttributeValue("name"));
                senderMetadata.setUrl(firstNotBlank(properties, SENDER_URL_KEYS));
                senderMetadata.setCredentialName(properties.get("credentialName"));
                senderMetadata.setSystem(sourceParticipant.getAttributeValue("name"));
                senderMetadata.setStartEventId(targetRef);
                senderMetadata.setProcessId(elementIdToProcessId.get(targetRef));
                senderMetadata.setSenderAuthType(properties.get("senderAuthType"));
                senderMetadata.setCsrfProtected("1".equals(properties.get("xsrfProtection")) || "true".equalsIgnoreCase(properties.get("xsrfProtection")));
                senderMetadata.getIdsRelatedToThisProcess().addAll(processIdToElementIds.getOrDefault(senderMetadata.getProcessId(), List.of()));
                parsedIFlowData.getSenderMetadataList().add(senderMetadata);
            } else if (targetParticipant != null && !"IntegrationProcess".equals(attributeByLocalName(targetParticipant, "type"))) {
                ReceiverMetadata receiverMetadata = new ReceiverMetadata();
                receiverMetadata.setParticipantId(targetRef);
                receiverMetadata.setMessageFlowId(messageFlow.getAttributeValue("id"));
                receiverMetadata.setAdapterType(adapterType);
                receiverMetadata.setComponentType(adapterType);
                receiverMetadata.setName(messageFlow.getAttributeValue("name"));
                receiverMetadata.setUrl(firstNotBlank(properties, RECEIVER_URL_KEYS));
                receiverMetadata.setCredentialName(properties.get("credentialName"));
                receiverMetadata.setSystem(targetParticipant.getAttributeValue("name"));
                receiverMetadata.setStepId(sourceRef);
                parsedIFlowData.getReceiverMetadataList().add(receiverMetadata);
            }
        }
        // A ProcessDirect receiver calling a ProcessDirect sender of the same iFlow links the two
        // processes.
        for (ReceiverMetadata receiverMetadata : parsedIFlowData.getReceiverMetadataList()) {
            if (PROCESS_DIRECT_ADAPTER.equals(receiverMetadata.getAdapterType())) {
                Element receiverFlow = elements(document, "messageFlow").stream()
                    .filter(flow -> receiverMetadata.getMessageFlowId().equals(flow.getAttributeValue("id")))
                    .findFirst()
                    .orElse(null);
                String callingProcessId = receiverFlow != null ? elementIdToProcessId.get(receiverFlow.getAttributeValue("sourceRef")) : null;
                for (SenderMetadata senderMetadata : parsedIFlowData.getSenderMetadataList()) {
                    linkProcessDirectSender(senderMetadata, receiverMetadata, callingProcessId, parsedIFlowData);
                }
            }
        }
        return parsedIFlowData;
    }

    /**
     * Message flow id to the URL (address, URL path or queue) of each sender channel.
     */
    public static Map<String, String> parseMessageFlowIdToUrlMap(byte[] bpmnModel) {
        Document document = readDocument(bpmnModel);
        Map<String, String> messageFlowIdToUrl = new LinkedHashMap<>();
        for (Element messageFlow : elements(document, "messageFlow")) {
            Map<String, String> properties = getProperties(messageFlow);
            if ("Sender".equals(properties.get("direction"))) {
                String url = firstNotBlank(properties, SENDER_URL_KEYS);
                if (url != null) {
                    messageFlowIdToUrl.put(messageFlow.getAttributeValue("id"), url);
                }
            }
        }
        return messageFlowIdToUrl;
    }

    /**
     * Prepares the iFlow for its target: new id and name, sender addresses and queue names mapped
     * by the landscape's rules, a new ProcessDirect address when one is given, and references to
     * external resources pointed at the target names.
     */
    public static void replacePartsOfIFlowIfNeeds(IFlowModel iFlowModel, IFlowModelReplacementParameters parameters) {
        if (StringUtils.isNotBlank(parameters.getNewTechnicalName())
            && !parameters.getNewTechnicalName().equals(iFlowModel.getTechnicalName())) {
            iFlowModel.rename(parameters.getNewTechnicalName(), parameters.getNewName());
        }

        Document document = readDocument(iFlowModel.getModelXml().getRight());
        boolean changed = false;
        for (Element messageFlow : elements(document, "messageFlow")) {
            Map<String, String> properties = getProperties(messageFlow);
            boolean sender = "Sender".equals(properties.get("direction"));
            String adapterType = properties.get("ComponentType");
            if (sender && PROCESS_DIRECT_ADAPTER.equals(adapterType) && parameters.getNewProcessDirectUrl() != null) {
                changed |= setProperty(messageFlow, "address", parameters.getNewProcessDirectUrl());
                continue;
            }
            if (parameters.getParameterMappingRules() == null) {
                continue;
            }
            for (Map.Entry<String, String> property : properties.entrySet()) {
                String key = property.getKey();
                if (QUEUE_NAME_KEYS.contains(key) && StringUtils.isNotBlank(property.getValue())) {
                    changed |= setProperty(messageFlow, key, mapQueueName(property.getValue(), parameters));
                } else if (sender && ("urlPath".equals(key) || "address".equals(key)) && StringUtils.isNotBlank(property.getValue())) {
                    String sourceUrl = parameters.getMessageFlowIdToUrl() != null
                        ? parameters.getMessageFlowIdToUrl().getOrDefault(messageFlow.getAttributeValue("id"), property.getValue())
                        : property.getValue();
                    changed |= setProperty(messageFlow, key, mapUrl(sourceUrl, parameters));
                }
            }
        }
        if (changed) {
            iFlowModel.replaceBpmnModel(writeDocument(document));
        }
        iFlowModel.replaceResourcesInfoIfNeeds(parameters.getReferenceResourcesReplacementInfoList());
    }

    /**
     * Replaces a file of the iFlow archive (e.g. parameters.prop) by the given content.
     */
    public static void replaceResource(IFlowModel iFlowModel, String fileName, byte[] content) {
        iFlowModel.replaceResource(fileName, content);
    }

    /**
     * Turns a REST or SOAP API artifact into an integration flow: the API bundle type and trait
     * headers of the manifest are set to those of an integration flow. The BPMN model is the same
     * for both.
     */
    public static void transformRestOrSoapApiToIFlow(IFlowModel iFlowModel) {
        String manifest = iFlowModel.getManifest();
        if (manifest == null) {
            throw new ApplicationModelException(String.format("Artifact %s has no manifest", iFlowModel.getTechnicalName()));
        }
        String lineSeparator = manifest.contains("\r\n") ? "\r\n" : "\n";
        StringBuilder newManifest = new StringBuilder();
        boolean skipContinuation = false;
        for (String line : manifest.split("\r?\n")) {
            if (line.startsWith(" ") && skipContinuation) {
                continue;
            }
            skipContinuation = false;
            if (line.startsWith("SAP-ArtifactTrait:")) {
                skipContinuation = true;
                continue;
            }
            if (line.startsWith("SAP-BundleType:")) {
                line = "SAP-BundleType: IntegrationFlow";
                skipContinuation = true;
            }
            if (!line.isEmpty()) {
                newManifest.append(line).append(lineSeparator);
            }
        }
        iFlowModel.replaceManifest(newManifest.append(lineSeparator).toString());
    }

    /**
     * The ifl:property key/value pairs of an element.
     */
    public static Map<String, String> getProperties(Element element) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (Element extensionElements : children(element, "extensionElements")) {
            for (Element property : children(extensionElements, "property")) {
                Element key = firstChild(property, "key");
                Element value = firstChild(property, "value");
                if (key != null) {
                    properties.put(key.getTextTrim(), value != null ? value.getText() : null);
                }
            }
        }
        return properties;
    }

    private static void linkProcessDirectSender(SenderMetadata senderMetadata, ReceiverMetadata receiverMetadata,
                                                String callingProcessId, ParsedIFlowData parsedIFlowData) {
        if (!PROCESS_DIRECT_ADAPTER.equals(senderMetadata.getAdapterType())
            || receiverMetadata.getUrl() == null
            || !receiverMetadata.getUrl().equals(senderMetadata.getUrl())) {
            return;
        }
        senderMetadata.setLinkedByAnotherProcessInTheIFlow(true);
        for (SenderMetadata callingSender : parsedIFlowData.getSenderMetadataList()) {
            if (callingProcessId != null && callingProcessId.equals(callingSender.getProcessId())) {
                callingSender.setHasLinkToAnotherProcessInTheIFlow(true);
            }
        }
    }

    private static String mapUrl(String sourceUrl, IFlowModelReplacementParameters parameters) {
        String url = sourceUrl;
        if (parameters.isReplaceParametersUsingMappingRules()) {
            url = parameters.getParameterMappingRules().getTargetUrlPath(url, null);
        }
        if (parameters.isReplaceParametersUsingLandscapeItem()) {
            url = parameters.getParameterMappingRules().getTargetUrlPathUsingLandscapeItem(url, parameters.getTargetLandscapeItem());
        }
        return url;
    }

    private static String mapQueueName(String sourceQueueName, IFlowModelReplacementParameters parameters) {
        String queueName = sourceQueueName;
        if (parameters.isReplaceParametersUsingMappingRules()) {
            queueName = parameters.getParameterMappingRules().getTargetQueueName(queueName);
        }
        if (parameters.isReplaceParametersUsingLandscapeItem()) {
            queueName = parameters.getParameterMappingRules().getTargetQueueNameUsingLandscapeItem(queueName, parameters.getTargetLandscapeItem());
        }
        return queueName;
    }

    /**
     * Sets the value of the property with the given key; returns whether it changed.
     */
    private static boolean setProperty(Element element, String key, String value) {
        for (Element extensionElements : children(element, "extensionElements")) {
            for (Element property : children(extensionElements, "property")) {
                Element keyElement = firstChild(property, "key");
                Element valueElement = firstChild(property, "value");
                if (keyElement != null && key.equals(keyElement.getTextTrim())) {
                    if (valueElement == null) {
                        valueElement = new Element("value", keyElement.getNamespace());
                        property.addContent(valueElement);
                    }
                    if (StringUtils.equals(valueElement.getText(), value)) {
                        return false;
                    }
                    valueElement.setText(value);
                    return true;
                }
            }
        }
        return false;
    }

    private static String firstNotBlank(Map<String, String> properties, String[] keys) {
        for (String key : keys) {
            if (StringUtils.isNotBlank(properties.get(key))) {
                return properties.get(key);
            }
        }
        return null;
    }

    private static String attributeByLocalName(Element element, String localName) {
        for (Attribute attribute : element.getAttributes()) {
            if (localName.equals(attribute.getName())) {
                return attribute.getValue();
            }
        }
        return null;
    }

    private static List<Element> elements(Document document, String localName) {
        return XmlJdom2Utils.getElementsByXPath(document, String.format("//*[local-name()='%s']", localName));
    }

    private static List<Element> descendants(Element element) {
        List<Element> descendants = new ArrayList<>();
        for (Element child : element.getChildren()) {
            if (!"extensionElements".equals(child.getName())) {
                descendants.add(child);
                descendants.addAll(descendants(child));
            }
        }
        return descendants;
    }

    private static List<Element> children(Element element, String localName) {
        return element.getChildren().stream().filter(child -> localName.equals(child.getName())).toList();
    }

    private static Element firstChild(Element element, String localName) {
        return children(element, localName).stream().findFirst().orElse(null);
    }

    private static Document readDocument(byte[] bpmnModel) {
        try {
            return XmlJdom2Utils.getDocument(bpmnModel);
        } catch (IOException | JDOMException ex) {
            throw new ApplicationModelException("Can't parse the BPMN model of the iFlow: " + ex.getMessage(), ex);
        }
    }

    private static byte[] writeDocument(Document document) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            new XMLOutputter(Format.getRawFormat().setEncoding(StandardCharsets.UTF_8.name())).output(document, baos);
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new ApplicationModelException("Can't write the BPMN model of the iFlow", ex);
        }
    }

    /**
     * What replacePartsOfIFlowIfNeeds changes in an iFlow.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    public static class IFlowModelReplacementParameters {

        /**
         * Whether the iFlow is a copy made for testing.
         */
        private boolean testCopy;

        private String oldTechnicalName;

        private String newTechnicalName;

        private String newName;

        private TestCaseRunningMode testCaseRunningMode;

        /**
         * Map sender addresses and queue names for a virtual target landscape item.
         */
        private boolean replaceParametersUsingLandscapeItem;

        /**
         * Map sender addresses and queue names by the landscape's mapping rules.
         */
        private boolean replaceParametersUsingMappingRules;

        private ParameterMappingRules parameterMappingRules;

        /**
         * Sender message flow id to its address in the source system.
         */
        private Map<String, String> messageFlowIdToUrl;

        private LandscapeItem targetLandscapeItem;

        /**
         * New address of the ProcessDirect sender, or null to keep it.
         */
        private String newProcessDirectUrl;

        private List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();

        public IFlowModelReplacementParameters(boolean testCopy, String oldTechnicalName, String newTechnicalName, String newName,
                                               TestCaseRunningMode testCaseRunningMode, boolean replaceParametersUsingLandscapeItem,
                                               boolean replaceParametersUsingMappingRules, ParameterMappingRules parameterMappingRules,
                                               Map<String, String> messageFlowIdToUrl, LandscapeItem targetLandscapeItem) {
            this(testCopy, oldTechnicalName, newTechnicalName, newName, testCaseRunningMode, replaceParametersUsingLandscapeItem,
                replaceParametersUsingMappingRules, parameterMappingRules, messageFlowIdToUrl, targetLandscapeItem, null);
        }

        public IFlowModelReplacementParameters(boolean testCopy, String oldTechnicalName, String newTechnicalName, String newName,
                                               TestCaseRunningMode testCaseRunningMode, boolean replaceParametersUsingLandscapeItem,
                                               boolean replaceParametersUsingMappingRules, ParameterMappingRules parameterMappingRules,
                                               Map<String, String> messageFlowIdToUrl, LandscapeItem targetLandscapeItem,
                                               String newProcessDirectUrl) {
            this.testCopy = testCopy;
            this.oldTechnicalName = oldTechnicalName;
            this.newTechnicalName = newTechnicalName;
            this.newName = newName;
            this.testCaseRunningMode = testCaseRunningMode;
            this.replaceParametersUsingLandscapeItem = replaceParametersUsingLandscapeItem;
            this.replaceParametersUsingMappingRules = replaceParametersUsingMappingRules;
            this.parameterMappingRules = parameterMappingRules;
            this.messageFlowIdToUrl = messageFlowIdToUrl;
            this.targetLandscapeItem = targetLandscapeItem;
            this.newProcessDirectUrl = newProcessDirectUrl;
        }
    }
}
