package com.garravan.irt.testing.polling.cpi;

import com.garravan.commons.Utils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Stores the outbound messages a test message produced on a Cloud Integration test system (the
 * attachments of its message processing log, in their order) or on a PI/PO test system (the
 * messages its adapter engine delivered to receivers) as results of the test run, each
 * compared with the recorded outbound message of the same group as the run's comparison settings
 * say; a message without a recorded counterpart is UNEXPECTED.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PolledTestRunResultService {

    private final MessageProcessingLogClient messageProcessingLogClient;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageRunDao messageRunDao;
    private final DiffHelper diffHelper = new DiffHelper();

    /**
     * Replaces the results stored before for the message processing log; returns a description of
     * the differences from the recorded output, or null when every result matches.
     */
    public String storeResults(TestRun testRun, MessageRun messageRun, MessageProcessingLog mpl, RequestContext requestContext) {
        List<byte[]> payloads = messageProcessingLogClient.getAttachmentsMetadata(requestContext, mpl.getMessageGuid()).stream()
            .map(attachment -> messageProcessingLogClient.getAttachment(requestContext, attachment.getId()))
            .toList();
        return storeResults(testRun, messageRun, mpl.getMessageGuid(), mpl.getLogEnd() != null ? mpl.getLogEnd() : new Date(), payloads);
    }

    /**
     * Replaces the results stored before for the external message (a message processing log, a
     * PI/PO message) with its outbound payloads, in their order; returns a description of the
     * differences from the recorded output, or null when every result matches.
     */
    public String storeResults(TestRun testRun, MessageRun messageRun, String externalMessageId, Date receivingDate, List<byte[]> payloads) {
        String organizationId = testRun.getOrganizationId();
        List<TestRunResult> previousResults = testRunResultDao.searchByCriteria(TestRunResultSearchCriteria.builder(organizationId)
            .testRunIds(Collections.singletonList(testRun.getId())).externalMessageId(externalMessageId).build(), false);
        if (!previousResults.isEmpty()) {
            messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(Utils.getValuesList(previousResults, AbstractEntity::getId), false);
            testRunResultDao.deleteByIds(Utils.getValuesList(previousResults, AbstractEntity::getId), false);
            blobStoreEntryDao.deleteByIds(Utils.getValuesList(previousResults, Message::getPayloadId), false);
        }
        Message inboundMessage = messageDao.selectByIdAndOrganizationId(messageRun.getInboundMessageId(), organizationId);
        List<Message> expectedMessages = inboundMessage == null || inboundMessage.getGroupId() == null ? List.of()
            : messageDao.searchByCriteria(MessageSearchCriteria.hiddenBuilder().organizationId(organizationId)
                .testCaseIds(Collections.singletonList(testRun.getTestCaseId())).groupIds(Collections.singletonList(inboundMessage.getGroupId()))
                .direction(Direction.OUTBOUND).build(), false);
        IntegrationObject.TestConfiguration settings = testRun.getDeserializedAdditionalData().getUsedTestConfiguration() != null
            ? testRun.getDeserializedAdditionalData().getUsedTestConfiguration() : IntegrationObject.TestConfiguration.builder().build();
        String differences = null;
        for (int index = 0; index < payloads.size(); index++) {
            byte[] payload = payloads.get(index);
            Message expected = index < expectedMessages.size() ? expectedMessages.get(index) : null;
            TestRunResult result = new TestRunResult();
            result.setTestRunId(testRun.getId());
            result.setTestCaseId(testRun.getTestCaseId());
            result.setOrganizationId(organizationId);
            result.setDirection(Direction.OUTBOUND);
            result.setInboundMessageId(messageRun.getInboundMessageId());
            result.setGroupId(inboundMessage != null ? inboundMessage.getGroupId() : null);
            result.setExternalMessageId(externalMessageId);
            result.setHasConfidentialData(testRun.isHasConfidentialData());
            result.setMessageType(expected != null ? expected.getMessageType() : FileType.TEXT);
            result.setCreationDate(new Date());
            result.setReceivingDate(receivingDate);
            result.setDuration(messageRun.getSendingDate() != null ? (int) Math.max(0, result.getReceivingDate().getTime() - messageRun.getSendingDate().getTime()) : 0);
            result.setPayloadId(storePayload(payload, organizationId));
            result.serializeAdditionalData();
            if (expected == null) {
                result.setResultStatus(TestRunResultStatus.UNEXPECTED);
            } else {
                result.setExpectedMessageId(expected.getId());
                result.setOrderNumber(expected.getOrderNumber());
                String difference = compare(expected, payload, settings);
                result.setResultStatus(difference == null ? TestRunResultStatus.SUCCESS : TestRunResultStatus.ERROR);
                differences = difference == null ? differences : difference;
            }
            testRunResultDao.insert(result, false);
        }
        return differences;
    }

    private String compare(Message expected, byte[] actualPayload, IntegrationObject.TestConfiguration settings) {
        BlobStoreEntry expectedEntry = expected.getPayloadId() != null ? blobStoreEntryDao.getDecompressedEntry(expected.getPayloadId(), expected.getOrganizationId()) : null;
        ComparisonParameters parameters = new ComparisonParameters();
        parameters.setExpectedMessageEncoding(expectedEntry != null ? expectedEntry.getEncoding() : null);
        parameters.setActualMessageEncoding(settings.isUseExpectedMessageEncodingDuringComparison() ? parameters.getExpectedMessageEncoding() : StandardCharsets.UTF_8.name());
        parameters.setIgnoreXmlAttributes(settings.isIgnoreXmlAttributes());
        parameters.setCompareXmlAttributes(settings.isCompareXmlAttributes());
        parameters.setTrimWhitespacesInXml(settings.isTrimWhitespacesInXmlBeforeComparison());
        try {
            byte[] expectedPayload = expectedEntry != null && expectedEntry.getPayload() != null ? expectedEntry.getPayload() : new byte[0];
            return diffHelper.compareAndBuildReport(expectedPayload, actualPayload, expected.getMessageType(), parameters).isDiffExists()
                ? String.format("The polled outbound message differs from the recorded outbound message %s", expected.getId()) : null;
        } catch (Exception ex) {
            return String.format("The polled outbound message can't be compared with the recorded outbound message %s: %s", expected.getId(), ex.getMessage());
        }
    }

    private String storePayload(byte[] payload, String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.setPayload(payload);
        payloadEntry.setPayloadSize(payload.length);
        payloadEntry.compressSuppressingIOException();
        blobStoreEntryDao.insert(payloadEntry, false);
        return payloadEntry.getId();
    }
}
