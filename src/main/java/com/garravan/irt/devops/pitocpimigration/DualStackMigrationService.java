/*
 * Collects everything tied to one receiver determination and turns it into an integrated
 * configuration. The bundle holds the directory's receiver determination, a matching sender
 * agreement, the interface determinations for each of its receivers, and the receiver agreements
 * they lead to. collectDualStackData runs first; its DualStackData feeds
 * prepareIntegratedConfiguration and searchInterfaceDeterminationTrackedObjects. Directory objects
 * come from the two determination clients, over connection properties taken from the integration
 * object's agent. Agreements and tracked objects come from the search service and the DAOs.
 * Wildcard handling is delegated to InterfaceDeterminationMatcher and ReceiverAgreementMatcher,
 * which supply candidate headers both for the batched reads and for the later lookups.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.InterfaceDeterminationClient;
import com.garravan.integration.directory.ReceiverDeterminationClient;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.InterfaceDetermination;
import com.garravan.integration.directory.dto.InterfaceDeterminationRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.ReceiverDetermination;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.testingtool.dto.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.devops.pitocpimigration.dto.MatchedInterfaceDetermination;
import com.garravan.irt.devops.pitocpimigration.utils.InterfaceDeterminationMatcher;
import com.garravan.irt.devops.pitocpimigration.utils.ReceiverAgreementMatcher;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Keeps no state between calls apart from the injected collaborators; every method works only on
 * its arguments and what those collaborators return.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DualStackMigrationService {

    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Both clients read from the directory using the ConnectionProperties built from the agent,
     * while the DAOs and the search service query tracked data by organization and agent.
     */
    private final ReceiverDeterminationClient receiverDeterminationClient;
    private final InterfaceDeterminationClient interfaceDeterminationClient;
    private final IntegrationObjectSearchService integrationObjectSearchService;


    /**
     * Steps run in a fixed order: the receiver determination read from the directory supplies the
     * receivers for the interface determination lookup, whose matches in turn drive the receiver
     * agreement search. Any failure, including the ApplicationException raised when zero or
     * several receiver determinations are found, is wrapped in a new ApplicationException carrying
     * the cause's message. The sender agreement inside the result may be null when none matches.
     */
    public DualStackData collectDualStackData(String receiverDeterminationId, String organizationId, boolean batchMode) {
        log.debug("#collectDualStackData(String receiverDeterminationId, String organizationId, boolean batchMode): {}, {}, {}", receiverDeterminationId, organizationId, batchMode);
        try {
            IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(receiverDeterminationId, organizationId, batchMode);
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            MessageHeaderID receiverDeterminationHeaderID = proIntegrationObjectData.getHeader();
            // The agent named by the integration object supplies the directory connection, and the
            // same agent id later scopes the sender and receiver agreement searches.
            Agent agent = agentDao.getById(integrationObject.getAgentId(), batchMode);
            ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);

            ReceiverDetermination receiverDetermination = findReceiverDetermination(proIntegrationObjectData.getHeader(), connectionProperties);
            IntegrationObject senderAgreement = findSenderAgreement(receiverDeterminationHeaderID, integrationObject.getAgentId(), organizationId);
            List<MatchedInterfaceDetermination> matchedInterfaceDeterminations = findInterfaceDeterminations(connectionProperties, receiverDetermination);
            List<IntegrationObject> receiverAgreements = findReceiverAgreements(integrationObject, matchedInterfaceDeterminations, organizationId, batchMode);

            DualStackData dualStackData = new DualStackData(
                agent.getId(),
                receiverDetermination,
                senderAgreement,
                receiverAgreements,
                matchedInterfaceDeterminations
            );
            log.trace("dualStackData: {}", dualStackData);

            return dualStackData;
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Can't collect needed data from dual stack: %s", ExceptionUtils.getMessage(ex)), ex);
        }
    }

    /**
     * The receiver determination's header becomes the configuration ID and its rules become the
     * receivers. Each matched interface determination becomes a receiver interfaces entry, and
     * each receiver interface with a resolvable receiver agreement channel becomes an outbound
     * processing entry. The sender agreement comes from the parameter, not from dualStackData;
     * when it is null, inbound processing stays unset. organizationId and batchMode are used only
     * to load receiver agreement payloads.
     */
    public IntegratedConfiguration750 prepareIntegratedConfiguration(
        ProIntegrationObjectData proIntegrationObjectData,
        DualStackData dualStackData,
        IntegrationObject senderAgreement,
        String organizationId,
        boolean batchMode
    ) {
        IntegratedConfiguration750 integratedConfiguration = new IntegratedConfiguration750();

        integratedConfiguration.setIntegratedConfigurationID(proIntegrationObjectData.getHeader());
        if (senderAgreement != null) {
            integratedConfiguration.setInboundProcessing(buildInboundProcessing(senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class)));
        }
        integratedConfiguration.setReceivers(buildReceivers(dualStackData));
        // Receiver interfaces and outbound processing are appended to the lists the configuration
        // object exposes, since these have no setters used here.
        integratedConfiguration.getReceiverInterfaces().addAll(buildReceiverInterfacesList(dualStackData));
        integratedConfiguration.getOutboundProcessing().addAll(buildOutboundProcessingList(dualStackData, organizationId, batchMode));

        return integratedConfiguration;
    }

    /**
     * Tracked objects are matched by name, using the string form of each distinct interface
     * determination ID, and restricted to the integration object's agent and to alive actual
     * versions.
     */
    public List<TrackedObject> searchInterfaceDeterminationTrackedObjects(DualStackData dualStackData, IntegrationObject integrationObject, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);

        trackedObjectSearchCriteria.setAgentId(integrationObject.getAgentId());
        trackedObjectSearchCriteria.setObjectNames(Utils.getValuesList(dualStackData.getDistinctInterfaceDeterminations(), interfaceDetermination -> interfaceDetermination.getInterfaceDeterminationID().toString()));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.INTERFACE_DETERMINATION));
        trackedObjectSearchCriteria.useAliveActualVersion();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Exactly one receiver determination must come back for the header. An empty or null result,
     * or more than one entry, raises ApplicationException; two matches, for example, give a
     * message starting with "2 Receiver Determinations are found".
     */
    private ReceiverDetermination findReceiverDetermination(MessageHeaderID name, ConnectionProperties connectionProperties) throws DirectoryOperationException {
        List<ReceiverDetermination> receiverDeterminations = receiverDeterminationClient.read(connectionProperties, Collections.singletonList(name));
        if (CollectionUtils.isEmpty(receiverDeterminations)) {
            throw new ApplicationException(String.format("Can't find Receiver Determination by %s", name));
        } else if (CollectionUtils.size(receiverDeterminations) > 1) {
            throw new ApplicationException(String.format("%d Receiver Determinations are found by %s. But only one was expected", CollectionUtils.size(receiverDeterminations), name));
        }

        return receiverDeterminations.get(0);
    }

    /**
     * Searches non-deleted sender agreements on the agent whose sender party, sender component,
     * interface name and namespace equal those of the receiver determination header, then keeps
     * the first whose receiver fits. Returns null when none fits; which agreement is picked among
     * several depends on the order the search service returns them.
     */
    private com.garravan.irt.common.model.IntegrationObject findSenderAgreement(MessageHeaderID name, String agentId, String organizationId) {
        IntegrationObjectFilter integrationObjectFilter = new IntegrationObjectFilter(organizationId, agentId);

        integrationObjectFilter.setCountOfObjectsOnPage(0);
        integrationObjectFilter.setCountOfSkippedObjects(0);
        integrationObjectFilter.setDeleted(false);
        integrationObjectFilter.setObjectTypes(Collections.singletonList(IntegrationObjectType.SENDER_AGREEMENT));
        integrationObjectFilter.setSenderParty(name.getSenderPartyID());
        integrationObjectFilter.setSenderComponent(name.getSenderComponentID());
        integrationObjectFilter.setInterfaceName(name.getInterfaceName());
        integrationObjectFilter.setInterfaceNamespace(name.getInterfaceNamespace());

        GetIntegrationObjectsByFilterResponse getIntegrationObjectsByFilterResponse = integrationObjectSearchService.getIntegrationObjectsByFilter(integrationObjectFilter);
        List<com.garravan.irt.common.model.IntegrationObject> integrationObjects = getIntegrationObjectsByFilterResponse.getIntegrationObjects();

        // a "*" receiver in the header matches any receiver of the sender agreement
        return integrationObjects.stream().filter(integrationObject -> {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            // For a header with receiver party "*" and component C1, an agreement with receiver
            // P9/C1 passes, while one with P9/C2 fails on the component test.
            return (name.getReceiverPartyID().equals("*") || name.getReceiverPartyID().equals(proIntegrationObjectData.getHeader().getReceiverPartyID())) &&
                (name.getReceiverComponentID().equals("*") || name.getReceiverComponentID().equals(proIntegrationObjectData.getHeader().getReceiverComponentID()));
        }).findFirst().orElse(null);
    }

    /**
     * Resolves the most specific interface determination for each distinct receiver of the
     * receiver determination. All wildcard candidate headers for all receivers are gathered first
     * and read from the directory in a single call, then each receiver is matched against that
     * result. A receiver with no match is left out of the list rather than raising an error.
     */
    private List<MatchedInterfaceDetermination> findInterfaceDeterminations(
        ConnectionProperties connectionProperties,
        ReceiverDetermination receiverDetermination
    ) throws DirectoryOperationException {
        MessageHeaderID receiverDeterminationHeaderId = receiverDetermination.getReceiverDeterminationID();

        // The LinkedHashSet drops receivers named by several rules while keeping first-seen order.
        // Rules naming P1/C1, P2/C2 and P1/C1 again give [P1/C1, P2/C2], so the result holds at
        // most one entry per receiver, in rule order.
        Set<CommunicationComponentID> receivers = new LinkedHashSet<>();
        for (ReceiverDeterminationRule receiverDeterminationRule : receiverDetermination.getRule()) {
            for (CommunicationPartnerExtractor receiver : receiverDeterminationRule.getReceiver()) {
                receivers.add(CommunicationComponentID.builder()
                        .partyID(receiver.getCommunicationParty().getValue())
                        .componentID(receiver.getCommunicationComponent().getValue())
                        .build());
            }
        }

        // Candidate headers from different receivers may coincide, so a set keeps each one once in
        // the batched directory read.
        Set<MessageHeaderID> searchHeaders = new LinkedHashSet<>();
        for (CommunicationComponentID receiver : receivers) {
            searchHeaders.addAll(InterfaceDeterminationMatcher.wildcardCandidates(receiverDeterminationHeaderId, receiver.getPartyID(), receiver.getComponentID()));
        }

        List<InterfaceDetermination> interfaceDeterminations = interfaceDeterminationClient.read(connectionProperties, new ArrayList<>(searchHeaders));
        // Keyed by interface determination ID so findMostSpecific can look up each candidate
        // header directly instead of asking the directory again.
        Map<MessageHeaderID, InterfaceDetermination> idToInterfaceDetermination = Utils.buildMapFromList(
            interfaceDeterminations,
            InterfaceDetermination::getInterfaceDeterminationID,
            Function.identity()
        );

        // The sender is the same for every match, taken from the receiver determination header's
        // sender party and component.
        CommunicationComponentID sender = CommunicationComponentID.builder()
                .partyID(receiverDeterminationHeaderId.getSenderPartyID())
                .componentID(receiverDeterminationHeaderId.getSenderComponentID())
                .build();

        List<MatchedInterfaceDetermination> matchedInterfaceDeterminations = new ArrayList<>();
        for (CommunicationComponentID receiver : receivers) {
            InterfaceDeterminationMatcher.findMostSpecific(
                    receiverDeterminationHeaderId, receiver.getPartyID(), receiver.getComponentID(), idToInterfaceDetermination)
                    .ifPresent(match -> matchedInterfaceDeterminations.add(new MatchedInterfaceDetermination(sender, receiver, match)));
        }

        return matchedInterfaceDeterminations;
    }

    /**
     * Builds every receiver agreement header a matched interface determination could use: the
     * wildcard candidates for each receiver interface of each rule. It then fetches the
     * non-deleted receiver agreements on the agent whose hash equals the hash of any candidate.
     * Headers are deduplicated before hashing, so each hash appears once in the criteria.
     */
    private List<IntegrationObject> findReceiverAgreements(IntegrationObject integrationObject, List<MatchedInterfaceDetermination> matchedInterfaceDeterminations, String organizationId, boolean batchMode) {
        Set<MessageHeaderID> receiverAgreementSearchIds = new LinkedHashSet<>();
        for (MatchedInterfaceDetermination interfaceDetermination : matchedInterfaceDeterminations) {
            for (InterfaceDeterminationRule interfaceDeterminationRule : interfaceDetermination.getInterfaceDetermination().getRule()) {
                for (DesignObjectID designObjectID : interfaceDeterminationRule.getInterface()) {
                    receiverAgreementSearchIds.addAll(ReceiverAgreementMatcher.wildcardCandidates(interfaceDetermination, designObjectID));
                }
            }
        }

        List<String> receiverAgreementHashes = Utils.getValuesList(
            new ArrayList<>(receiverAgreementSearchIds), MessageHeaderID::hash
        );

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.RECEIVER_AGREEMENT);
        integrationObjectSearchCriteria.setAgentId(integrationObject.getAgentId());
        integrationObjectSearchCriteria.setIntegrationObjectHashes(receiverAgreementHashes);
        integrationObjectSearchCriteria.setDeleted(false);
        // The agreements' object data is needed later, where buildReceiverAgreementIdToChannel
        // reads each one's tracked object id from it.
        integrationObjectSearchCriteria.setInitObjectData(true);

        return integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
    }

    /**
     * Only the sender channel ID from the sender agreement's deserialized additional data is
     * carried over into inbound processing.
     */
    private InboundProcessing buildInboundProcessing(ProIntegrationObjectData senderAgreementProIntegrationObjectData) {
        InboundProcessing inboundProcessing = new InboundProcessing();
        inboundProcessing.setCommunicationChannel(senderAgreementProIntegrationObjectData.getDeserializedAdditionalData().getSenderChannel().getChannelID());
        return inboundProcessing;
    }

    /**
     * The receiver rule list gets the same rule objects as the receiver determination; nothing is
     * converted or filtered.
     */
    private Receivers750 buildReceivers(DualStackData dualStackData) {
        ReceiverDetermination receiverDetermination = dualStackData.getReceiverDetermination();
        Receivers750 receivers750 = new Receivers750();
        receivers750.getReceiverRule().addAll(receiverDetermination.getRule());
        return receivers750;
    }

    /**
     * Produces one ReceiverInterfaces per matched interface determination, in match order. Each
     * interface determination rule yields one receiver interface rule carrying its operation,
     * condition, mapping, mapping parameters and interfaces. The receiver is set inside the rule
     * loop, so a determination without rules still yields an entry, but one with no receiver set.
     */
    private List<ReceiverInterfaces> buildReceiverInterfacesList(DualStackData dualStackData) {
        List<ReceiverInterfaces> receiverInterfacesList = new ArrayList<>();
        for (MatchedInterfaceDetermination interfaceDetermination : dualStackData.getMatchedInterfaceDeterminations()) {
            ReceiverInterfaces receiverInterfaces = new ReceiverInterfaces();
            for (InterfaceDeterminationRule interfaceDeterminationRule : interfaceDetermination.getInterfaceDetermination().getRule()) {
                IntegratedConfigurationReceiverInterfaceRule integratedConfigurationReceiverInterfaceRule = new IntegratedConfigurationReceiverInterfaceRule();
                integratedConfigurationReceiverInterfaceRule.setOperation(interfaceDeterminationRule.getOperation());
                integratedConfigurationReceiverInterfaceRule.setCondition(interfaceDeterminationRule.getCondition());
                integratedConfigurationReceiverInterfaceRule.setMapping(interfaceDeterminationRule.getMapping());
                integratedConfigurationReceiverInterfaceRule.setMappingParameters(interfaceDeterminationRule.getMappingParameters());
                integratedConfigurationReceiverInterfaceRule.getInterface().addAll(interfaceDeterminationRule.getInterface());
                receiverInterfaces.getReceiverInterfaceRule().add(integratedConfigurationReceiverInterfaceRule);
                receiverInterfaces.setReceiver(interfaceDetermination.getReceiver());
            }
            receiverInterfacesList.add(receiverInterfaces);
        }
        return receiverInterfacesList;
    }

    /**
     * Emits one outbound processing entry per distinct receiver interface of each matched
     * interface determination, but only when a receiver agreement channel is found for it.
     * Interfaces with no channel are skipped without error. With one rule listing I1 and another
     * listing I1 and I2, the set holds [I1, I2], so at most two entries result.
     */
    private List<OutboundProcessing> buildOutboundProcessingList(DualStackData dualStackData, String organizationId, boolean batchMode) {
        Map<MessageHeaderID, CommunicationChannelID> receiverAgreementIdToChannel = buildReceiverAgreementIdToChannel(dualStackData.getReceiverAgreements(), organizationId, batchMode);

        List<OutboundProcessing> outboundProcessingList = new ArrayList<>();
        for (MatchedInterfaceDetermination interfaceDetermination : dualStackData.getMatchedInterfaceDeterminations()) {
            Set<DesignObjectID> receiverInterfaces = new LinkedHashSet<>();
            for (InterfaceDeterminationRule interfaceDeterminationRule : interfaceDetermination.getInterfaceDetermination().getRule()) {
                receiverInterfaces.addAll(interfaceDeterminationRule.getInterface());
            }
            for (DesignObjectID receiverInterface : receiverInterfaces) {
                CommunicationChannelID channel = findReceiverAgreementChannel(receiverAgreementIdToChannel, interfaceDetermination, receiverInterface);
                if (channel == null) {
                    continue;
                }
                OutboundProcessing outboundProcessing = new OutboundProcessing();
                outboundProcessing.setReceiver(interfaceDetermination.getReceiver());
                // A new DesignObjectID copying only name, namespace and software component version
                // is built rather than reusing the rule's interface object.
                outboundProcessing.setReceiverInterface(
                    DesignObjectID.builder()
                        .name(receiverInterface.getName())
                        .namespace(receiverInterface.getNamespace())
                        .softwareComponentVersionID(receiverInterface.getSoftwareComponentVersionID())
                        .build()
                );
                outboundProcessing.setCommunicationChannel(channel);
                outboundProcessingList.add(outboundProcessing);
            }
        }

        return outboundProcessingList;
    }

    /**
     * Tries the ReceiverAgreementMatcher candidates in the order returned and takes the first one
     * with a known channel. That order decides which agreement wins when several fit. Returns null
     * when no candidate is in the map.
     */
    private CommunicationChannelID findReceiverAgreementChannel(
            Map<MessageHeaderID, CommunicationChannelID> receiverAgreementIdToChannel,
            MatchedInterfaceDetermination interfaceDetermination,
            DesignObjectID receiverInterface
    ) {
        for (MessageHeaderID candidate : ReceiverAgreementMatcher.wildcardCandidates(interfaceDetermination, receiverInterface)) {
            CommunicationChannelID channel = receiverAgreementIdToChannel.get(candidate);
            if (channel != null) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Maps each receiver agreement ID to its communication channel by reading the agreements'
     * tracked objects and deserializing their stored payloads. The ID and channel come from the
     * payload, not from the search result. putIfAbsent keeps the first channel seen when two
     * payloads carry the same ID.
     */
    private Map<MessageHeaderID, CommunicationChannelID> buildReceiverAgreementIdToChannel(List<IntegrationObject> receiverAgreements, String organizationId, boolean batchMode) {
        List<String> receiverAgreementTrackedObjectIds = new ArrayList<>();

        for (IntegrationObject receiverAgreement : receiverAgreements) {
            ProIntegrationObjectData receiverAgreementProIntegrationObjectData = receiverAgreement.getConcreteObjectData(ProIntegrationObjectData.class);
            // Tracked object ids come from each agreement's deserialized additional data. The
            // search below then keeps only receiver agreement tracked objects in their alive
            // actual version.
            receiverAgreementTrackedObjectIds.add(receiverAgreementProIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId());
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.RECEIVER_AGREEMENT));
        trackedObjectSearchCriteria.setTrackedObjectIds(receiverAgreementTrackedObjectIds);
        trackedObjectSearchCriteria.useAliveActualVersion();

        List<TrackedObject> receiverAgreementTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        Map<MessageHeaderID, CommunicationChannelID> receiverAgreementIdToChannel = new HashMap<>();

        for (TrackedObject receiverAgreementTrackedObject : receiverAgreementTrackedObjects) {
            // Each payload is loaded from the blob store one entry at a time and decompressed
            // before being deserialized into a ReceiverAgreement.
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(receiverAgreementTrackedObject.getPayloadId(), batchMode);
            ReceiverAgreement deserializeReceiverAgreement = IntegrationDirectoryUtils.deserializeReceiverAgreement(blobStoreEntry.getDecompressedPayload());
            receiverAgreementIdToChannel.putIfAbsent(deserializeReceiverAgreement.getReceiverAgreementID(), deserializeReceiverAgreement.getCommunicationChannel());
        }

        return receiverAgreementIdToChannel;
    }

}
