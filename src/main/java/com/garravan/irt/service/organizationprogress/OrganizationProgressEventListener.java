/*
 * Reports organization progress events to a license server and keeps a per-organization record of
 * them as a JSON set in an external configuration store entry. Each event is handled on a separate
 * thread after the publishing transaction commits, or straight away when no transaction is active.
 * A per-organization lock makes the sequence load, check, send and save run one at a time per
 * organization. Event types already recorded are skipped unless they are SYSTEM_STARTED or
 * TEST_CASE_MIGRATED_FROM_PI_TO_CPI. The stored set is written only after a successful send,
 * except for migration events, which are saved even when the send fails.
 */
package com.garravan.irt.service.organizationprogress;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressDto;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.common.util.lock.Locker;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IrtLicenseDao;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

import static com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType.ORGANIZATION_PROGRESS_EVENTS;
import static com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType.SYSTEM_STARTED;
import static com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType.TEST_CASE_MIGRATED_FROM_PI_TO_CPI;

@Slf4j
@Service
public class OrganizationProgressEventListener {

    /**
     * Locked and unlocked by handle with the organization id, so two events for the same
     * organization cannot both read the stored set and then both send and insert.
     */
    private final Locker eventHandlingOperationLocker;

    /**
     * Type token that lets Jackson read the stored payload back as a generic Set of events; the
     * anonymous subclass keeps the element type at runtime.
     */
    private static final TypeReference<Set<OrganizationProgressEvent>> ORGANIZATION_PROGRESS_EVENTS_SET = new TypeReference<>() {
    };

    private final IrtLicenseDao irtLicenseDao;

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;

    private final HttpClientsFactory httpClientsFactory;

    private final ObjectMapper jsonMapper;

    /**
     * Scheme, host and port come from configuration and are combined with a fixed path into the
     * license server URI on every send.
     */
    private final String licenseServerScheme;

    private final String licenseServerHost;

    private final int licenseServerPort;

    public OrganizationProgressEventListener(IrtLicenseDao irtLicenseDao,
                                             ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
                                             @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
                                             @Qualifier("jsonObjectMapperWithNonNullFieldsInclusion") ObjectMapper jsonMapper,
                                             @Value("${irt.license-server.scheme}") String licenseServerScheme,
                                             @Value("${irt.license-server.host}") String licenseServerHost,
                                             @Value("${irt.license-server.port}") int licenseServerPort) {
        this.irtLicenseDao = irtLicenseDao;
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
        this.httpClientsFactory = httpClientsFactory;
        this.jsonMapper = jsonMapper;
        this.licenseServerScheme = licenseServerScheme;
        this.licenseServerHost = licenseServerHost;
        this.licenseServerPort = licenseServerPort;
        this.eventHandlingOperationLocker = new Locker();
    }

    @Async
    @TransactionalEventListener(fallbackExecution = true)
    public void handle(OrganizationProgressEvent event) throws Exception {
        log.debug("handle(OrganizationProgressEvent event): {}", event);

        // Passed unchanged to every DAO call below.
        boolean batchMode = false;

        String organizationId = event.getOrganizationId();

        // The lock is taken before any read so the duplicate check and the later save see a
        // consistent state. The finally block releases it on every path, including the early
        // returns and thrown exceptions.
        eventHandlingOperationLocker.lock(organizationId);
        try {
            IrtLicense irtLicense = irtLicenseDao.selectByOrganizationId(organizationId, batchMode);
            // With no license there is no license id to report, so the event is dropped and
            // nothing is stored.
            if (irtLicense == null) {
                log.warn("Can't find license for organization {}", organizationId);
                return;
            }

            String licenseId = irtLicense.getProductLicense().getLicenseId();
            OrganizationProgressEventType eventType = event.getEventType();

            // These defaults stand when no store entry exists: an empty set and map, and a null
            // entry, which later makes the save insert a new entry.
            ExternalConfigurationStoreEntry externalConfigurationStoreEntry = null;
            Set<OrganizationProgressEvent> organizationProgressEvents = new HashSet<>();
            Map<OrganizationProgressEventType, OrganizationProgressEvent> organizationProgressEventMap = new HashMap<>();
            ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
            externalConfigurationStoreEntrySearchCriteria.setEntryType(ORGANIZATION_PROGRESS_EVENTS);
            List<ExternalConfigurationStoreEntry> externalConfigurationStoreEntries = externalConfigurationStoreEntryDao.searchByCriteria(externalConfigurationStoreEntrySearchCriteria, batchMode);
            // Only the first matching entry is read and later updated.
            if (CollectionUtils.isNotEmpty(externalConfigurationStoreEntries)) {
                externalConfigurationStoreEntry = externalConfigurationStoreEntries.get(0);
                organizationProgressEvents = jsonMapper.readValue(externalConfigurationStoreEntry.getPayload(), ORGANIZATION_PROGRESS_EVENTS_SET);
                // Expects at most one stored event per type; Collectors.toMap throws
                // IllegalStateException on a duplicate key.
                organizationProgressEventMap = organizationProgressEvents.stream().collect(Collectors.toMap(OrganizationProgressEvent::getEventType, Function.identity()));
                // events already recorded are reported only once, except the repeatable ones
                if (!SYSTEM_STARTED.equals(eventType) && !TEST_CASE_MIGRATED_FROM_PI_TO_CPI.equals(eventType) && organizationProgressEventMap.containsKey(eventType)) {
                    return;
                }
            }

            OrganizationProgressDto organizationProgressDto;
            // Each branch builds the DTO sent to the license server. Typed additional data is
            // serialized into the DTO only after all of its fields are set, and the default branch
            // sends none.
            switch (eventType) {
                case SYSTEM_STARTED:
                    organizationProgressDto = new OrganizationProgressDto(licenseId, organizationId, eventType);
                    organizationProgressDto.getDeserializedAdditionalData().setGarravanVersion(event.getGarravanVersion());
                    organizationProgressDto.getDeserializedAdditionalData().setJavaVersion(event.getJavaVersion());
                    organizationProgressDto.getDeserializedAdditionalData().setLogonMode(event.getLogonMode());
                    organizationProgressDto.getDeserializedAdditionalData().setDbType(event.getDbType());
                    organizationProgressDto.serializeAdditionalData();
                    break;
                case TEST_CASE_MIGRATED_FROM_PI_TO_CPI:
                    // Counts become running totals. For example, a stored event with 5 test cases
                    // and 2 message groups plus a new event with 3 and 1 gives 8 and 3; both the
                    // request and the stored event carry these totals.
                    OrganizationProgressEvent existingOrganizationProgressEvent = organizationProgressEventMap.get(TEST_CASE_MIGRATED_FROM_PI_TO_CPI);
                    if (existingOrganizationProgressEvent != null) {
                        event.setMigratedTestCasesNumber(event.getMigratedTestCasesNumber() + existingOrganizationProgressEvent.getMigratedTestCasesNumber());
                        event.setMigratedMessageGroupsNumber(event.getMigratedMessageGroupsNumber() + existingOrganizationProgressEvent.getMigratedMessageGroupsNumber());
                    }
                    organizationProgressDto = new OrganizationProgressDto(licenseId, organizationId, eventType);
                    organizationProgressDto.getDeserializedAdditionalData().setMigratedTestCasesNumber(event.getMigratedTestCasesNumber());
                    organizationProgressDto.getDeserializedAdditionalData().setMigratedMessageGroupsNumber(event.getMigratedMessageGroupsNumber());
                    organizationProgressDto.serializeAdditionalData();
                    break;
                default:
                    organizationProgressDto = new OrganizationProgressDto(licenseId, organizationId, eventType);
                    break;
            }

            // HashSet.add keeps an existing equal element, so any element equal to the event is
            // removed first. This lets the new instance, with its updated totals or versions,
            // replace it.
            organizationProgressEvents.remove(event);
            organizationProgressEvents.add(event);

            // If a send fails for an ordinary event, it is not saved, so the next event of that
            // type is not treated as already recorded and is sent again. Migration totals are
            // saved regardless, so the next successful send carries the full accumulated count.
            boolean sentSuccessfully = sendRequestToLicenseServer(organizationProgressDto);
            if (sentSuccessfully || eventType == TEST_CASE_MIGRATED_FROM_PI_TO_CPI) {
                saveOrganizationProgressEventTypesJson(externalConfigurationStoreEntry, organizationProgressEvents, organizationId, batchMode);
            }
        } finally {
            eventHandlingOperationLocker.unlock(organizationId);
        }
    }

    /**
     * Returns false instead of throwing on any failure, so a network or server error only logs a
     * message and lets handle decide whether to save. The response body is read as a String and
     * ignored.
     */
    private boolean sendRequestToLicenseServer(OrganizationProgressDto organizationProgressDto) {
        URI getLicenseInfoUri = UriComponentsBuilder.newInstance()
            .scheme(licenseServerScheme)
            .host(licenseServerHost)
            .port(licenseServerPort)
            .path("/irt-lic/organization-progress")
            .build()
            .encode()
            .toUri();
        try {
            log.debug("trying to send POST request to {}. OrganizationProgressDto: {}", getLicenseInfoUri, organizationProgressDto);

            RestTemplate restTemplate = httpClientsFactory.createRestTemplate(false);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            HttpEntity<OrganizationProgressDto> requestEntity = new HttpEntity<>(organizationProgressDto, headers);
            restTemplate.exchange(getLicenseInfoUri, HttpMethod.POST, requestEntity, String.class);
            return true;
        } catch (Exception ex) {
            log.error("Can't send OrganizationProgressDto to the license server: {}", ExceptionUtils.getMessage(ex));
            return false;
        }
    }

    private void saveOrganizationProgressEventTypesJson(ExternalConfigurationStoreEntry externalConfigurationStoreEntry,
                                                        Set<OrganizationProgressEvent> organizationProgressEvents, String organizationId, boolean batchMode) throws JacksonException {
        // The whole set is serialized, not just the new event. A JacksonException here propagates
        // out of handle after the send has already happened, and the finally block still releases
        // the lock.
        byte[] payload = jsonMapper.writeValueAsBytes(organizationProgressEvents);
        // A null entry means none was found under the lock, so a new one is created for this
        // organization. Otherwise the found entry's payload and size are replaced in place.
        if (externalConfigurationStoreEntry == null) {
            externalConfigurationStoreEntry = new ExternalConfigurationStoreEntry();
            externalConfigurationStoreEntry.setEntryType(ExternalConfigurationStoreEntryType.ORGANIZATION_PROGRESS_EVENTS);
            externalConfigurationStoreEntry.setPayload(payload);
            externalConfigurationStoreEntry.setPayloadSize(payload.length);
            externalConfigurationStoreEntry.setOrganizationId(organizationId);
            externalConfigurationStoreEntryDao.insert(externalConfigurationStoreEntry, batchMode);
        } else {
            externalConfigurationStoreEntry.setPayload(payload);
            externalConfigurationStoreEntry.setPayloadSize(payload.length);
            externalConfigurationStoreEntryDao.update(externalConfigurationStoreEntry, batchMode);
        }
    }

}
