package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.ticket.dto.request.CreateDevelopmentTicketsRequest;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestByNamesV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestV1;
import com.garravan.irt.service.LicenseService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates tickets: the ticket with its technical id (the configured prefix and the next number of
 * the organization), its own test suite, its transports and its tracked objects.
 */
@Slf4j
@Service
public class TicketCreationService {

    private final TicketDao ticketDao;
    private final TestingTemplateDao testingTemplateDao;
    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeSearchService landscapeSearchService;
    private final LicenseService licenseService;
    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;
    private final String ticketIdPrefix;

    public TicketCreationService(TicketDao ticketDao,
                                 TestingTemplateDao testingTemplateDao,
                                 TransportDao transportDao,
                                 TrackedObjectDao trackedObjectDao,
                                 LandscapeSearchService landscapeSearchService,
                                 LicenseService licenseService,
                                 TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService,
                                 @Value("${irt.config.ticket-id-prefix:TCK}") String ticketIdPrefix) {
        this.ticketDao = ticketDao;
        this.testingTemplateDao = testingTemplateDao;
        this.transportDao = transportDao;
        this.trackedObjectDao = trackedObjectDao;
        this.landscapeSearchService = landscapeSearchService;
        this.licenseService = licenseService;
        this.ticketTrackedObjectsLinkingService = ticketTrackedObjectsLinkingService;
        this.ticketIdPrefix = ticketIdPrefix;
    }

    /**
     * Creates a development or migration ticket for the request's main landscape, created by the
     * given user.
     */
    @Transactional
    public Ticket createTicket(CreateTicketRequest createTicketRequest, String createdBy, String organizationId) {
        log.debug("#createTicket: {}, {}, {}", createTicketRequest, createdBy, organizationId);
        boolean batchMode = false;
        TicketType ticketType = createTicketRequest.getTicketType() != null ? createTicketRequest.getTicketType() : TicketType.DEVELOPMENT;
        if (StringUtils.isBlank(createTicketRequest.getName())) {
            throw new IllegalArgumentException("Ticket name must be defined");
        }
        if (StringUtils.isBlank(createTicketRequest.getMainLandscapeId())) {
            throw new IllegalArgumentException("Landscape of the ticket must be defined");
        }
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(createTicketRequest.getMainLandscapeId(), organizationId, batchMode);
        if (landscape == null) {
            throw new ObjectNotFoundException(String.format("Cannot find landscape by %s", createTicketRequest.getMainLandscapeId()));
        }
        if (ticketType == TicketType.MIGRATION) {
            licenseService.validateMigrationLicenseEndDate(organizationId, batchMode);
        } else {
            licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
        }

        Ticket ticket = new Ticket();
        ticket.setOrganizationId(organizationId);
        ticket.setName(createTicketRequest.getName());
        ticket.setTicketType(ticketType);
        ticket.setStatus(ticketType == TicketType.MIGRATION ? TicketStatus.PREPARED : TicketStatus.IN_DEVELOPMENT);
        ticket.setDescriptionLog(createTicketRequest.getDescriptionLog());
        ticket.setCreationDate(new Date());
        ticket.setCreatedBy(createdBy);
        ticket.setReleaseId(StringUtils.trimToNull(createTicketRequest.getReleaseId()));
        ticket.setAssigneeEmail(createTicketRequest.getAssigneeEmail());
        ticket.setExternalTicketId(createTicketRequest.getExternalTicketId());
        ticket.setExternalTicketLink(createTicketRequest.getExternalTicketLink());
        if (ticketType == TicketType.MIGRATION) {
            ticket.setMigrationLandscapeId(landscape.getId());
        } else {
            ticket.setTargetLandscapeId(landscape.getId());
        }
        ticket.setMainLandscapeName(landscape.getName());
        ticket.setTechnicalTicketId(nextTechnicalTicketId(organizationId, batchMode));
        ticket.setTestingTemplateId(StringUtils.isNotBlank(createTicketRequest.getTestingTemplateId())
            ? createTicketRequest.getTestingTemplateId()
            : createTestingTemplate(ticket, createdBy).getId());
        ticket.setTagIds(new ArrayList<>(CollectionUtils.emptyIfNull(createTicketRequest.getTagIds())));
        ticket.serializeAdditionalData();
        ticketDao.insert(ticket, batchMode);

        Set<String> trackedObjectIds = new LinkedHashSet<>(CollectionUtils.emptyIfNull(createTicketRequest.getTrackedObjectIds()));
        for (String transportId : CollectionUtils.emptyIfNull(createTicketRequest.getTransportIds())) {
            Transport transport = transportDao.getByIdAndOrganizationId(transportId, organizationId, batchMode);
            if (transport == null) {
                throw new ObjectNotFoundException(String.format("Cannot find transport by %s", transportId));
            }
            transportDao.addLinkBetweenTransportAndTicket(transport.getId(), ticket.getId(), batchMode);
            // The objects the transport brought to its targets continue on the new ticket.
            for (TransportItem transportItem : transport.getTransportItems()) {
                if (!transportItem.isSourceTransportItem() && transportItem.isImportedOrAlreadyExists()
                    && transportItem.getTrackedObjectId() != null) {
                    trackedObjectIds.add(transportItem.getTrackedObjectId());
                }
            }
        }
        if (!trackedObjectIds.isEmpty()) {
            ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
                AttachTrackedObjectsRequest.builder()
                    .organizationId(organizationId)
                    .ticketId(ticket.getId())
                    .trackedObjectIds(new ArrayList<>(trackedObjectIds))
                    .validateTicketStatus(false)
                    .validateObjectLicense(true)
                    .useLatestVersions(false)
                    .useActualVersionsForVersionedTpmObjects(true)
                    .addAllRelatedTpmTrackedObjectsIfRequired(true)
                    .build(),
                batchMode
            );
        }
        log.info("Ticket {} '{}' was created by {}", ticket.getTechnicalTicketId(), ticket.getName(), createdBy);
        return ticketDao.getByIdAndOrganizationId(ticket.getId(), organizationId, batchMode);
    }

    /**
     * Creates a development ticket from the public API request.
     */
    @Transactional
    public Ticket createTicket(CreateTicketRequestV1 createTicketRequestV1, String createdBy, String organizationId) {
        CreateTicketRequest createTicketRequest = new CreateTicketRequest();
        createTicketRequest.setName(createTicketRequestV1.getName());
        createTicketRequest.setTicketType(TicketType.DEVELOPMENT);
        createTicketRequest.setMainLandscapeId(createTicketRequestV1.getLandscapeId());
        createTicketRequest.setDescriptionLog(createTicketRequestV1.getDescription());
        createTicketRequest.setExternalTicketId(createTicketRequestV1.getExternalTicketId());
        createTicketRequest.setExternalTicketLink(createTicketRequestV1.getExternalTicketLink());
        createTicketRequest.setAssigneeEmail(createTicketRequestV1.getAssigneeEmail());
        createTicketRequest.setReleaseId(createTicketRequestV1.getReleaseId());
        createTicketRequest.setTrackedObjectIds(new ArrayList<>(CollectionUtils.emptyIfNull(createTicketRequestV1.getTrackedObjectIds())));
        return createTicket(createTicketRequest, createdBy, organizationId);
    }

    /**
     * Creates a development ticket from the public API request that names the landscape and the
     * latest versions of the tracked objects of its source system.
     */
    @Transactional
    public Ticket createTicket(CreateTicketRequestByNamesV1 createTicketRequestByNamesV1, String createdBy, String organizationId) {
        Landscape landscape = landscapeSearchService.getLandscapeByNameAndOrganizationId(
            createTicketRequestByNamesV1.getLandscapeName(), organizationId, false
        );
        if (landscape == null) {
            throw new ObjectNotFoundException(String.format("Cannot find landscape by name %s", createTicketRequestByNamesV1.getLandscapeName()));
        }
        List<String> trackedObjectIds = new ArrayList<>();
        for (CreateTicketRequestByNamesV1.TrackedObjectNameV1 objectName : CollectionUtils.emptyIfNull(createTicketRequestByNamesV1.getTrackedObjects())) {
            TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
            criteria.setAgentId(landscape.getSourceAgentId());
            criteria.setObjectNames(List.of(objectName.getName()));
            if (StringUtils.isNotBlank(objectName.getObjectType())) {
                criteria.setObjectTypes(List.of(TrackedObjectType.valueOf(objectName.getObjectType())));
            }
            criteria.setIsLastObjects(true);
            criteria.setIsDeleted(false);
            List<TrackedObject> found = trackedObjectDao.searchByCriteria(criteria, false);
            if (found.isEmpty()) {
                throw new ObjectNotFoundException(String.format(
                    "Cannot find tracked object '%s' in the source system of landscape %s", objectName.getName(), landscape.getName()
                ));
            }
            found.forEach(trackedObject -> trackedObjectIds.add(trackedObject.getId()));
        }
        CreateTicketRequest createTicketRequest = new CreateTicketRequest();
        createTicketRequest.setName(createTicketRequestByNamesV1.getName());
        createTicketRequest.setTicketType(TicketType.DEVELOPMENT);
        createTicketRequest.setMainLandscapeId(landscape.getId());
        createTicketRequest.setDescriptionLog(createTicketRequestByNamesV1.getDescription());
        createTicketRequest.setExternalTicketId(createTicketRequestByNamesV1.getExternalTicketId());
        createTicketRequest.setExternalTicketLink(createTicketRequestByNamesV1.getExternalTicketLink());
        createTicketRequest.setAssigneeEmail(createTicketRequestByNamesV1.getAssigneeEmail());
        createTicketRequest.setTrackedObjectIds(trackedObjectIds);
        return createTicket(createTicketRequest, createdBy, organizationId);
    }

    /**
     * Creates one development ticket per landscape of the request.
     */
    @Transactional
    public List<Ticket> createDevelopmentTickets(CreateDevelopmentTicketsRequest request, String organizationId, String createdBy) {
        log.debug("#createDevelopmentTickets: {}, {}, {}", request, organizationId, createdBy);
        if (CollectionUtils.isEmpty(request.getLandscapeIds())) {
            throw new IllegalArgumentException("At least one landscape must be chosen");
        }
        List<Ticket> tickets = new ArrayList<>();
        for (String landscapeId : request.getLandscapeIds()) {
            CreateTicketRequest createTicketRequest = new CreateTicketRequest();
            createTicketRequest.setName(request.getName());
            createTicketRequest.setTicketType(TicketType.DEVELOPMENT);
            createTicketRequest.setMainLandscapeId(landscapeId);
            createTicketRequest.setReleaseId(request.getReleaseId());
            createTicketRequest.setAssigneeEmail(request.getAssigneeEmail());
            createTicketRequest.setExternalTicketId(request.getExternalTicketId());
            createTicketRequest.setExternalTicketLink(request.getExternalTicketLink());
            createTicketRequest.setDescriptionLog(request.getDescriptionLog());
            createTicketRequest.setTagIds(new ArrayList<>(CollectionUtils.emptyIfNull(request.getTagIds())));
            createTicketRequest.setTrackedObjectIds(new ArrayList<>(CollectionUtils.emptyIfNull(request.getTrackedObjectIds())));
            tickets.add(createTicket(createTicketRequest, createdBy, organizationId));
        }
        return tickets;
    }

    private String nextTechnicalTicketId(String organizationId, boolean batchMode) {
        String prefix = ticketIdPrefix + "-";
        // The number starts right after the prefix (1-based position for the SQL substring).
        Integer maxNumber = ticketDao.getMaxTicketNumberByOrganizationIdAndPrefix(organizationId, prefix, prefix.length() + 1, batchMode);
        return prefix + ((maxNumber != null ? maxNumber : 0) + 1);
    }

    private TestingTemplate createTestingTemplate(Ticket ticket, String createdBy) {
        TestingTemplate testingTemplate = new TestingTemplate();
        testingTemplate.setOrganizationId(ticket.getOrganizationId());
        testingTemplate.setTitle(String.format("Ticket %s: %s", ticket.getTechnicalTicketId(), ticket.getName()));
        testingTemplate.setCreationDate(new Date());
        testingTemplate.setCreatedBy(createdBy);
        testingTemplateDao.insert(testingTemplate);
        return testingTemplate;
    }
}
