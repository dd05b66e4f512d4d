package com.garravan.irt.changetracking.synchronization.execution.integrationobject;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The integration objects of a PI/PO agent: one for each latest, not deleted integrated
 * configuration, sender agreement, receiver agreement and receiver determination of the agent,
 * keyed by its message header. An object whose configuration is gone is marked deleted, one whose
 * configuration is back is restored.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProIntegrationObjectsSynchronizationService {

    private static final Map<TrackedObjectType, IntegrationObjectType> INTEGRATION_OBJECT_TYPES = Map.of(
        TrackedObjectType.ICO, IntegrationObjectType.ICO,
        TrackedObjectType.SENDER_AGREEMENT, IntegrationObjectType.SENDER_AGREEMENT,
        TrackedObjectType.RECEIVER_AGREEMENT, IntegrationObjectType.RECEIVER_AGREEMENT,
        TrackedObjectType.RECEIVER_DETERMINATION, IntegrationObjectType.RECEIVER_DETERMINATION
    );
    private static final Map<TrackedObjectType, String> SENDER_CHANNELS = Map.of(
        TrackedObjectType.ICO, "//" + element("InboundProcessing") + "/" + element("CommunicationChannel"),
        TrackedObjectType.SENDER_AGREEMENT, "/*/" + element("CommunicationChannel")
    );
    private static final Map<TrackedObjectType, String> RECEIVER_CHANNELS = Map.of(
        TrackedObjectType.ICO, "//" + element("OutboundProcessing") + "/" + element("CommunicationChannel"),
        TrackedObjectType.RECEIVER_AGREEMENT, "/*/" + element("CommunicationChannel")
    );
    private static final String WILDCARD = "*";

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;

    @Transactional
    public void syncWithAgent(Agent agent) {
        log.debug("#syncWithAgent: agent={}", agent.getSystemId());
        boolean batchMode = false;
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(new ArrayList<>(INTEGRATION_OBJECT_TYPES.keySet()));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode).stream()
            .filter(trackedObject -> !trackedObject.isDeleted())
            .toList();
        trackedObjectSearchCriteria.setObjectTypes(List.of(TrackedObjectType.CHANNEL));
        Map<String, String> channelIds = new HashMap<>();
        trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode).stream()
            .filter(channel -> !channel.isDeleted())
            .forEach(channel -> channelIds.put(channel.getName(), channel.getId()));

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setInitObjectData(true);
        // the objects of one type are told apart by their header hash
        Map<String, IntegrationObject> existingObjects = new HashMap<>();
        integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode).stream()
            .filter(integrationObject -> integrationObject.getObjectData() instanceof ProIntegrationObjectData)
            .forEach(integrationObject -> existingObjects.put(integrationObject.getObjectType() + "|" + integrationObject.getHash(), integrationObject));

        for (TrackedObject trackedObject : trackedObjects) {
            MessageHeaderID header = TrackedObject.getMessageHeaderIdFromName(trackedObject.getName());
            IntegrationObjectType objectType = INTEGRATION_OBJECT_TYPES.get(trackedObject.getObjectType());
            IntegrationObject integrationObject = existingObjects.remove(objectType + "|" + ProIntegrationObjectData.buildHash(header));
            if (integrationObject == null) {
                createIntegrationObject(agent, trackedObject, header, objectType, channelIds, batchMode);
            } else {
                ProIntegrationObjectData objectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                fillObjectData(objectData, trackedObject, header, channelIds, batchMode);
                proIntegrationObjectDataDao.update(objectData, batchMode);
                integrationObject.setTrackedObjectGroupId(trackedObject.getGroupId());
                integrationObject.setLastSynchronizationDate(new Date());
                integrationObject.setDeleted(false);
                integrationObjectDao.update(integrationObject, batchMode);
            }
        }

        List<String> idsOfObjectsWithoutConfiguration = existingObjects.values().stream()
            .filter(integrationObject -> !integrationObject.isDeleted())
            .map(IntegrationObject::getId)
            .toList();
        if (!idsOfObjectsWithoutConfiguration.isEmpty()) {
            integrationObjectDao.setDeletedFlagTrueAndUpdateLastSyncDateByIds(idsOfObjectsWithoutConfiguration, new Date(), batchMode);
        }
    }

    private void createIntegrationObject(Agent agent, TrackedObject trackedObject, MessageHeaderID header, IntegrationObjectType objectType,
                                         Map<String, String> channelIds, boolean batchMode) {
        IntegrationObject integrationObject = new IntegrationObject();
        ProIntegrationObjectData objectData = new ProIntegrationObjectData();
        objectData.setIntegrationObjectId(integrationObject.getId());
        fillObjectData(objectData, trackedObject, header, channelIds, batchMode);

        integrationObject.setOrganizationId(agent.getOrganizationId());
        integrationObject.setAgentId(agent.getId());
        integrationObject.setAgentSystemId(agent.getSystemId());
        integrationObject.setHash(ProIntegrationObjectData.buildHash(header));
        integrationObject.setTitle(ProIntegrationObjectData.getStringifiedHeader(header));
        integrationObject.setTrackedObjectGroupId(trackedObject.getGroupId());
        integrationObject.setLastSynchronizationDate(new Date());
        integrationObject.setObjectType(objectType);
        integrationObject.setObjectData(objectData);
        integrationObject.setProObjectDataId(objectData.getId());

        proIntegrationObjectDataDao.insert(objectData, batchMode);
        integrationObjectDao.insert(integrationObject, batchMode);
    }

    /**
     * The header, the tracked object, whether the header has a wildcard (and on which side) and
     * the sender and receiver channels the configuration names, with their tracked objects.
     */
    private void fillObjectData(ProIntegrationObjectData objectData, TrackedObject trackedObject, MessageHeaderID header,
                                Map<String, String> channelIds, boolean batchMode) {
        objectData.setHeader(header);
        ProIntegrationObjectData.AdditionalData additionalData = objectData.getDeserializedAdditionalData();
        additionalData.setTrackedObjectId(trackedObject.getId());
        boolean senderWildcard = Stream.of(header.getSenderPartyID(), header.getSenderComponentID()).anyMatch(WILDCARD::equals);
        boolean receiverWildcard = Stream.of(header.getReceiverPartyID(), header.getReceiverComponentID()).anyMatch(WILDCARD::equals);
        additionalData.setWildcard(senderWildcard || receiverWildcard);
        additionalData.setWildcardSide(senderWildcard ? ChannelDirection.SENDER : receiverWildcard ? ChannelDirection.RECEIVER : null);
        Document document = readPayload(trackedObject, batchMode);
        if (document != null) {
            List<ChannelInfo> senderChannels = readChannels(document, SENDER_CHANNELS.get(trackedObject.getObjectType()), ChannelDirection.SENDER, channelIds);
            additionalData.setSenderChannel(senderChannels.isEmpty() ? null : senderChannels.getFirst());
            additionalData.setReceiverChannels(new TreeSet<>(readChannels(document, RECEIVER_CHANNELS.get(trackedObject.getObjectType()),
                ChannelDirection.RECEIVER, channelIds)));
        }
        objectData.serializeAdditionalData();
    }

    /**
     * The channels at the path of the configuration's payload, each with the tracked object of the
     * agent's channel of that id; none without a path.
     */
    private List<ChannelInfo> readChannels(Document document, String path, ChannelDirection direction, Map<String, String> channelIds) {
        List<ChannelInfo> channels = new ArrayList<>();
        if (path == null) {
            return channels;
        }
        for (Node channel : document.selectNodes(path)) {
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.setChannelID(new CommunicationChannelID(
                channel.valueOf(element("PartyID")),
                channel.valueOf(element("ComponentID")),
                channel.valueOf(element("ChannelID"))
            ));
            channelInfo.setTrackedObjectId(channelIds.get(channelInfo.getChannelID().toString()));
            channelInfo.setDirection(direction);
            channels.add(channelInfo);
        }
        return channels;
    }

    /**
     * The child element of the name as the directory API writes it, or with a lower case first
     * letter as the payloads the transports read back write it.
     */
    private static String element(String name) {
        return "*[local-name()='" + name + "' or local-name()='" + StringUtils.uncapitalize(name) + "']";
    }

    /**
     * The configuration's payload, or null.
     */
    private Document readPayload(TrackedObject trackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = trackedObject.getPayloadId() == null ? null : blobStoreEntryDao.getById(trackedObject.getPayloadId(), batchMode);
        if (payloadEntry == null) {
            return null;
        }
        try {
            return SAXReader.createDefault().read(new ByteArrayInputStream(payloadEntry.getDecompressedPayload()));
        } catch (DocumentException ex) {
            log.warn("The payload of {} couldn't be read: {}", trackedObject.getName(), ex.getMessage());
            return null;
        }
    }
}
