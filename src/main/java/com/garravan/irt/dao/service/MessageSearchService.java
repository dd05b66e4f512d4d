package com.garravan.irt.dao.service;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Finds messages with their payloads.
 */
@Service
@RequiredArgsConstructor
public class MessageSearchService {

    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The message with its payload entry; throws when it does not exist in the organization.
     */
    public Message getWithPayloadByIdAndOrganizationId(String messageId, String organizationId) {
        Message message = messageDao.getByIdAndOrganizationId(messageId, organizationId, false);
        if (message == null) {
            throw new ApplicationDaoException(String.format("Can't find message with id %s", messageId));
        }
        if (message.getPayloadId() != null) {
            message.setPayloadEntry(blobStoreEntryDao.getById(message.getPayloadId()));
        }
        return message;
    }
}
