package com.garravan.irt.testing.testcase.anonymization;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.enumeration.MessageMappingFunctions;
import com.garravan.irt.common.model.util.MessageMappingObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

/**
 * Clones a test case with anonymized payloads: every message is copied and the given mappings
 * (XPath for XML payloads, dot/slash separated JSON paths for JSON payloads) replace the field
 * values. One original value gets the same replacement in all messages of the clone, so inputs
 * and expected outputs stay consistent.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseAnonymizationService {

    private static final String ANONYMIZED_TITLE_PREFIX = "Anonymized|";
    private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final UserSearchService userSearchService;
    private final LicenseService licenseService;
    private final MessageDataService messageDataService;

    /**
     * Returns the errors of the messages whose payload could not be anonymized; with
     * skipFailedAnonymizations false the first such error fails the clone instead.
     */
    @Transactional
    public List<String> cloneAnonymizedTestCase(String testCaseId,
                                                List<MessageMappingObject> messageMappingObjects,
                                                boolean skipFailedAnonymizations,
                                                String organizationId) throws LicenseException {
        log.debug("#cloneAnonymizedTestCase: {}, {}, {}, {}", testCaseId, messageMappingObjects, skipFailedAnonymizations, organizationId);
        if (CollectionUtils.isEmpty(messageMappingObjects)) {
            throw new ApplicationException("Message mappings must be defined");
        }
        if (!MessageMappingFunctions.validateMessageMappingObjects(null, messageMappingObjects)) {
            throw new ApplicationException("Deprecated message mapping functions can't be used");
        }
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, false);
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find test case with id %s", testCaseId));
        }
        licenseService.validateTestingObjectLicense(Collections.singletonList(testCase), organizationId, false);
        String userName = userSearchService.retrieveCurrentUserName();

        TestCase clone = new TestCase();
        clone.setOrganizationId(organizationId);
        clone.setAgentObjectId(testCase.getAgentObjectId());
        clone.setAgentSystemId(testCase.getAgentSystemId());
        clone.setCreationDate(new Date());
        clone.setCreatedBy(userName);
        clone.setProcessingType(testCase.getProcessingType());
        clone.setTitle(ANONYMIZED_TITLE_PREFIX + testCase.getTitle());
        clone.setTestCaseType(testCase.getTestCaseType());
        clone.setHasConfidentialData(false);
        clone.setMessage(testCase.getMessage());
        clone.setPartner(testCase.getPartner());
        clone.setLandscapeId(testCase.getLandscapeId());
        clone.setAdditionalData(testCase.getAdditionalData());

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);

        Map<String, String> replacements = new HashMap<>();
        Map<String, String> oldToNewGroupIds = new HashMap<>();
        Map<String, String> oldToNewOutboundGroupIds = new HashMap<>();
        List<String> errorMessages = new ArrayList<>();
        List<Message> clonedMessages = new ArrayList<>();
        List<BlobStoreEntry> clonedPayloads = new ArrayList<>();
        for (Message message : messages) {
            Message clonedMessage = Message.copyMessage(message);
            clonedMessage.setTestCaseId(clone.getId());
            clonedMessage.setRecordingRequestId(null);
            clonedMessage.setCreatedBy(userName);
            clonedMessage.setCreationDate(new Date());
            clonedMessage.setHasConfidentialData(false);
            if (message.getGroupId() != null) {
                clonedMessage.setGroupId(oldToNewGroupIds.computeIfAbsent(message.getGroupId(), key -> UUID.randomUUID().toString()));
            }
            if (message.getOutboundGroupId() != null) {
                clonedMessage.setOutboundGroupId(oldToNewOutboundGroupIds.computeIfAbsent(message.getOutboundGroupId(), key -> UUID.randomUUID().toString()));
            }
            if (message.getPayloadId() != null) {
                BlobStoreEntry payloadEntry = blobStoreEntryDao.getDecompressedEntry(message.getPayloadId(), organizationId);
                if (payloadEntry == null) {
                    throw new ApplicationException(String.format("Cannot find payload of message %s", message.getId()));
                }
                BlobStoreEntry clonedPayload = BlobStoreEntry.copyBlobStoreEntry(payloadEntry);
                clonedPayload.setCreatedBy(userName);
                clonedPayload.setCreationDate(new Date());
                try {
                    Charset charset = Charset.forName(StringUtils.defaultIfBlank(payloadEntry.getEncoding(), StandardCharsets.UTF_8.name()));
                    clonedPayload.setPayload(anonymize(payloadEntry.getPayload(), charset, messageMappingObjects, replacements));
                } catch (Exception ex) {
                    String errorMessage = String.format("Payload of message %s (group %s, order number %s) couldn't be anonymized: %s",
                        message.getId(), message.getGroupId(), message.getOrderNumber(), getMessage(ex));
                    if (!skipFailedAnonymizations) {
                        throw new ApplicationException(errorMessage, ex);
                    }
                    log.warn(errorMessage);
                    errorMessages.add(errorMessage);
                }
                clonedPayload.setCompressed(false);
                clonedPayload.compressSuppressingIOException();
                clonedMessage.setPayloadId(clonedPayload.getId());
                clonedPayloads.add(clonedPayload);
            }
            clonedMessages.add(clonedMessage);
        }

        testCaseDao.insert(clone);
        clonedPayloads.forEach(blobStoreEntryDao::insert);
        for (Message clonedMessage : clonedMessages) {
            messageDataService.insertOrUpdateByMessageAdditionalData(clonedMessage);
            messageDao.insert(clonedMessage);
        }
        for (TestObjectToTestCaseLink link : testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(Collections.singletonList(testCaseId), organizationId)) {
            testCaseDao.addLinkToTestObject(clone.getId(), link.getTestIntegrationObjectId());
        }
        for (TestingTemplateToTestCaseLink link : testCaseDao.selectTestingTemplateToTestCaseLinksByTestCaseIds(Collections.singletonList(testCaseId), false)) {
            testCaseDao.addLinkToTestingTemplate(clone.getId(), link.getTestingTemplateId());
        }
        clone.setReceivedInboundCount(testCase.getReceivedInboundCount());
        clone.setReceivedOutboundCount(testCase.getReceivedOutboundCount());
        clone.setTestObjectsCount(testCase.getTestObjectsCount());
        clone.setTestSuitesCount(testCase.getTestSuitesCount());
        testCaseDao.update(clone);
        return errorMessages;
    }

    private byte[] anonymize(byte[] payload, Charset charset, List<MessageMappingObject> messageMappingObjects, Map<String, String> replacements) throws Exception {
        if (payload == null || payload.length == 0) {
            return payload;
        }
        String text = new String(payload, charset).trim();
        if (text.startsWith("{") || text.startsWith("[")) {
            Object json = text.startsWith("{") ? new JSONObject(text) : new JSONArray(text);
            for (MessageMappingObject messageMappingObject : messageMappingObjects) {
                applyToJson(json, splitJsonPath(messageMappingObject.getPath()), 0, messageMappingObject, replacements);
            }
            return json.toString().getBytes(charset);
        }
        if (text.startsWith("<")) {
            return anonymizeXml(payload, messageMappingObjects, replacements);
        }
        throw new IllegalArgumentException("Only XML and JSON payloads can be anonymized");
    }

    private byte[] anonymizeXml(byte[] payload, List<MessageMappingObject> messageMappingObjects, Map<String, String> replacements) throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(new ByteArrayInputStream(payload));
        for (MessageMappingObject messageMappingObject : messageMappingObjects) {
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate(messageMappingObject.getPath(), document, XPathConstants.NODESET);
            for (int i = nodes.getLength() - 1; i >= 0; i--) {
                Node node = nodes.item(i);
                if (messageMappingObject.getFunction() == MessageMappingFunctions.REMOVE) {
                    if (node instanceof Attr attribute) {
                        attribute.getOwnerElement().removeAttributeNode(attribute);
                    } else if (node.getParentNode() != null) {
                        node.getParentNode().removeChild(node);
                    }
                } else {
                    node.setTextContent(replace(node.getTextContent(), messageMappingObject, replacements));
                }
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        String encoding = StringUtils.defaultIfBlank(document.getXmlEncoding(), StandardCharsets.UTF_8.name());
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(output));
        return output.toByteArray();
    }

    private void applyToJson(Object current, List<String> path, int index, MessageMappingObject messageMappingObject, Map<String, String> replacements) {
        if (current instanceof JSONArray array) {
            for (int i = 0; i < array.length(); i++) {
                Object element = array.get(i);
                if (index == path.size()) {
                    continue;
                }
                applyToJson(element, path, index, messageMappingObject, replacements);
            }
            return;
        }
        if (!(current instanceof JSONObject object) || index >= path.size()) {
            return;
        }
        String key = path.get(index);
        if (!object.has(key)) {
            return;
        }
        if (index == path.size() - 1) {
            Object value = object.get(key);
            if (messageMappingObject.getFunction() == MessageMappingFunctions.REMOVE) {
                object.remove(key);
            } else if (value instanceof JSONArray array) {
                for (int i = 0; i < array.length(); i++) {
                    if (!(array.get(i) instanceof JSONObject) && !(array.get(i) instanceof JSONArray)) {
                        array.put(i, replace(String.valueOf(array.get(i)), messageMappingObject, replacements));
                    }
                }
            } else if (!(value instanceof JSONObject)) {
                object.put(key, replace(value == JSONObject.NULL ? null : String.valueOf(value), messageMappingObject, replacements));
            }
            return;
        }
        applyToJson(object.get(key), path, index + 1, messageMappingObject, replacements);
    }

    private static List<String> splitJsonPath(String path) {
        String normalized = StringUtils.removeStart(StringUtils.trimToEmpty(path), "$");
        List<String> parts = new ArrayList<>();
        for (String part : StringUtils.split(normalized, "./")) {
            if (StringUtils.isNotBlank(part)) {
                parts.add(part);
            }
        }
        return parts;
    }

    /**
     * The same original value with the same function and arguments always gets the same
     * replacement within one clone.
     */
    private String replace(String value, MessageMappingObject messageMappingObject, Map<String, String> replacements) {
        List<String> arguments = messageMappingObject.getArguments() != null ? messageMappingObject.getArguments() : Collections.emptyList();
        String key = messageMappingObject.getFunction() + "|" + arguments + "|" + value;
        return replacements.computeIfAbsent(key, ignored -> calculateReplacement(value, messageMappingObject.getFunction(), arguments));
    }

    private static String calculateReplacement(String value, MessageMappingFunctions function, List<String> arguments) {
        String originalValue = StringUtils.defaultString(value);
        return switch (function) {
            case CONSTANT -> arguments.isEmpty() ? "" : arguments.get(0);
            case RANDOM_STRING -> randomString(RANDOM_CHARACTERS, intArgument(arguments, Math.max(originalValue.length(), 1)));
            case RANDOM_NUMBER -> randomString("0123456789", intArgument(arguments, Math.max(originalValue.length(), 1)));
            case HASH, ANONYMIZE -> sha256(originalValue);
            case MASK -> {
                int visibleCharacters = Math.min(intArgument(arguments, 0), originalValue.length());
                yield StringUtils.repeat('*', originalValue.length() - visibleCharacters) + originalValue.substring(originalValue.length() - visibleCharacters);
            }
            case REMOVE -> "";
        };
    }

    private static int intArgument(List<String> arguments, int defaultValue) {
        if (arguments.isEmpty() || !StringUtils.isNumeric(arguments.get(0))) {
            return defaultValue;
        }
        return Integer.parseInt(arguments.get(0));
    }

    private static String randomString(String characters, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(characters.charAt(RANDOM.nextInt(characters.length())));
        }
        return builder.toString();
    }

    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IllegalStateException("SHA-256 is not available", ex);
        }
    }
}
