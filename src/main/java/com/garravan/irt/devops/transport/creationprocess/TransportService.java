package com.garravan.irt.devops.transport.creationprocess;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.SynchronizationRequiredBeforeProTransportCreationException;
import com.garravan.irt.common.exception.TransportCreationValidationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.CreateTransportResult;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Creates the transports of tickets, or appends objects to an existing one, for the routes of
 * {@link CreateOrUpdateTransportRouter}. The progress of each creation is kept in the
 * "createTransportResultMap" by the creation request id and reported to
 * {@link StartTransportsRouter#TRANSPORT_CREATION_FINISHED_ENDPOINT} when it ends.
 */
@Slf4j
@Service("transportService")
@RequiredArgsConstructor
public class TransportService {

    static final String CREATE_TRANSPORT_RESULT_MAP = "createTransportResultMap";
    static final String CREATE_TRANSPORT_REQUEST_ID_EVENT_HEADER = "CREATE_TRANSPORT_REQUEST_ID";
    static final String AFTER_SYNCHRONIZATION_ENDPOINT = "seda:performTransportCreationAgainAfterSynchronization";

    private final TransportDao transportDao;
    private final LandscapeDao landscapeDao;
    private final TrackedObjectDao trackedObjectDao;
    private final HazelcastInstance hazelcastInstance;
    private final ProducerTemplate producerTemplate;

    @Value("${irt.config.transport-id-prefix}")
    private String transportIdPrefix;

    public CreateTransportResult registerNewTransportCreationProcess(@Header("requestId") String requestId,
                                                                     @Header("organizationId") String organizationId,
                                                                     @Header("currentUserEmail") String currentUserEmail,
                                                                     @Body CreateTransportRequest createTransportRequest) {
        CreateTransportResult result = new CreateTransportResult(requestId, organizationId, createTransportRequest);
        result.setCreatedBy(currentUserEmail);
        result.setStage(CreateTransportResult.Stage.CREATION_IN_PROGRESS);
        getResultMap().put(requestId, result);
        return result;
    }

    /**
     * Registers a request that adds the objects to the existing transport of the "transportId" header.
     */
    public CreateTransportResult registerAppendToExistentTransportCreationProcess(@Header("requestId") String requestId,
                                                                                  @Header("organizationId") String organizationId,
                                                                                  @Header("transportId") String transportId,
                                                                                  @Header("currentUserEmail") String currentUserEmail,
                                                                                  @Body CreateTransportRequest createTransportRequest) {
        CreateTransportResult result = registerNewTransportCreationProcess(requestId, organizationId, currentUserEmail, createTransportRequest);
        result.setCreatedTransportId(transportId);
        getResultMap().put(requestId, result);
        return result;
    }

    /**
     * Creates the transport (or takes the registered existing one), links its tickets and adds a
     * source transport item for each tracked object not yet in it. Throws
     * {@link SynchronizationRequiredBeforeProTransportCreationException} when the source agent has
     * transport items waiting for a synchronization, unless that synchronization has just run.
     */
    public CreateTransportResult createOrUpdateTransport(@Body CreateTransportResult result) {
        CreateTransportRequest request = result.getInitialRequest();
        String organizationId = result.getOrganizationId();
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(request.getLandscapeId(), organizationId, false);
        if (landscape == null) {
            throw new TransportCreationValidationException(String.format("Landscape %s is not found", request.getLandscapeId()));
        }
        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();

        if (!CreateTransportResult.Stage.SYNCHRONIZATION_IN_PROGRESS.equals(result.getStage())
                && CollectionUtils.isNotEmpty(transportDao.getTransportItemsRequiringSynchronizationByAgentId(sourceLandscapeItem.getAgentId(), false))) {
            throw new SynchronizationRequiredBeforeProTransportCreationException(String.format(
                    "Objects of agent %s must be synchronized before transport creation", sourceLandscapeItem.getAgentId()));
        }
        result.setStage(CreateTransportResult.Stage.CREATION_IN_PROGRESS);

        Transport transport = StringUtils.isNotBlank(result.getCreatedTransportId())
                ? transportDao.getByIdAndOrganizationId(result.getCreatedTransportId(), organizationId, false)
                : null;
        Set<String> trackedObjectIdsInTransport = new HashSet<>();
        Set<String> linkedTicketIds = new HashSet<>();
        if (transport == null) {
            transport = new Transport();
            transport.setId(UUID.randomUUID().toString());
            transport.setOrganizationId(organizationId);
            transport.setLandscapeId(landscape.getId());
            transport.setName(String.format("%s %tF %<tT", landscape.getName(), new Date()));
            transport.setTechnicalTransportId(nextTechnicalTransportId(organizationId));
            transport.setStatus(landscape.isRequireTransportApproval() ? TransportStatus.WAITING_FOR_APPROVAL : TransportStatus.CREATED);
            transport.setTransportType(request.getCtsChildIdToTrackedObjectIds().isEmpty() ? TransportType.WEB_SERVICE : TransportType.CTS);
            transport.setActive(true);
            transport.setCreationDate(new Date());
            transport.setCreatedBy(result.getCreatedBy());
            transportDao.insert(transport);
        } else {
            if (transport.getTransportItems() != null) {
                transport.getTransportItems().forEach(item -> trackedObjectIdsInTransport.add(item.getTrackedObjectId()));
            }
            linkedTicketIds.addAll(transportDao.selectTransportToTicketLinksByTransportIds(List.of(transport.getId()), false)
                    .stream().map(link -> link.getTicketId()).toList());
        }
        result.setCreatedTransportId(transport.getId());
        getResultMap().put(result.getRequestId(), result);

        for (String ticketId : request.getTicketIds()) {
            if (linkedTicketIds.add(ticketId)) {
                transportDao.addLinkBetweenTransportAndTicket(transport.getId(), ticketId);
            }
        }
        for (String trackedObjectId : request.getTrackedObjectIds()) {
            if (!trackedObjectIdsInTransport.add(trackedObjectId)) {
                continue;
            }
            TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(trackedObjectId, organizationId);
            if (trackedObject == null) {
                throw new TransportCreationValidationException(String.format("Tracked object %s is not found", trackedObjectId));
            }
            // the registry of its objects decides how the transport is imported (Directory API or repository, changelist kept)
            if (transport.getDeserializedAdditionalData().getRegistryType() == null) {
                transport.getDeserializedAdditionalData().setRegistryType(trackedObject.getObjectType().registryType());
                transport.serializeAdditionalData();
                transportDao.update(transport, false);
            }
            TransportItem item = new TransportItem();
            item.setId(UUID.randomUUID().toString());
            item.setTransportId(transport.getId());
            item.setLandscapeItemId(sourceLandscapeItem.getId());
            item.setTrackedObjectId(trackedObjectId);
            item.setStatus(TransportItemStatus.SOURCE);
            item.setSourceTransportItem(true);
            item.setObjectName(StringUtils.defaultIfBlank(trackedObject.getDisplayedName(), trackedObject.getName()));
            item.setObjectModificationDate(trackedObject.getLastChangeDate());
            transportDao.insertTransportItem(item);
            // one item per target system, waiting for the import there
            String previousItemId = item.getId();
            for (LandscapeItem targetLandscapeItem : landscape.getTargetLandscapeItems()) {
                TransportItem targetItem = new TransportItem();
                targetItem.setId(UUID.randomUUID().toString());
                targetItem.setTransportId(transport.getId());
                targetItem.setLandscapeItemId(targetLandscapeItem.getId());
                targetItem.setStatus(TransportItemStatus.NOT_IMPORTED_YET);
                targetItem.setSourceTransportItemId(item.getId());
                targetItem.setPrevTransportItemId(previousItemId);
                targetItem.setObjectName(item.getObjectName());
                targetItem.setObjectModificationDate(item.getObjectModificationDate());
                transportDao.insertTransportItem(targetItem);
                previousItemId = targetItem.getId();
            }
        }
        return result;
    }

    /**
     * Transport configurations of the object versions are stored by the transport configuration
     * services when the transport is executed; nothing is stored at creation time yet.
     */
    public CreateTransportResult saveTransportConfigurationsForObjectVersionsInTransport(@Body CreateTransportResult result) {
        log.debug("No transport configurations stored at creation of transport {}", result.getCreatedTransportId());
        return result;
    }

    /**
     * The agreements archive of B2B transports is built when the transport is executed; nothing is
     * built at creation time yet.
     */
    public CreateTransportResult buildAndSaveAgreementsArchive(@Body CreateTransportResult result) {
        log.debug("No agreements archive built at creation of transport {}", result.getCreatedTransportId());
        return result;
    }

    /**
     * Builds the synchronization request of the landscape's source agent; its finished event comes
     * back on the performTransportCreationAgainAfterSynchronization queue.
     */
    public List<CttSynchronizationRequest> createSynchronizationRequests(@Body CreateTransportResult result) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(result.getInitialRequest().getLandscapeId(), result.getOrganizationId(), false);
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setAgentId(landscape.getSourceLandscapeItem().getAgentId());
        request.setOrganizationId(result.getOrganizationId());
        request.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), AFTER_SYNCHRONIZATION_ENDPOINT);
        request.getSynchronizationFinishedEventHeaders().put(CREATE_TRANSPORT_REQUEST_ID_EVENT_HEADER, result.getRequestId());
        result.setStage(CreateTransportResult.Stage.SYNCHRONIZATION_IN_PROGRESS);
        getResultMap().put(result.getRequestId(), result);
        return List.of(request);
    }

    /**
     * Returns the creation the finished synchronization was started for.
     */
    public CreateTransportResult processSynchronizationResult(@Body SynchronizationFinishedEvent event) {
        Object requestId = event.getEventHeaders().get(CREATE_TRANSPORT_REQUEST_ID_EVENT_HEADER);
        CreateTransportResult result = requestId == null ? null : getResultMap().get(requestId.toString());
        if (result == null) {
            throw new IllegalStateException(String.format("No transport creation waits for synchronization %s", event.getSynchronizationId()));
        }
        return result;
    }

    /**
     * Ends the creation, failed when the "errorMessage" header is set, and reports it to the
     * start-transports process it belongs to.
     */
    public CreateTransportResult completeTransportUpdate(@Header("errorMessage") String errorMessage, @Body Object body) {
        if (!(body instanceof CreateTransportResult result)) {
            log.error("Transport creation ended without a result: {}", errorMessage);
            return null;
        }
        result.setStage(StringUtils.isBlank(errorMessage) ? CreateTransportResult.Stage.CREATED_SUCCESSFULLY : CreateTransportResult.Stage.FAILED);
        result.setErrorMessage(errorMessage);
        result.setEndTime(new Date());
        getResultMap().put(result.getRequestId(), result);
        if (StringUtils.isNotBlank(result.getInitialRequest().getStartTransportRequestId())) {
            producerTemplate.sendBody(StartTransportsRouter.TRANSPORT_CREATION_FINISHED_ENDPOINT, result);
        }
        return result;
    }

    /**
     * The prefix, a hyphen and the number after the highest of the organization's transports, as
     * tickets are numbered.
     */
    private String nextTechnicalTransportId(String organizationId) {
        String prefix = transportIdPrefix + "-";
        Integer maxNumber = transportDao.getMaxTransportNumberByOrganizationIdAndPrefix(organizationId, prefix, prefix.length() + 1, false);
        return prefix + ((maxNumber != null ? maxNumber : 0) + 1);
    }

    private IMap<String, CreateTransportResult> getResultMap() {
        return hazelcastInstance.getMap(CREATE_TRANSPORT_RESULT_MAP);
    }
}
