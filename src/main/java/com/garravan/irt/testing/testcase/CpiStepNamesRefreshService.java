package com.garravan.irt.testing.testcase;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Sets the step names of recorded CPI messages from the model step ids, using the step names of
 * the current version of the tracked iFlow, so messages show the names of the iFlow as it is now.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiStepNamesRefreshService {

    private final MessageDao messageDao;
    private final TrackedObjectDao trackedObjectDao;
    private final MessageDataService messageDataService;

    public void refreshStepNamesForTestCases(List<String> testCaseIds, String organizationId) {
        refreshStepNamesForTestCases(testCaseIds, organizationId, false);
    }

    public void refreshStepNamesForTestCases(List<String> testCaseIds, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(testCaseIds)) {
            return;
        }
        MessageSearchCriteria criteria = new MessageSearchCriteria(organizationId);
        criteria.setTestCaseIds(testCaseIds);
        refreshStepNames(messageDao.searchByCriteria(criteria, batchMode), organizationId, batchMode);
    }

    public void refreshStepNamesForRecordingRequests(List<String> recordingRequestIds, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(recordingRequestIds)) {
            return;
        }
        MessageSearchCriteria criteria = new MessageSearchCriteria(organizationId);
        criteria.setRecordingRequestIds(recordingRequestIds);
        refreshStepNames(messageDao.searchByCriteria(criteria, batchMode), organizationId, batchMode);
    }

    /**
     * Only CPI messages with an iFlow name and a model step id are changed, and only when the iFlow
     * knows the step; the message data row is kept in step with the message.
     */
    private void refreshStepNames(List<Message> messages, String organizationId, boolean batchMode) {
        List<Message> cpiMessages = messages.stream()
            .filter(message -> Platform.CPI.equals(message.getDeserializedAdditionalData().getSourceSystemPlatform()))
            .filter(message -> StringUtils.isNotEmpty(message.getDeserializedAdditionalData().getIflowTechnicalName()))
            .filter(message -> StringUtils.isNotEmpty(message.getDeserializedAdditionalData().getModelStepId()))
            .toList();
        if (cpiMessages.isEmpty()) {
            return;
        }
        List<String> iFlowNames = cpiMessages.stream()
            .map(message -> message.getDeserializedAdditionalData().getIflowTechnicalName())
            .distinct()
            .toList();
        List<TrackedObject> iFlows = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .objectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW))
                .objectNames(iFlowNames)
                .useAliveActualVersion()
                .build(),
            batchMode
        );
        Map<String, Map<String, String>> iFlowNameToStepNames = new HashMap<>();
        for (TrackedObject iFlow : iFlows) {
            iFlowNameToStepNames.computeIfAbsent(iFlow.getName(), name -> new HashMap<>())
                .putAll(iFlow.getDeserializedAdditionalData().getModelStepIdToName());
        }
        int changed = 0;
        for (Message message : cpiMessages) {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            String stepName = iFlowNameToStepNames.getOrDefault(additionalData.getIflowTechnicalName(), Collections.emptyMap())
                .get(additionalData.getModelStepId());
            if (stepName == null || Objects.equals(stepName, additionalData.getStepName())) {
                continue;
            }
            additionalData.setStepName(stepName);
            message.serializeAdditionalData();
            if (batchMode) {
                messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(message);
            } else {
                messageDataService.insertOrUpdateByMessageAdditionalData(message);
            }
            messageDao.update(message, batchMode);
            changed++;
        }
        log.debug("Step names of {} of {} CPI messages were refreshed", changed, cpiMessages.size());
    }
}
