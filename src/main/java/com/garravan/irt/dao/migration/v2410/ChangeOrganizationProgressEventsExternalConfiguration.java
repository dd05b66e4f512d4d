/*
 * Rewrites each organization's progress-events configuration entry. The stored JSON set of event
 * types becomes a JSON set of event objects, each pairing the organization id with one type.
 * DataMigration calls processForOrganization with an organization id and a batch flag. This class
 * reads the first ORGANIZATION_PROGRESS_EVENTS entry through ExternalConfigurationStoreEntryDao,
 * converts it with the injected ObjectMapper and stores it back in the same entry. getPropertyName
 * supplies the name that identifies this migration to the base class.
 */
package com.garravan.irt.dao.migration.v2410;

import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.LinkedHashSet;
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
public class ChangeOrganizationProgressEventsExternalConfiguration extends DataMigration {

    /**
     * Name handed to the base class through getPropertyName, and also written as the log line
     * after each successful update.
     */
    private static final String PROPERTY_NAME = "organizationProgressEventsExternalConfigurationIsChanged";
    /**
     * Type token needed because a Set's element type is erased at runtime; without it Jackson
     * could not turn the stored JSON array into OrganizationProgressEventType values.
     */
    private static final TypeReference<Set<OrganizationProgressEventType>> ORGANIZATION_PROGRESS_EVENT_TYPE_SET =
        new TypeReference<>() {
        };

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final ObjectMapper jsonMapper;

    public ChangeOrganizationProgressEventsExternalConfiguration(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
        ObjectMapper jsonMapper
    ) {
        // The transaction manager, the organization and property DAOs and the deployment type are
        // only passed up; this class itself uses just the store entry DAO and the mapper.
        super(
            platformTransactionManager,
            organizationDao,
            propertyDao,
            deploymentType
        );
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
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
            // An organization without such an entry has nothing to convert, so it is skipped with
            // no write.
            if (CollectionUtils.isEmpty(externalConfigurationStoreEntries)) {
                return;
            }

            // Only the first match is converted; any further entries of this type are left as they
            // are.
            ExternalConfigurationStoreEntry externalConfigurationStoreEntry = externalConfigurationStoreEntries.get(0);
            Set<OrganizationProgressEventType> organizationProgressEventTypes =
                jsonMapper.readValue(externalConfigurationStoreEntry.getPayload(), ORGANIZATION_PROGRESS_EVENT_TYPE_SET);
            // LinkedHashSet keeps the events in the order the types are iterated, so the written
            // array follows the read set's order; for example types A and B for organization org1
            // become [event(org1, A), event(org1, B)].
            Set<OrganizationProgressEvent> organizationProgressEvents = new LinkedHashSet<>();
            for (OrganizationProgressEventType organizationProgressEventType : organizationProgressEventTypes) {
                OrganizationProgressEvent organizationProgressEvent = new OrganizationProgressEvent(
                    organizationId, organizationProgressEventType
                );
                organizationProgressEvents.add(organizationProgressEvent);
            }
            byte[] payload = jsonMapper.writeValueAsBytes(organizationProgressEvents);
            externalConfigurationStoreEntry.setPayload(payload);
            // The size is taken from the new byte array so it matches the payload just set.
            externalConfigurationStoreEntry.setPayloadSize(payload.length);

            externalConfigurationStoreEntryDao.update(externalConfigurationStoreEntry, batchMode);
            log.info(PROPERTY_NAME);
        } catch (JacksonException ex) {
            // Parse or write failures are rethrown unchecked with the original exception attached,
            // so they propagate out of this organization's call instead of being silently skipped.
            throw new RuntimeException("Can't ChangeOrganizationProgressEventsExternalConfiguration: ", ex);
        }
    }
}
