package com.garravan.irt.audit;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The audit log of user actions on testing objects (test cases, messages, test suites, their runs
 * and integration objects): entries are built with the static helpers, linked to the objects they
 * are about and stored in the caller's transaction, so they are kept only when the action is.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AuditService {

    private final AuditEntryDao auditEntryDao;

    public static AuditEntry objectLifecycleAuditEntry(String userName, EventName eventName, String organizationId) {
        return objectLifecycleAuditEntry(userName, eventName, null, null, organizationId);
    }

    public static AuditEntry objectLifecycleAuditEntry(String userName, EventName eventName, String message, String organizationId) {
        return objectLifecycleAuditEntry(userName, eventName, message, null, organizationId);
    }

    /**
     * A user action entry of level INFO; entries with the same group id belong to one action (a new
     * group id is taken when none is given). The header is the message cut to the header length.
     */
    public static AuditEntry objectLifecycleAuditEntry(String userName, EventName eventName, String message, String groupId, String organizationId) {
        AuditEntry auditEntry = new AuditEntry();
        auditEntry.setCreationDate(new Date());
        auditEntry.setCreatedBy(userName);
        auditEntry.setGroupId(groupId != null ? groupId : UUID.randomUUID().toString());
        auditEntry.setEventName(eventName);
        auditEntry.setEventType(EventType.USER_ACTION);
        auditEntry.setEventLevel(EventLevel.INFO);
        auditEntry.setMessageHeader(StringUtils.abbreviate(message, AuditEntry.MAX_MESSAGE_HEADER_LENGTH));
        auditEntry.setMessage(message);
        auditEntry.setOrganizationId(organizationId);
        return auditEntry;
    }

    public static void addMessageLinkToAuditEntry(AuditEntry auditEntry, Message message) {
        addLink(auditEntry, message.getId(), EntityType.MESSAGE);
    }

    public static void addTestCaseLinkToAuditEntry(AuditEntry auditEntry, TestCase testCase) {
        addLink(auditEntry, testCase.getId(), EntityType.TEST_CASE);
    }

    public static void addTestingTemplateLinkToAuditEntry(AuditEntry auditEntry, TestingTemplate testingTemplate) {
        if (testingTemplate != null) {
            addLink(auditEntry, testingTemplate.getId(), EntityType.TESTING_TEMPLATE);
        }
    }

    public static void addTestingTemplateRunLinkToAuditEntry(AuditEntry auditEntry, TestingTemplateRun testingTemplateRun) {
        addLink(auditEntry, testingTemplateRun.getId(), EntityType.TESTING_TEMPLATE_RUN);
    }

    public static void addIntegrationObjectLinkToAuditEntry(AuditEntry auditEntry, IntegrationObject integrationObject) {
        addLink(auditEntry, integrationObject.getId(), EntityType.INTEGRATION_OBJECT);
    }

    /**
     * Stores the entry and its links with the executor of the current transaction.
     */
    public void saveInTheSameTransaction(AuditEntry auditEntry) {
        save(auditEntry, false);
    }

    /**
     * Stores the entries and their links with the batch executor of the current transaction.
     */
    public void saveInTheSameTransactionWithBatchMode(Collection<AuditEntry> auditEntries) {
        for (AuditEntry auditEntry : auditEntries) {
            save(auditEntry, true);
        }
    }

    private void save(AuditEntry auditEntry, boolean batchMode) {
        if (auditEntry == null) {
            return;
        }
        auditEntry.serializeAdditionalData();
        auditEntry.getEntityToAuditEntryLinks().forEach(link -> link.setAuditEntryId(auditEntry.getId()));
        auditEntryDao.insertWithLinks(auditEntry, batchMode);
        log.debug("Audit entry {} ({} {}) with {} links was stored", auditEntry.getId(), auditEntry.getEventName(),
            auditEntry.getMessageHeader(), auditEntry.getEntityToAuditEntryLinks().size());
    }

    private static void addLink(AuditEntry auditEntry, String entityId, EntityType entityType) {
        auditEntry.getEntityToAuditEntryLinks().add(new EntityToAuditEntryLink(auditEntry.getId(), entityId, entityType));
    }
}
