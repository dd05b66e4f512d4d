package com.garravan.irt.testing.testcase;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Determines the file type (XML, JSON, EDI ...) and the encoding of the payloads of a test case's
 * messages and stores them on the payload and the message, so comparison reads the payloads the
 * right way. The calls follow the executor of the current transaction (batch or not).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FileAttributesCalculator {

    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * @param recalculateExisting true recalculates every payload; false only fills payloads whose
     *                            file type or encoding is not known yet
     */
    public void calculateFileTypeAndEncoding(String testCaseId, boolean recalculateExisting, String organizationId) {
        MessageSearchCriteria criteria = new MessageSearchCriteria(organizationId);
        criteria.setTestCaseIds(Collections.singletonList(testCaseId));
        List<Message> messages = messageDao.searchByCriteria(criteria);
        int updated = 0;
        for (Message message : messages) {
            if (message.getPayloadId() == null) {
                continue;
            }
            BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(message.getPayloadId());
            if (payloadEntry == null) {
                log.warn("Payload {} of message {} wasn't found", message.getPayloadId(), message.getId());
                continue;
            }
            BlobStoreEntry.AdditionalData payloadData = payloadEntry.getDeserializedAdditionalData();
            if (!recalculateExisting && payloadData.getFileType() != null && payloadData.getEncoding() != null) {
                continue;
            }
            byte[] payload = payloadEntry.getDecompressedPayload();
            FileType fileType = payload != null ? DocumentHelper.identifyFileType(payload) : FileType.TEXT;
            String encoding = payload != null ? BlobStoreEntry.determineEncoding(payload) : null;
            if (Objects.equals(fileType, payloadData.getFileType()) && Objects.equals(encoding, payloadData.getEncoding())
                && Objects.equals(fileType, message.getMessageType())) {
                continue;
            }
            payloadData.setFileType(fileType);
            payloadData.setEncoding(encoding);
            payloadEntry.serializeAdditionalData();
            blobStoreEntryDao.update(payloadEntry);
            message.setMessageType(fileType);
            messageDao.update(message);
            updated++;
        }
        log.debug("File type and encoding were updated for {} of {} messages of test case {}", updated, messages.size(), testCaseId);
    }
}
