/*
 * Fills the two counters of each organization's TEST_CASE_MIGRATED_FROM_PI_TO_CPI progress event:
 * how many test cases were migrated, and how many inbound messages belong to them.
 * processForOrganization loads the first ORGANIZATION_PROGRESS_EVENTS entry and reads it as the
 * event-object set that ChangeOrganizationProgressEventsExternalConfiguration writes. It then
 * queries agents, test cases and messages in that order, with each query's results narrowing the
 * next one. The counters are set on the event inside the read set, and the whole set is serialized
 * back into the same entry.
 */
package com.garravan.irt.dao.migration.v2410;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@Slf4j
@Service
public class InitMigratedTestCasesAndMessagesCountersInTheOrganizationProgressEvent extends DataMigration {

    /**
     * Returned by getPropertyName as this migration's name for the DataMigration base class; the
     * log line here reports the counters instead.
     */
    private static final String PROPERTY_NAME = "migratedTestCasesAndMessagesCountersInTheOrganizationProgressEventAreInitialized";
    /**
     * Keeps the element type at runtime so Jackson builds OrganizationProgressEvent objects rather
     * than generic maps.
     */
    private static final TypeReference<Set<OrganizationProgressEvent>> ORGANIZATION_PROGRESS_EVENTS_SET =
        new TypeReference<>() {
        };

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final AgentDao agentDao;
    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final ObjectMapper jsonMapper;

    public InitMigratedTestCasesAndMessagesCountersInTheOrganizationProgressEvent(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
        AgentDao agentDao,
        TestCaseDao testCaseDao,
        MessageDao messageDao,
        ObjectMapper jsonMapper
    ) {
        // Only the first four arguments go to the base class; the entry, agent, test case and
        // message DAOs and the mapper are kept here for the per-organization work.
        super(
            platformTransactionManager,
            organizationDao,
            propertyDao,
            deploymentType
        );
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
        this.agentDao = agentDao;
        this.testCaseDao = testCaseDao;
        this.messageDao = messageDao;
        this.jsonMapper = jsonMapper;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        try {
            ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria =
                new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
            externalConfigurationStoreEntrySearchCriteria.setEntryType(ExternalConfigurationStoreEntryType.ORGANIZATION_PROGRESS_EVENTS);
            List<ExternalConfigurationStoreEntry> externalConfigurationStoreEntries =
                externalConfigurationStoreEntryDao.searchByCriteria(externalConfigurationStoreEntrySearchCriteria, batchMode);
            // Organizations with no progress-events entry are skipped without any further query or
            // write.
            if (CollectionUtils.isEmpty(externalConfigurationStoreEntries)) {
                return;
            }

            ExternalConfigurationStoreEntry externalConfigurationStoreEntry = externalConfigurationStoreEntries.get(0);
            Set<OrganizationProgressEvent> organizationProgressEvents =
                jsonMapper.readValue(externalConfigurationStoreEntry.getPayload(), ORGANIZATION_PROGRESS_EVENTS_SET);
            // Only the first event of this type is updated; every other event in the set keeps its
            // stored values.
            OrganizationProgressEvent testCaseMigratedFromPiToCpiEvent = organizationProgressEvents
                .stream()
                .filter(organizationProgressEvent -> organizationProgressEvent.getEventType() == OrganizationProgressEventType.TEST_CASE_MIGRATED_FROM_PI_TO_CPI)
                .findFirst()
                .orElse(null);
            // Without such an event there are no counters to set, so the agent, test case and
            // message queries are never run.
            if (testCaseMigratedFromPiToCpiEvent == null) {
                return;
            }

            // Restricting agents to the CPI platform means the test case search below covers only
            // test cases belonging to those agents' system ids.
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
            List<Agent> cpiAgents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);

            TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
            testCaseSearchCriteria.setAgentSystemIds(Utils.getValuesList(cpiAgents, Agent::getSystemId));
            List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);

            // A test case counts as migrated only when its deserialized additional data reports
            // isMigratedFromProToCpi. The collected ids both feed the message search and give the
            // test case counter.
            List<String> migratedTestCaseIds = testCases
                .stream()
                .filter(testCase -> testCase.getDeserializedAdditionalData().isMigratedFromProToCpi())
                .map(TestCase::getId)
                .toList();
            // Only inbound messages of the migrated test cases are fetched, and their count
            // becomes the message group counter; for example 3 migrated test cases with 7 inbound
            // messages between them give counters of 3 and 7.
            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            messageSearchCriteria.setTestCaseIds(migratedTestCaseIds);
            messageSearchCriteria.setDirection(Direction.INBOUND);
            List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

            // The event is changed in place within organizationProgressEvents, which is why
            // serializing that set below carries the new counters without rebuilding it.
            testCaseMigratedFromPiToCpiEvent.setMigratedTestCasesNumber(migratedTestCaseIds.size());
            testCaseMigratedFromPiToCpiEvent.setMigratedMessageGroupsNumber(messages.size());

            byte[] payload = jsonMapper.writeValueAsBytes(organizationProgressEvents);
            externalConfigurationStoreEntry.setPayload(payload);
            // The size is taken from the freshly written bytes so it stays consistent with the new
            // payload.
            externalConfigurationStoreEntry.setPayloadSize(payload.length);

            externalConfigurationStoreEntryDao.update(externalConfigurationStoreEntry, batchMode);
            log.info(
                "migratedTestCasesNumber = {}, migratedMessageGroupsNumber = {}",
                testCaseMigratedFromPiToCpiEvent.getMigratedTestCasesNumber(),
                testCaseMigratedFromPiToCpiEvent.getMigratedMessageGroupsNumber()
            );
        } catch (JacksonException ex) {
            // Jackson read or write errors are rethrown unchecked with the cause attached, so a
            // malformed payload fails this organization's call rather than being skipped.
            throw new RuntimeException(
                "Can't InitMigratedTestCasesAndMessagesCountersInTheOrganizationProgressEvent: ",
                ex
            );
        }
    }
}
