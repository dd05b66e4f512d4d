package com.garravan.irt.testing.testcase.run;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestMessageGroupData;
import com.garravan.irt.dao.daowrapper.TestMessageGroupDataQueueDao;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Partial test case running: for a test system (agent) that uses it, the test messages of a run
 * are not all sent at once but queued, and at most the agent's maximum number of messages is taken
 * from the queue per interval.
 */
@Slf4j
@Service("partialTestCaseRunningService")
@RequiredArgsConstructor
public class PartialTestCaseRunningService {

    private final TestMessageGroupDataQueueDao testMessageGroupDataQueueDao;

    /**
     * Puts the selected test messages of the agent into its queue, in their order.
     */
    @Transactional
    public void storeMessagesIntoQueue(@Header("testMessageGroupDataList") List<TestMessageGroupData> testMessageGroupDataList, @Body Agent agent) {
        if (CollectionUtils.isEmpty(testMessageGroupDataList)) {
            return;
        }
        long now = System.currentTimeMillis();
        int index = 0;
        for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
            testMessageGroupData.setAgentId(agent.getId());
            testMessageGroupData.setOrganizationId(agent.getOrganizationId());
            // The creation dates keep the order of the list within the queue.
            testMessageGroupData.setCreationDate(new Date(now + index++));
            testMessageGroupDataQueueDao.insert(testMessageGroupData, false);
        }
        log.debug("{} test messages were queued for agent {}", testMessageGroupDataList.size(), agent.getSystemId());
    }

    /**
     * Takes the next part of the agent's queue (at most its maximum number per interval) out of the
     * queue and returns it for sending.
     */
    @Transactional
    public List<TestMessageGroupData> getNeededPartOfMessages(@Body Agent agent) {
        Agent.PartialTestCaseRunningSettings settings = agent.getDeserializedAdditionalData().getPartialTestCaseRunningSettings();
        if (settings == null || settings.getMaxNumberInOneInterval() == null || settings.getMaxNumberInOneInterval() <= 0) {
            log.warn("Partial test case running of agent {} has no maximum number of messages per interval", agent.getSystemId());
            return Collections.emptyList();
        }
        List<TestMessageGroupData> part = testMessageGroupDataQueueDao.selectFirstByAgentId(agent.getId(), settings.getMaxNumberInOneInterval(), false);
        testMessageGroupDataQueueDao.deleteByIds(Utils.getValuesList(part, AbstractEntity::getId), false);
        log.debug("{} queued test messages of agent {} are taken for sending", part.size(), agent.getSystemId());
        return part;
    }

    /**
     * Removes deleted messages from the queues, so they are not sent later.
     */
    public void cleanTestMessageGroupDataQueueByMessages(List<Message> messages, String organizationId) {
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }
        testMessageGroupDataQueueDao.deleteByInboundMessageIdsAndOrganizationId(Utils.getValuesList(messages, AbstractEntity::getId), organizationId, false);
    }
}
