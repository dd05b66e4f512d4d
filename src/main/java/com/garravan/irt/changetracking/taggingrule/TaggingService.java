package com.garravan.irt.changetracking.taggingrule;

import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;

/**
 * Applies tagging rules to synchronized objects: a rule that runs on synchronization, is made for
 * the object's type (and agent) and whose condition holds for the object's payload sets its tag on
 * the object's group.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaggingService {

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TagDao tagDao;

    public void evaluateTrackedObjectWithTaggingRules(TrackedObject trackedObject, List<TaggingRule> taggingRules, boolean batchMode) {
        if (trackedObject == null || CollectionUtils.isEmpty(taggingRules)) {
            return;
        }
        Set<String> alreadyLinkedTagIds = null;
        for (TaggingRule taggingRule : taggingRules) {
            if (!isApplicable(taggingRule, trackedObject)) {
                continue;
            }
            try {
                byte[] payload = loadPayload(trackedObject, taggingRule.isApplyConditionToInternalPayload(), batchMode);
                if (payload == null || !evaluate(taggingRule.getEvaluatorType(), taggingRule.getCondition(), payload)) {
                    continue;
                }
                if (alreadyLinkedTagIds == null) {
                    alreadyLinkedTagIds = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(Collections.singletonList(trackedObject.getGroupId()), batchMode)
                        .stream()
                        .map(TagToTrackedObjectGroupLink::getTagId)
                        .collect(Collectors.toSet());
                }
                if (alreadyLinkedTagIds.add(taggingRule.getTagId())) {
                    log.debug("Tag {} is set on {} {} by tagging rule {}", taggingRule.getTagName(), trackedObject.getObjectType(), trackedObject.getName(), taggingRule.getId());
                    tagDao.insertTagToTrackedObjectGroupLink(taggingRule.getTagId(), trackedObject.getGroupId(), batchMode);
                }
            } catch (Exception ex) {
                log.warn("Couldn't evaluate tagging rule {} for {} {}: {}", taggingRule.getTagName(), trackedObject.getObjectType(),
                    trackedObject.getName(), ExceptionUtils.getRootCauseMessage(ex));
            }
        }
    }

    private boolean isApplicable(TaggingRule taggingRule, TrackedObject trackedObject) {
        if (!taggingRule.isApplyOnSynchronization() || taggingRule.getTagId() == null
            || !Objects.equals(taggingRule.getObjectType(), trackedObject.getObjectType())) {
            return false;
        }
        if (CollectionUtils.isNotEmpty(taggingRule.getAgents())
            && taggingRule.getAgents().stream().noneMatch(agent -> Objects.equals(agent.getId(), trackedObject.getAgentId()))) {
            return false;
        }
        ObjectScopeCriteria objectScopeCriteria = taggingRule.getDeserializedAdditionalData().getObjectScopeCriteria();
        return objectScopeCriteria == null
            || !objectScopeCriteria.filterTrackedObjectsAccordingToObjectScopeCriteria(Collections.singletonList(trackedObject)).isEmpty();
    }

    private byte[] loadPayload(TrackedObject trackedObject, boolean internalPayload, boolean batchMode) {
        String payloadId = internalPayload ? trackedObject.getInternalPayloadId() : trackedObject.getPayloadId();
        BlobStoreEntry payloadEntry = trackedObject.getPayloadEntry();
        if (!internalPayload && payloadEntry != null && payloadEntry.getPayload() != null) {
            return payloadEntry.getDecompressedPayload();
        }
        if (payloadId == null) {
            return null;
        }
        BlobStoreEntry storedEntry = blobStoreEntryDao.getById(payloadId, batchMode);
        return storedEntry != null ? storedEntry.getDecompressedPayload() : null;
    }

    private static boolean evaluate(EvaluatorType evaluatorType, String condition, byte[] payload) throws Exception {
        if (evaluatorType == null || condition == null) {
            return false;
        }
        return switch (evaluatorType) {
            case CONTAINS -> new String(payload, StandardCharsets.UTF_8).contains(condition);
            case REGEX -> Pattern.compile(condition).matcher(new String(payload, StandardCharsets.UTF_8)).find();
            case XPATH -> {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(payload));
                yield Boolean.TRUE.equals(XPathFactory.newInstance().newXPath().evaluate(condition, document, XPathConstants.BOOLEAN));
            }
        };
    }
}
