/*
 * Edits, uploads, deletes and copies test messages, and bulk-rewrites the interface metadata of
 * PRO and CPI messages, keeping each message row, its message-data row and its blob store payload
 * in step. updateMessage diffs the stored payload and properties against the request through
 * compareAndAddToChangeLogIfNeeds, comparePayloads and compareAdditionalProperties, and writes
 * nothing when no difference text results. When the payload changes,
 * calculateOrderNumberForMessage recomputes the order number while the new bytes are still
 * uncompressed. Group deletion can also remove dependent test run results and message runs before
 * delete clears the queue, rows and blobs. Most mutating methods finish by saving audit entries in
 * the same transaction.
 */
package com.garravan.irt.testing.testcase.message;

import com.garravan.commons.DocumentHelper;
import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.response.DeleteMessagesResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.report.MessageChangeLogItem;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.MessageSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.testcase.CpiStepNamesRefreshService;
import com.garravan.irt.testing.testcase.message.dto.CopyMessagesRequest;
import com.garravan.irt.testing.testcase.message.dto.DeleteMessagesRequest;
import com.garravan.irt.testing.testcase.message.dto.UpdateInterfaceMetadataRequest;
import com.garravan.irt.testing.testcase.message.dto.UpdateMessageRequest;
import com.garravan.irt.testing.testcase.run.PartialTestCaseRunningService;
import com.garravan.irt.util.ExcelReportBuilderUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

import tools.jackson.databind.ObjectMapper;

/**
 * Spring singleton whose only state is its injected collaborators and two configuration flags, so
 * separate calls share nothing except the database.
 */
@Service
@Slf4j
public class MessageService {

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final TestCaseDao testCaseDao;

    private final MessageDao messageDao;

    private final MessageDataDao messageDataDao;

    private final RecordingRequestDao recordingRequestDao;

    private final TestRunResultDao testRunResultDao;

    private final MessageRunDao messageRunDao;

    private final TestRunDao testRunDao;

    private final UserSearchService userSearchService;

    private final AuditService auditService;

    private final MessageDataService messageDataService;

    private final MessageSearchService messageSearchService;

    private final PartialTestCaseRunningService partialTestCaseRunningService;

    private final IntegrationObjectSearchService integrationObjectSearchService;

    private final SharedConfigService sharedConfigService;

    private final EncodingDeterminationService encodingDeterminationService;

    private final CpiStepNamesRefreshService cpiStepNamesRefreshService;

    /**
     * Passed unchanged to OrderNumberHelper.calculateOrderNumber. It is read from
     * irt.testing.use-only-alphanumeric-order-numbers and is false when that property is unset.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    /**
     * Controls whether delete writes an audit entry. It is false unless
     * irt.audit.enable-audit-for-testcase-messages-deletion is set.
     */
    private final boolean enableAuditForTestCaseMessagesDeletion;

    /**
     * Produces the DiffReport that comparePayloads turns into old and new difference lines.
     */
    private final DiffHelper diffHelper;

    /**
     * Spring injects all collaborators. Both boolean flags come from configuration properties and
     * fall back to false.
     */
    public MessageService(BlobStoreEntryDao blobStoreEntryDao, TestCaseDao testCaseDao, MessageDao messageDao, MessageDataDao messageDataDao, RecordingRequestDao recordingRequestDao,
                          TestRunResultDao testRunResultDao, TestRunDao testRunDao, MessageRunDao messageRunDao, UserSearchService userSearchService,
                          AuditService auditService, MessageDataService messageDataService, PartialTestCaseRunningService partialTestCaseRunningService,
                          IntegrationObjectSearchService integrationObjectSearchService, SharedConfigService sharedConfigService,
                          EncodingDeterminationService encodingDeterminationService, CpiStepNamesRefreshService cpiStepNamesRefreshService,
                          MessageSearchService messageSearchService,
                          @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
                          @Value("${irt.audit.enable-audit-for-testcase-messages-deletion:false}") boolean enableAuditForTestCaseMessagesDeletion,
                          DiffHelper diffHelper) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.testCaseDao = testCaseDao;
        this.messageDao = messageDao;
        this.messageDataDao = messageDataDao;
        this.recordingRequestDao = recordingRequestDao;
        this.testRunResultDao = testRunResultDao;
        this.testRunDao = testRunDao;
        this.messageRunDao = messageRunDao;
        this.diffHelper = diffHelper;
        this.userSearchService = userSearchService;
        this.auditService = auditService;
        this.messageDataService = messageDataService;
        this.partialTestCaseRunningService = partialTestCaseRunningService;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.sharedConfigService = sharedConfigService;
        this.encodingDeterminationService = encodingDeterminationService;
        this.cpiStepNamesRefreshService = cpiStepNamesRefreshService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.enableAuditForTestCaseMessagesDeletion = enableAuditForTestCaseMessagesDeletion;
        this.messageSearchService = messageSearchService;
    }

    /**
     * Applies one of three update paths: replace the payload with edited text, switch the message
     * to another stored blob, or change only the properties. Each path first asks
     * compareAndAddToChangeLogIfNeeds whether anything differs and returns false without writing
     * if nothing does. On true, the request's dynamic and trace properties are stored, the message
     * and its message data are persisted, and a CHANGED audit entry is saved.
     */
    @Transactional
    public boolean updateMessage(String messageId, UpdateMessageRequest request, String organizationId) {
        log.debug("#updateMessage(String messageId, UpdateMessageRequest request, String organizationId): {}, {}, {}", messageId, request, organizationId);
        boolean batchMode = false;
        try {
            // The payload entry is loaded with the message because every branch below reads or
            // replaces it. A null result leads to an IllegalArgumentException, which the outer
            // catch wraps.
            Message message = messageSearchService.getWithPayloadByIdAndOrganizationId(messageId, organizationId);
            if (message == null) {
                throw new IllegalArgumentException(String.format("Message with id %s wasn't found.", messageId));
            }
            message.parseMessageProperties();
            // First branch: the caller sent edited payload text.
            if (request.isStringifiedPayloadChanged()) {
                if (request.getNewMessagePayload() != null) {
                    // Strips the byte order mark character and anything in the Unicode Specials
                    // range, such as the replacement character, so none of them reach the stored
                    // bytes or the diff.
                    request.setNewMessagePayload(request.getNewMessagePayload().replaceAll("[\ufeff\ufff0-\uffff]", ""));
                }
                // comparePayloads reads the old entry's string form for its XML declaration check,
                // so it must be prepared before the comparison.
                message.getPayloadEntry().stringifyPayload();
                // Edited text is always stored as UTF-8, whatever encoding the old payload had.
                // Null text becomes a null payload, and its file type is still detected from that
                // null.
                Charset newMessageEncoding = StandardCharsets.UTF_8;
                byte[] newMessagePayload = request.getNewMessagePayload() != null ? request.getNewMessagePayload().getBytes(newMessageEncoding) : null;
                FileType newMessageFileType = DocumentHelper.identifyFileType(newMessagePayload);
                // Payload comparison is on here. A file-type change throws
                // DifferentPayloadsTypeException unless forceUpdate is set. A false result means
                // neither the payload nor the properties differ.
                boolean isChanged = compareAndAddToChangeLogIfNeeds(message, request.getNewMessagePayload(), newMessageFileType, newMessageEncoding.name(), request.getDynamicProperties(), request.getTraceMessageProperties(), request.isForceUpdate(), true);
                if (!isChanged) {
                    return false;
                }
                // The hash, file type and encoding in the entry's additional data are rewritten so
                // they describe the new bytes. A null payload gets a null hash.
                message.setMessageType(newMessageFileType);
                BlobStoreEntry.AdditionalData additionalData = message.getPayloadEntry().getDeserializedAdditionalData();
                additionalData.setPayloadHash(newMessagePayload != null ? IrtUtils.getHashFromPayload(newMessagePayload) : null);
                additionalData.setFileType(message.getMessageType());
                additionalData.setEncoding(newMessageEncoding.name());
                message.getPayloadEntry().setPayload(newMessagePayload);
                // Runs while the entry still holds the raw new bytes, because OrderNumberHelper
                // reads the payload through a supplier over getPayload.
                calculateOrderNumberForMessage(message, false);
                // The entry keeps its former compression state. The flag is reset before
                // compress() is called on the freshly set raw bytes.
                if (message.getPayloadEntry().isCompressed()) {
                    message.getPayloadEntry().setCompressed(false);
                    message.getPayloadEntry().compress();
                }
                // Serialization comes after every change to the additional data, so the stored
                // form includes all of them.
                message.getPayloadEntry().serializeAdditionalData();
                blobStoreEntryDao.update(message.getPayloadEntry());
            } else if (!message.getPayloadId().equals(request.getPayloadId())) {
                message.getPayloadEntry().stringifyPayload();
                // The replacement is looked up within the caller's organization. If it is absent,
                // ApplicationException is thrown.
                BlobStoreEntry newPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(request.getPayloadId(), organizationId);
                if (newPayloadEntry == null) {
                    throw new ApplicationException(String.format("Payload with id %s not found", request.getPayloadId()));
                }
                // Decompressed and stringified so the diff compares plain text and the order
                // number is computed from raw bytes.
                newPayloadEntry.decompress();
                newPayloadEntry.stringifyPayload();
                String messageStringifiedPayload = newPayloadEntry.getStringifiedPayload();
                byte[] newMessagePayload = newPayloadEntry.getPayload();
                BlobStoreEntry.AdditionalData newPayloadEntryAdditionalData = newPayloadEntry.getDeserializedAdditionalData();
                // The comparison uses the new entry's own recorded file type and encoding rather
                // than detecting them from the bytes.
                boolean isChanged = compareAndAddToChangeLogIfNeeds(message, messageStringifiedPayload, newPayloadEntryAdditionalData.getFileType(), newPayloadEntryAdditionalData.getEncoding(), request.getDynamicProperties(), request.getTraceMessageProperties(), request.isForceUpdate(), true);
                if (!isChanged) {
                    return false;
                }
                message.setMessageType(newPayloadEntryAdditionalData.getFileType());
                // The old id is kept so its blob can be deleted once the message refers to the new
                // entry.
                String oldPayloadId = message.getPayloadId();
                message.setPayloadId(newPayloadEntry.getId());
                message.setPayloadEntry(newPayloadEntry);
                // Retyping marks the adopted entry as the message's payload instead of an uploaded
                // file.
                newPayloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
                newPayloadEntryAdditionalData.setPayloadHash(newMessagePayload != null ? IrtUtils.getHashFromPayload(newMessagePayload) : null);
                newPayloadEntryAdditionalData.setFileType(message.getMessageType());
                calculateOrderNumberForMessage(message, false);
                newPayloadEntry.serializeAdditionalData();
                // Unlike the first branch, this entry is compressed whatever the old payload's
                // state was.
                newPayloadEntry.compress();
                messageDataService.insertOrUpdateByMessageAdditionalData(message);
                // The message row is moved to the new payload id before the old blob is deleted,
                // and only then is the new entry itself updated.
                messageDao.update(message);
                blobStoreEntryDao.deleteByIds(Collections.singletonList(oldPayloadId));
                blobStoreEntryDao.update(newPayloadEntry);
            } else {
                // Third branch: the payload is untouched. Payload comparison is switched off, so
                // the null text, TEXT type and UTF-8 name passed here are never read.
                boolean isChanged = compareAndAddToChangeLogIfNeeds(message, null, FileType.TEXT, StandardCharsets.UTF_8.name(), request.getDynamicProperties(), request.getTraceMessageProperties(), request.isForceUpdate(), false);
                if (!isChanged) {
                    return false;
                }
            }
            // Runs for every branch that found a change. The request's property lists replace the
            // stored ones wholesale, so a property left out of the request is dropped, and the
            // comparison has already reported it as deleted.
            message.getDeserializedAdditionalData().setSerializedDynamicConfiguration(CompoundPropertyParser.compressDynamicProperties(request.getDynamicProperties()));
            message.getDeserializedAdditionalData().setSerializedTraceMessageProperties(Message.AdditionalData.serializeTraceMessageProperties(request.getTraceMessageProperties()));
            // The message's additional data is serialized before the message-data row and the
            // message row are written from it.
            message.serializeAdditionalData();
            messageDataService.insertOrUpdateByMessageAdditionalData(message);
            messageDao.update(message);
            // A single CHANGED entry linked to this message, saved inside the current transaction.
            AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                    userSearchService.retrieveCurrentUserName(false),
                    EventName.CHANGED,
                    "Message was changed",
                    organizationId
            );
            AuditService.addMessageLinkToAuditEntry(messageAuditEntry, message);
            auditService.saveInTheSameTransaction(messageAuditEntry);
            return true;
        } catch (DifferentPayloadsTypeException ex) {
            throw ex;
        } catch (Throwable ex) {
            log.error("Error occurred while updating message.", ex);
            throw new RuntimeException("Error occurred while updating message. " + ex.getMessage(), ex);
        }
    }

    /**
     * Stores uploaded bytes as a new UPLOADED_MESSAGE blob without attaching it to the message.
     * The message keeps its current payload until updateMessage is called with the returned
     * entry's id. The method has no transaction annotation, so the insert stands on its own.
     */
    public BlobStoreEntry uploadMessagePayload(String messageId, byte[] newMessagePayload, String organizationId) throws IOException {
        log.debug("#uploadMessagePayload(String messageId, byte[] newMessagePayload, String organizationId): {}, ..., {}", messageId, organizationId);
        // A null upload is rejected before any lookup. An empty array is accepted.
        if (newMessagePayload == null) {
            throw new IllegalArgumentException("Payload should not be null");
        }
        Message message = messageSearchService.getWithPayloadByIdAndOrganizationId(messageId, organizationId);
        if (message == null) {
            throw new IllegalArgumentException(String.format("Message with id %s wasn't found.", messageId));
        }
        Optional<TestCase> testCase;
        // Test-case context feeds encoding detection. A message recorded under a recording request
        // has no test case, so partner and message reach the detector as null.
        if (message.getTestCaseId() != null) {
            testCase = Optional.of(testCaseDao.getByIdAndOrganizationId(message.getTestCaseId(), message.getOrganizationId(), false));
        } else {
            testCase = Optional.empty();
        }
        // The default commons-io BOMInputStream drops a leading UTF-8 byte order mark. Type
        // detection, encoding detection and storage all see the bytes without it.
        try (BOMInputStream bomInputStream = new BOMInputStream(new ByteArrayInputStream(newMessagePayload))) {
            newMessagePayload = IOUtils.toByteArray(bomInputStream);
        }
        BlobStoreEntry newPayload = new BlobStoreEntry();
        newPayload.setOrganizationId(organizationId);
        newPayload.setCreationDate(new Date());
        newPayload.setCreatedBy(userSearchService.retrieveCurrentUserName(false));
        newPayload.setEntryType(BlobStoreEntryType.UPLOADED_MESSAGE);
        newPayload.setPayload(newMessagePayload);
        // The file type detected from the cleaned bytes is stored first because the next call
        // passes it to encoding determination.
        newPayload.getDeserializedAdditionalData().setFileType(DocumentHelper.identifyFileType(newMessagePayload));
        newPayload.getDeserializedAdditionalData().setEncoding(encodingDeterminationService.determineEncoding(
                newPayload.getDeserializedAdditionalData().getFileType(),
                testCase.map(TestCase::getPartner).orElse(null),
                testCase.map(TestCase::getMessage).orElse(null),
                organizationId,
                newMessagePayload));
        newPayload.serializeAdditionalData();
        // The new entry mirrors the message's current compression state. The flag is reset before
        // compress() is called on the raw bytes.
        if (message.getPayloadEntry().isCompressed()) {
            newPayload.setCompressed(false);
            newPayload.compress();
        }
        // The entry is inserted while it holds the full bytes. The string form is prepared and the
        // byte payload cleared only afterwards, on the object returned to the caller.
        blobStoreEntryDao.insert(newPayload);
        newPayload.strigifyAndTruncatePayload();
        newPayload.clearPayload();
        return newPayload;
    }

    /**
     * Removes the given messages, their message-data rows and their payload blobs, optionally
     * recording one audit entry for the whole batch. It does not touch test run results or message
     * runs; removeMessagesByGroupId handles those first when asked.
     */
    @Transactional
    public void delete(List<Message> messages, String organizationId) {
        log.debug("delete(List<Message> messages, String organizationId): {}, {}", messages, organizationId);
        boolean batchMode = false;
        // Throws IllegalArgumentException for a null or empty list, before anything is deleted.
        Assert.notEmpty(messages, "Messages must be not empty!");
        List<String> messageIds = Utils.getValuesList(messages, AbstractEntity::getId);
        // Pending queue data for these messages is cleared before their rows disappear.
        partialTestCaseRunningService.cleanTestMessageGroupDataQueueByMessages(messages, organizationId);
        // Messages go first, then their message-data rows, then their payload blobs, all by id.
        messageDao.deleteByIds(messageIds, false);
        messageDataDao.deleteByIds(Utils.getValuesList(messages, Message::getMessageDataId), false);
        List<String> blobStoreEntryIds = Utils.getValuesList(messages, Message::getPayloadId);
        // The blob delete is skipped when the list of payload ids is empty.
        if (!blobStoreEntryIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(blobStoreEntryIds, false);
        }
        // Auditing is off by default and is controlled by the deletion-audit flag.
        if (enableAuditForTestCaseMessagesDeletion) {
            try {
                // One DELETED entry links every deleted message. Its header is plural when more
                // than one message was removed, for example "Messages were deleted" for three.
                AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                        userSearchService.retrieveCurrentUserName(false),
                        EventName.DELETED,
                        messages.size() > 1 ?
                                "Messages were deleted" :
                                "Message was deleted",
                        organizationId
                );
                for (Message message : messages) {
                    AuditService.addMessageLinkToAuditEntry(messageAuditEntry, message);
                }
                auditService.saveInTheSameTransaction(messageAuditEntry);
            } catch (Exception ex) {
                log.error("Couldn't write message deletion audit log entries: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Deletes every message in one group. When the request asks for it, it first deletes the test
     * run results that expected those messages and the message runs fed by them. The returned
     * response lists the affected test run ids so their reports can be rebuilt; without the flag
     * no ids are set.
     */
    @Transactional
    public DeleteMessagesResponse removeMessagesByGroupId(DeleteMessagesRequest deleteMessagesRequest, String organizationId) {
        log.debug("#removeMessagesByGroupId(DeleteMessagesRequest deleteMessagesRequest, String organizationId): {}, {}", deleteMessagesRequest, organizationId);
        boolean batchMode = false;
        String groupId = deleteMessagesRequest.getGroupId();
        // A blank or null group id is rejected, since an empty group filter would not identify a
        // group.
        if (StringUtils.isBlank(groupId)) {
            log.error("Wrong input parameter: groupId. Group id must be not blank!");
            throw new IllegalArgumentException("Wrong input parameter: groupId. Group id must be not blank!");
        }
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setGroupIds(Collections.singletonList(groupId));
        List<Message> messagesForDelete = messageDao.searchByCriteria(messageSearchCriteria, false);
        // An unknown group, or one already deleted, raises ApplicationException. Calling this
        // twice for the same group therefore fails the second time.
        if (CollectionUtils.isEmpty(messagesForDelete)) {
            log.error("Messages with group id {} wasn't found!", groupId);
            throw new ApplicationException(String.format("Messages with group id %s wasn't found!", groupId));
        }
        DeleteMessagesResponse deleteMessagesResponse = new DeleteMessagesResponse();
        if (deleteMessagesRequest.isDeleteRelatedTestRunResults()) {
            List<String> messageIds = Utils.getValuesList(messagesForDelete, AbstractEntity::getId);
            // Links to message runs are removed, then the results themselves. The loaded results
            // are returned so their test run ids can be collected.
            List<TestRunResult> testRunResults = findAndDeleteTestRunResultsByExpectedMessageIds(messageIds, organizationId, false);
            Set<String> testRunIds = Utils.getValuesSet(testRunResults, TestRunResult::getTestRunId);
            // Each affected test run loses exactly one from its tested-message count, however many
            // of its results were removed.
            decrementTestRunTotalMessagesCount(testRunIds, organizationId, false);
            deleteMessagesResponse.setTestRunIdsForReportRebuilding(testRunIds);
            // Message runs are matched by the deleted messages acting as inbound messages.
            MessageRunSearchCriteria messageRunSearchCriteria = MessageRunSearchCriteria.builder(organizationId).inboundMessageIds(messageIds).build();
            List<String> messageRunIds = Utils.getValuesList(messageRunDao.searchByCriteria(messageRunSearchCriteria, false), AbstractEntity::getId);
            // Links between message runs and test run results are removed before the message run
            // rows they reference.
            messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(messageRunIds, false);
            messageRunDao.deleteByIds(messageRunIds, false);
        }
        // Deletes the queue entries, rows and blobs, and writes the audit entry if enabled, within
        // this same transaction.
        delete(messagesForDelete, organizationId);
        return deleteMessagesResponse;
    }

    /**
     * Copies every message of one group into each listed test case. Each target gets its own new
     * group id, fresh external ids and duplicated payload blobs. Batch DAO calls are used
     * throughout, and one audit entry per target test case is saved at the end.
     */
    @Transactional
    public void copyMessagesByGroupIdToTestCases(CopyMessagesRequest request, String organizationId) {
        log.debug("#copyMessagesByGroupIdToTestCases(CopyMessagesRequest request, String organizationId): {}, {}", request, organizationId);
        // Opens the batch session that the batch-mode message-data and audit writes below rely on.
        messageDao.initBatchSession();
        boolean batchMode = true;
        if (StringUtils.isBlank(request.getGroupId())) {
            throw new IllegalArgumentException("Wrong input parameter: groupId. Group id must be not blank!");
        }
        if (CollectionUtils.isEmpty(request.getTestCaseIds())) {
            throw new IllegalArgumentException("Wrong input parameter: testCaseIds. Testcase ids must be not empty!");
        }
        // The user name is resolved once and reused for every audit entry.
        String currentUserName = userSearchService.retrieveCurrentUserName(true);
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setGroupIds(Collections.singletonList(request.getGroupId()));
        // The source group is loaded once and reused for every target test case.
        List<Message> existingMessages = messageDao.searchByCriteria(messageSearchCriteria);
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(request.getTestCaseIds());
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria);
        Map<String, TestCase> testCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);
        Map<String, AuditEntry> testCaseIdToMessageAuditEntryMap = new HashMap<>();
        // Targets are processed in request order. An unknown id aborts with ApplicationException.
        // An id listed twice receives two separate copies of the group.
        for (String testCaseId : request.getTestCaseIds()) {
            TestCase testCase = testCaseMap.get(testCaseId);
            if (testCase == null) {
                throw new ApplicationException(String.format("Test case with id %s wasn't found.", testCaseId));
            }
            // A test case that has a source-of-data record is marked as having manually appended
            // messages the first time messages are copied into it. Test cases without that record
            // are left unchanged.
            if (Optional.ofNullable(testCase.getDeserializedAdditionalData().getSourceOfData()).isPresent() && !testCase.getDeserializedAdditionalData().getSourceOfData().isHasManuallyAppendedMessages()) {
                testCase.getDeserializedAdditionalData().getSourceOfData().setHasManuallyAppendedMessages(true);
                testCase.serializeAdditionalData();
                testCaseDao.update(testCase);
            }
            // One group id per target keeps the copies grouped together in that test case but
            // apart from the source group.
            String newGroupId = UUID.randomUUID().toString();
            for (Message existingMessage : existingMessages) {
                // A message flagged as confidential may only be copied into a test case that is
                // also flagged confidential. Otherwise the whole copy fails.
                if (existingMessage.isHasConfidentialData() && !testCase.isHasConfidentialData()) {
                    // The error message identifies the test case as creation date, message and
                    // partner separated by pipes, for example "05/03/2021 14:30:00|ORDERS|ACME".
                    FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
                    String creationDate = dateFormat.format(testCase.getCreationDate());
                    String testCaseTitle = String.format("%s|%s|%s", creationDate, testCase.getMessage(), testCase.getPartner());
                    throw new ApplicationException(String.format("Message %s has confidential data but Test Case %s doesn't have confidential data", existingMessage.getTitle(), testCaseTitle));
                }
                Message copiedMessage = Message.copyMessage(existingMessage);
                copiedMessage.setExternalId(UUID.randomUUID().toString());
                copiedMessage.setTestCaseId(testCaseId);
                copiedMessage.setGroupId(newGroupId);
                // The copied payload id is cleared first, so a source message without a payload
                // yields a copy without one. A source with a payload gets a duplicated blob under
                // the copy's own new id.
                copiedMessage.setPayloadId(null);
                if (existingMessage.getPayloadId() != null) {
                    BlobStoreEntry existedBlobStoreEntry = blobStoreEntryDao.getById(existingMessage.getPayloadId());
                    BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(existedBlobStoreEntry);
                    copiedMessage.setPayloadId(copiedPayload.getId());
                    blobStoreEntryDao.insert(copiedPayload);
                }
                // The message-data row is written before the message row that refers to it.
                messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(copiedMessage);
                messageDao.insert(copiedMessage);
                // The first copy into a test case creates its CREATED entry linked to that test
                // case. Later copies only add links and switch the header to the plural form.
                AuditEntry messageAuditEntry = testCaseIdToMessageAuditEntryMap.get(testCaseId);
                if (messageAuditEntry == null) {
                    messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                            currentUserName,
                            EventName.CREATED,
                            "Message was created (copied from another message)",
                            organizationId
                    );
                    AuditService.addTestCaseLinkToAuditEntry(messageAuditEntry, testCase);
                    testCaseIdToMessageAuditEntryMap.put(testCaseId, messageAuditEntry);
                } else {
                    messageAuditEntry.setMessageHeader("Messages were created (copied from other messages)");
                }
                AuditService.addMessageLinkToAuditEntry(messageAuditEntry, copiedMessage);
            }
        }
        // All audit entries are saved together. For example, a three-message group copied into two
        // test cases yields six message inserts and two entries with three message links each.
        auditService.saveInTheSameTransactionWithBatchMode(testCaseIdToMessageAuditEntryMap.values());
    }

    /**
     * Rewrites From, To and interface info on PRO messages whose current values equal those of the
     * given source message. This applies to just that message, or to every message of the
     * organization when changeAllMessages is set. Returns how many messages were changed and
     * writes one audit entry per change, all sharing one audit group id.
     */
    @Transactional
    public int updateProInterfaceMetadata(UpdateInterfaceMetadataRequest request, String organizationId) {
        log.debug("#updateProInterfaceMetadata(UpdateInterfaceMetadataRequest request, String organizationId): {}, {}", request, organizationId);
        // Opens the batch session used by the batch-mode message-data writes and the batched audit
        // save.
        messageDao.initBatchSession();
        // Spring Assert throws IllegalArgumentException when the id is blank or any of the new
        // metadata parts is null.
        Assert.isTrue(StringUtils.isNotBlank(request.getMessageId()), "Message id must be not blank!");
        Assert.notNull(request.getNewFrom(), "New From must be not null!");
        Assert.notNull(request.getNewTo(), "New To must be not null!");
        Assert.notNull(request.getNewInterfaceInfo(), "New Interface Info must be not null!");
        // Blank identifiers and names are normalised to null after trimming, so "  " and null are
        // stored the same way.
        request.getNewFrom().setPartyID(IrtUtils.trimStringAndReturnNullIfBlank(request.getNewFrom().getPartyID()));
        request.getNewFrom().setComponentID(IrtUtils.trimStringAndReturnNullIfBlank(request.getNewFrom().getComponentID()));
        request.getNewTo().setPartyID(IrtUtils.trimStringAndReturnNullIfBlank(request.getNewTo().getPartyID()));
        request.getNewTo().setComponentID(IrtUtils.trimStringAndReturnNullIfBlank(request.getNewTo().getComponentID()));
        request.getNewInterfaceInfo().setName(IrtUtils.trimStringAndReturnNullIfBlank(request.getNewInterfaceInfo().getName()));
        request.getNewInterfaceInfo().setNamespace(IrtUtils.trimStringAndReturnNullIfBlank(request.getNewInterfaceInfo().getNamespace()));
        // The source message supplies the current From, To and interface values that define which
        // messages match.
        Message sourceMessage = messageDao.selectByIdAndOrganizationId(request.getMessageId(), organizationId);
        if (sourceMessage == null) {
            throw new ApplicationException(String.format("Message with id %s wasn't found!", request.getMessageId()));
        }
        Message.AdditionalData sourceMessageAdditionalData = sourceMessage.getDeserializedAdditionalData();
        String auditEntryGroupId = UUID.randomUUID().toString();
        String username = userSearchService.retrieveCurrentUserName(true);
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        // A null id list removes the id filter, so changeAllMessages scans every message of the
        // organization.
        messageSearchCriteria.setMessageIds(!request.isChangeAllMessages() ? Collections.singletonList(request.getMessageId()) : null);
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria);
        if (CollectionUtils.isEmpty(messages)) {
            throw new ApplicationException("Messages were not found.");
        }
        // A wrapper holds the counter because the forEach lambda cannot reassign a local variable.
        Wrapper<Integer> countOfChanged = new Wrapper<>(0);
        List<AuditEntry> auditEntriesToInsert = new ArrayList<>();
        messages.forEach(targetMessage -> {
            Message.AdditionalData targetMessageAdditionalData = targetMessage.getDeserializedAdditionalData();
            // All three parts must match the source exactly, and only PRO messages qualify. When
            // the source is itself PRO it matches itself and is rewritten as well.
            if (targetMessageAdditionalData.getSourceSystemPlatform().equals(Platform.PRO) && targetMessageAdditionalData.getFrom().equals(sourceMessageAdditionalData.getFrom()) && targetMessageAdditionalData.getInterfaceInfo().equals(sourceMessageAdditionalData.getInterfaceInfo()) && targetMessageAdditionalData.getTo().equals(sourceMessageAdditionalData.getTo())) {
                // The old title is captured before the setters so the audit text can show both
                // versions.
                String oldInterface = Message.buildTitleFromAdditionalData(targetMessageAdditionalData);
                targetMessageAdditionalData.setFrom(request.getNewFrom());
                targetMessageAdditionalData.setInterfaceInfo(request.getNewInterfaceInfo());
                targetMessageAdditionalData.setTo(request.getNewTo());
                // The message is serialized before its message-data row and message row are
                // written, so both receive the new values.
                targetMessage.serializeAdditionalData();
                messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(targetMessage);
                messageDao.update(targetMessage);
                countOfChanged.setItem(countOfChanged.getItem() + 1);
                String newInterface = Message.buildTitleFromAdditionalData(targetMessageAdditionalData);
                AuditEntry auditEntry = AuditService.objectLifecycleAuditEntry(
                        username,
                        EventName.CHANGED,
                        String.format("Message interface was changed. Old: %s. New: %s.", oldInterface, newInterface),
                        auditEntryGroupId,
                        organizationId
                );
                AuditService.addMessageLinkToAuditEntry(auditEntry, targetMessage);
                auditEntriesToInsert.add(auditEntry);
            }
        });
        // Saved after the loop in one batch. For example, four matches out of ten scanned messages
        // give four entries and a return value of 4.
        auditService.saveInTheSameTransactionWithBatchMode(auditEntriesToInsert);
        return countOfChanged.getItem().intValue();
    }

    /**
     * CPI counterpart of updateProInterfaceMetadata. Messages match on model step, activity,
     * branch and all four split and multicast indices, and all of these are replaced from the
     * request. It then refreshes the stored step names for the source message's test case or
     * recording request.
     */
    @Transactional
    public int updateCpiInterfaceMetadata(UpdateInterfaceMetadataRequest request, String organizationId) {
        log.debug("#updateCpiInterfaceMetadata(UpdateInterfaceMetadataRequest request, String organizationId): {}, {}", request, organizationId);
        boolean batchMode = true;
        Assert.isTrue(StringUtils.isNotBlank(request.getMessageId()), "Message id must be not blank!");
        // The model step id is checked for blankness but, unlike the message id, activity and
        // branch id, it is not trimmed.
        Assert.isTrue(StringUtils.isNotBlank(request.getModelStepId()), "Model step id must be not blank!");
        Assert.isTrue(StringUtils.isNotBlank(request.getActivity()), "Activity must be not blank!");
        Assert.isTrue(StringUtils.isNotBlank(request.getBranchId()), "Branch id must be not blank!");
        request.setMessageId(IrtUtils.trimStringAndReturnNullIfBlank(request.getMessageId()));
        request.setActivity(IrtUtils.trimStringAndReturnNullIfBlank(request.getActivity()));
        request.setBranchId(IrtUtils.trimStringAndReturnNullIfBlank(request.getBranchId()));
        Message sourceMessage = messageDao.selectByIdAndOrganizationId(request.getMessageId(), organizationId, true);
        if (sourceMessage == null) {
            throw new ApplicationException(String.format("Message with id %s wasn't found!", request.getMessageId()));
        }
        Message.AdditionalData sourceMessageAdditionalData = sourceMessage.getDeserializedAdditionalData();
        String auditEntryGroupId = UUID.randomUUID().toString();
        String username = userSearchService.retrieveCurrentUserName(true);
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        // As in the PRO variant, a null id list means every message of the organization is
        // examined.
        messageSearchCriteria.setMessageIds(!request.isChangeAllMessages() ? Collections.singletonList(request.getMessageId()) : null);
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, true);
        if (CollectionUtils.isEmpty(messages)) {
            throw new ApplicationException("Messages were not found.");
        }
        Wrapper<Integer> countOfChanged = new Wrapper<>(0);
        List<AuditEntry> auditEntriesToInsert = new ArrayList<>();
        messages.forEach(targetMessage -> {
            Message.AdditionalData targetMessageAdditionalData = targetMessage.getDeserializedAdditionalData();
            // The indices are compared null-safely, so two null indices count as equal. The string
            // fields are compared with equals on the target's values.
            if (targetMessageAdditionalData.getSourceSystemPlatform().equals(Platform.CPI) && targetMessageAdditionalData.getModelStepId().equals(sourceMessageAdditionalData.getModelStepId()) && targetMessageAdditionalData.getActivity().equals(sourceMessageAdditionalData.getActivity()) && targetMessageAdditionalData.getBranchId().equals(sourceMessageAdditionalData.getBranchId()) && Objects.equals(targetMessageAdditionalData.getSplitIndex(), sourceMessageAdditionalData.getSplitIndex()) && Objects.equals(targetMessageAdditionalData.getMulticastIndex(), sourceMessageAdditionalData.getMulticastIndex()) && Objects.equals(targetMessageAdditionalData.getGarravanSplitIndex(), sourceMessageAdditionalData.getGarravanSplitIndex()) && Objects.equals(targetMessageAdditionalData.getGarravanMulticastIndex(), sourceMessageAdditionalData.getGarravanMulticastIndex())) {
                String oldInterface = Message.buildTitleFromAdditionalData(targetMessageAdditionalData);
                targetMessageAdditionalData.setModelStepId(request.getModelStepId());
                targetMessageAdditionalData.setActivity(request.getActivity());
                targetMessageAdditionalData.setBranchId(request.getBranchId());
                // The request's indices overwrite the stored ones even when they are null, which
                // clears them.
                targetMessageAdditionalData.setSplitIndex(request.getSplitIndex());
                targetMessageAdditionalData.setMulticastIndex(request.getMulticastIndex());
                targetMessageAdditionalData.setGarravanSplitIndex(request.getGarravanSplitIndex());
                targetMessageAdditionalData.setGarravanMulticastIndex(request.getGarravanMulticastIndex());
                targetMessage.serializeAdditionalData();
                messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(targetMessage);
                messageDao.update(targetMessage, true);
                countOfChanged.setItem(countOfChanged.getItem() + 1);
                String newInterface = Message.buildTitleFromAdditionalData(targetMessageAdditionalData);
                AuditEntry auditEntry = AuditService.objectLifecycleAuditEntry(
                        username,
                        EventName.CHANGED,
                        String.format("Message interface was changed. Old: %s. New: %s.", oldInterface, newInterface),
                        auditEntryGroupId,
                        organizationId
                );
                AuditService.addMessageLinkToAuditEntry(auditEntry, targetMessage);
                auditEntriesToInsert.add(auditEntry);
            }
        });
        // Only the source message's test case, or failing that its recording request, is
        // refreshed. If it has neither, no step names are refreshed.
        if (sourceMessage.getTestCaseId() != null) {
            cpiStepNamesRefreshService.refreshStepNamesForTestCases(Collections.singletonList(sourceMessage.getTestCaseId()), organizationId, true);
        } else if (sourceMessage.getRecordingRequestId() != null) {
            cpiStepNamesRefreshService.refreshStepNamesForRecordingRequests(Collections.singletonList(sourceMessage.getRecordingRequestId()), organizationId, true);
        }
        auditService.saveInTheSameTransactionWithBatchMode(auditEntriesToInsert);
        return countOfChanged.getItem().intValue();
    }

    /**
     * Copies the CPI interface fields from a test run result onto the message, then persists the
     * message-data row and the message row.
     */
    @Transactional
    public void updateCpiMessageInterfaceByTestRunResultInterface(Message message, Message.AdditionalData testRunResultAdditionalData) {
        fillCpiMessageInterfaceByTestRunResultInterface(message.getDeserializedAdditionalData(), testRunResultAdditionalData);
        message.serializeAdditionalData();
        messageDataService.insertOrUpdateByMessageAdditionalData(message);
        messageDao.update(message);
    }

    /**
     * Overwrites ten interface fields: model step, step name, branch, activity, child count, the
     * four indices and the first-MPL flag. Platform and other additional data are left unchanged.
     * This covers more fields than updateCpiInterfaceMetadata sets.
     */
    public void fillCpiMessageInterfaceByTestRunResultInterface(Message.AdditionalData oldAdditionalData, Message.AdditionalData newAdditionalData) {
        oldAdditionalData.setModelStepId(newAdditionalData.getModelStepId());
        oldAdditionalData.setStepName(newAdditionalData.getStepName());
        oldAdditionalData.setBranchId(newAdditionalData.getBranchId());
        oldAdditionalData.setActivity(newAdditionalData.getActivity());
        oldAdditionalData.setChildCount(newAdditionalData.getChildCount());
        oldAdditionalData.setSplitIndex(newAdditionalData.getSplitIndex());
        oldAdditionalData.setMulticastIndex(newAdditionalData.getMulticastIndex());
        oldAdditionalData.setGarravanSplitIndex(newAdditionalData.getGarravanSplitIndex());
        oldAdditionalData.setGarravanMulticastIndex(newAdditionalData.getGarravanMulticastIndex());
        oldAdditionalData.setRelatesToFirstMpl(newAdditionalData.isRelatesToFirstMpl());
    }

    /**
     * Returns whether the edit changes anything by building a textual difference report. The
     * payload section is added only when needToComparePayloads is set, while the property section
     * is always computed.
     */
    private boolean compareAndAddToChangeLogIfNeeds(Message message, String newMessagePayload, FileType newMessageFileType, String newMessageEncoding, List<DynamicProperty> newDynamicProperties, List<RunStepProperty> newTraceMessageProperties, boolean forceUpdate, boolean needToComparePayloads) throws UnsupportedEncodingException {
        StringBuilder messageBuilder = new StringBuilder();
        if (needToComparePayloads) {
            comparePayloads(message, newMessagePayload, newMessageFileType, newMessageEncoding, forceUpdate, messageBuilder);
        }
        compareAdditionalProperties(message, newDynamicProperties, newTraceMessageProperties, messageBuilder);
        // A blank report means no payload or property difference, so updateMessage returns false
        // without writing anything.
        if (StringUtils.isBlank(messageBuilder.toString())) {
            return false;
        }
        String userId = AuthorizationUtils.getPrincipalName();
        new MessageChangeLogItem(userId, messageBuilder.toString());
        new ObjectMapper();
        return true;
    }

    /**
     * Diffs the stored payload against the new text and appends "Old payload differences" and "New
     * payload differences" sections to the builder. As a side effect it sets the message type to
     * the new file type before any write happens.
     */
    private void comparePayloads(Message message, String newMessagePayload, FileType newMessageFileType, String newMessageEncoding, boolean forceUpdate, StringBuilder messageBuilder) throws UnsupportedEncodingException {
        BlobStoreEntry oldPayloadEntry = message.getPayloadEntry();
        FileType oldMessageFileType = oldPayloadEntry.getDeserializedAdditionalData().getFileType();
        // A file-type mismatch, such as XML against JSON, stops the update unless forceUpdate is
        // set. In that case the update goes ahead with a debug log entry.
        if (!oldMessageFileType.equals(newMessageFileType)) {
            if (!forceUpdate) {
                throw new DifferentPayloadsTypeException("Error occurred while updating message. New message file type doesn't match to the old one. Old: " + oldMessageFileType.name() + ". New: " + newMessageFileType.name() + ".");
            }
            log.debug("Payload types are different, but update will be processed due to force option is enabled.");
        }
        message.setMessageType(newMessageFileType);
        List<String> oldPayloadDifferences = new ArrayList<>();
        List<String> newPayloadDifferences = new ArrayList<>();
        ComparisonParameters comparisonParameters = new ComparisonParameters();
        // Each side is decoded with its own encoding: the stored entry's encoding for the old
        // bytes and the request's encoding for the new ones.
        comparisonParameters.setExpectedMessageEncoding(oldPayloadEntry.getEncoding());
        comparisonParameters.setActualMessageEncoding(newMessageEncoding);
        // Whitespace in XML is kept, so a whitespace-only edit still counts as a difference.
        comparisonParameters.setTrimWhitespacesInXml(false);
        byte[] oldMessagePayload = message.getPayloadEntry().getDecompressedPayload();
        // A missing payload on either side is compared as an empty array. When the file types
        // differ, both sides are compared as plain TEXT. An unknown encoding name throws
        // UnsupportedEncodingException.
        DiffReport diffReport = diffHelper.compareAndBuildReport((oldMessagePayload != null ? oldMessagePayload : new byte[0]), (newMessagePayload != null ? newMessagePayload.getBytes(newMessageEncoding) : new byte[0]), (!oldMessageFileType.equals(newMessageFileType) ? FileType.TEXT : newMessageFileType), comparisonParameters);
        // The XML declaration is checked separately, and only when both sides are XML.
        if (oldMessageFileType.equals(newMessageFileType) && FileType.XML.equals(newMessageFileType)) {
            String xmlDeclarationOld = XMLUtils.getXmlDeclaration(message.getPayloadEntry().getStringifiedPayload());
            String xmlDeclarationNew = XMLUtils.getXmlDeclaration(newMessagePayload);
            if (StringUtils.isBlank(xmlDeclarationOld) && StringUtils.isNotBlank(xmlDeclarationNew)) {
                newPayloadDifferences.add("Created XML declaration on line 1");
                newPayloadDifferences.add(xmlDeclarationNew);
            } else if (StringUtils.isNotBlank(xmlDeclarationOld) && StringUtils.isBlank(xmlDeclarationNew)) {
                oldPayloadDifferences.add("Deleted XML declaration on line 1");
                oldPayloadDifferences.add(xmlDeclarationOld);
            } else if (!xmlDeclarationNew.equals(xmlDeclarationOld)) {
                newPayloadDifferences.add("Change XML declaration on line 1");
                newPayloadDifferences.add(xmlDeclarationNew);
                oldPayloadDifferences.add("Change XML declaration on line 1");
                oldPayloadDifferences.add(xmlDeclarationOld);
            }
        }
        // The diff report's lines are appended after any declaration lines already collected.
        ExcelReportBuilderUtils.fillDifferences(oldPayloadDifferences, newPayloadDifferences, diffReport);
        if (!oldPayloadDifferences.isEmpty()) {
            messageBuilder.append("----------- Old payload differences: ------------\n\n");
            messageBuilder.append(StringUtils.join(oldPayloadDifferences, "\n"));
            messageBuilder.append("\n-------------------------------------------------\n");
        }
        if (!newPayloadDifferences.isEmpty()) {
            messageBuilder.append("----------- New payload differences: ------------\n\n");
            messageBuilder.append(StringUtils.join(newPayloadDifferences, "\n"));
            messageBuilder.append("\n-------------------------------------------------\n");
        }
    }

    /**
     * Compares old and new properties by key and appends one section listing deletions, then
     * additions, then changed values. The section is titled Dynamic Properties for PRO and Message
     * Header Properties otherwise.
     */
    private void compareAdditionalProperties(Message message, List<DynamicProperty> newDynamicProperties, List<RunStepProperty> newTraceMessageProperties, StringBuilder messageBuilder) {
        Map<String, String> newPropertiesMap = new HashMap<>();
        Map<String, String> oldPropertiesMap = new HashMap<>();
        Platform sourceSystemPlatform = message.getDeserializedAdditionalData().getSourceSystemPlatform();
        // PRO compares dynamic properties. CPI and API_MANAGEMENT compare trace message properties
        // keyed by name alone.
        switch (sourceSystemPlatform) {
            case PRO:
                // dynamic properties are keyed by name and namespace
                newPropertiesMap.putAll(Utils.buildMapFromList(newDynamicProperties, dynamicProperty -> {
                    return dynamicProperty.getName() + "#endKN#" + dynamicProperty.getNamespace();
                }, AbstractMessageProperty::getValue));
                oldPropertiesMap.putAll(Utils.buildMapFromList(message.getDynamicConfiguration(), dynamicProperty -> {
                    return dynamicProperty.getName() + "#endKN#" + dynamicProperty.getNamespace();
                }, AbstractMessageProperty::getValue));
                break;
            case CPI:
            case API_MANAGEMENT:
                newPropertiesMap.putAll(Utils.buildMapFromList(newTraceMessageProperties, AbstractMessageProperty::getName, AbstractMessageProperty::getValue));
                oldPropertiesMap.putAll(Utils.buildMapFromList(message.getTraceMessageProperties(), AbstractMessageProperty::getName, AbstractMessageProperty::getValue));
                break;
            // For any other platform both maps stay empty, so no property section is ever
            // produced.
            default:
                break;
        }
        List<String> existsOnlyInOld = new ArrayList<>();
        List<String> existsOnlyInNew = new ArrayList<>();
        List<String> differentValues = new ArrayList<>();
        String existsOnlyInOldMsgTemplate = "Property %s was deleted.";
        String existsOnlyInNewMsgTemplate = "Property %s was added.";
        String differentValuesMsgTemplate = "Property %s was changed: %s (old) and %s (new).";
        // Each key found in both maps is removed from the new map, so after this loop the new map
        // holds only added keys.
        for (Map.Entry<String, String> oldProperty : oldPropertiesMap.entrySet()) {
            if (!newPropertiesMap.containsKey(oldProperty.getKey())) {
                existsOnlyInOld.add(String.format(existsOnlyInOldMsgTemplate, oldProperty.getKey()));
            } else if (!StringUtils.equals(oldProperty.getValue(), newPropertiesMap.get(oldProperty.getKey()))) {
                differentValues.add(String.format(differentValuesMsgTemplate, oldProperty.getKey(), oldProperty.getValue(), newPropertiesMap.get(oldProperty.getKey())));
                newPropertiesMap.remove(oldProperty.getKey());
            } else {
                newPropertiesMap.remove(oldProperty.getKey());
            }
        }
        for (Map.Entry<String, String> newProperty : newPropertiesMap.entrySet()) {
            existsOnlyInNew.add(String.format(existsOnlyInNewMsgTemplate, newProperty.getKey()));
        }
        // Worked example: old {a=1, b=2} against new {a=1, b=3, c=4} gives "Property c was added."
        // followed by "Property b was changed: 2 (old) and 3 (new)."
        existsOnlyInOld.addAll(existsOnlyInNew);
        existsOnlyInOld.addAll(differentValues);
        if (!existsOnlyInOld.isEmpty()) {
            messageBuilder.append(String.format("-------- %s differences: --------\n\n", sourceSystemPlatform.equals(Platform.PRO) ? "Dynamic Properties" : "Message Header Properties"));
            messageBuilder.append(StringUtils.join(existsOnlyInOld, "\n"));
            messageBuilder.append("\n-------------------------------------------------\n");
        }
    }

    /**
     * Recomputes the message's order number from its group, the owning test case or recording
     * request, the integration object's recording configuration and the most suitable comparison
     * settings. It only sets the value on the message; the caller persists it.
     */
    private void calculateOrderNumberForMessage(Message message, boolean batchMode) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(message.getOrganizationId());
        messageSearchCriteria.setGroupIds(Collections.singletonList(message.getGroupId()));
        // The group is read as stored, so in updateMessage it reflects the message's state before
        // the current change is written.
        List<Message> messagesInOneGroup = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        List<Message> inboundMessages = new ArrayList<>();
        List<Message> outboundMessages = new ArrayList<>();
        for (Message messageInOneGroup : messagesInOneGroup) {
            // Anything not INBOUND, including a null direction, counts as outbound.
            if (Direction.INBOUND.equals(messageInOneGroup.getDirection())) {
                inboundMessages.add(messageInOneGroup);
            } else {
                outboundMessages.add(messageInOneGroup);
            }
        }
        String testCaseId = null;
        String agentObjectId;
        String messageProperty;
        String partnerProperty;
        // A test case supplies the agent object, message and partner. Otherwise the recording
        // request supplies the agent object.
        if (message.getTestCaseId() != null) {
            TestCase testCase = testCaseDao.getById(message.getTestCaseId(), batchMode);
            agentObjectId = testCase.getAgentObjectId();
            messageProperty = testCase.getMessage();
            partnerProperty = testCase.getPartner();
            testCaseId = testCase.getId();
        } else {
            RecordingRequest recordingRequest = recordingRequestDao.getByIdAndOrganizationId(message.getRecordingRequestId(), message.getOrganizationId(), batchMode);
            agentObjectId = recordingRequest.getAgentObjectId();
            // Without a test case, message and partner come from the group's first inbound
            // message, so such a group must contain at least one inbound message.
            messageProperty = inboundMessages.get(0).getDeserializedAdditionalData().getMessage();
            partnerProperty = inboundMessages.get(0).getDeserializedAdditionalData().getPartner();
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(message.getOrganizationId());
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(agentObjectId));
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        // A missing integration object aborts with ApplicationException, which updateMessage wraps
        // in its RuntimeException.
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(String.format("Can't find integration object by id %s", agentObjectId));
        }
        IntegrationObject.RecordingConfiguration recordingConfiguration = integrationObjects.get(0).getRecordingConfiguration();
        ComparisonSettings comparisonSettings = sharedConfigService.getMostSuitableComparisonSettings(messageProperty, partnerProperty, testCaseId, agentObjectId, batchMode);
        // True only when the group has exactly one outbound message. Zero or two outbound messages
        // both give false.
        boolean groupHasOnlyOneOutboundMessage = CollectionUtils.size(outboundMessages) == 1;
        // The payload is passed as a supplier, so the helper reads the bytes only if it needs
        // them, and sees whatever the entry holds at that moment.
        String orderNumber = OrderNumberHelper.calculateOrderNumber(message, comparisonSettings, recordingConfiguration, forciblyUseOnlyAlphanumericOrderNumbers, groupHasOnlyOneOutboundMessage, () -> {
            return message.getPayloadEntry().getPayload();
        });
        message.setOrderNumber(orderNumber);
    }

    /**
     * Finds the test run results whose expected message is one of the given messages. It removes
     * their message-run links and then the results, and returns the loaded results to the caller.
     */
    private List<TestRunResult> findAndDeleteTestRunResultsByExpectedMessageIds(List<String> messageIds, String organizationId, boolean batchMode) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setExpectedMessageIds(messageIds);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);
        List<String> testRunResultIds = Utils.getValuesList(testRunResults, AbstractEntity::getId);
        messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(testRunResultIds, batchMode);
        testRunResultDao.deleteByIds(testRunResultIds, batchMode);
        return testRunResults;
    }

    /**
     * Loads each distinct test run once and lowers its tested-message count by exactly one.
     */
    private void decrementTestRunTotalMessagesCount(Set<String> testRunIds, String organizationId, boolean batchMode) {
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(new ArrayList<>(testRunIds));
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);
        for (TestRun testRun : testRuns) {
            // For example, deleting three results that belong to runs A, A and B gives the set {A,
            // B}, so A and B each drop by one.
            testRun.setTotalTestedMessagesCount(testRun.getTotalTestedMessagesCount() - 1);
            testRunDao.update(testRun, batchMode);
        }
    }
}
