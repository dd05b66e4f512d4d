package com.garravan.irt.changetracking.synchronization.process.steps;

import com.garravan.irt.changetracking.synchronization.execution.integrationobject.CloudTpmIntegrationObjectsSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.integrationobject.CpiIntegrationObjectsSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.integrationobject.ProIntegrationObjectsSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.integrationobject.SyncObjectsContainer;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.integration.directory.util.DirectoryObjectsUtil;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.hazelcast.core.HazelcastInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The integration objects stage of a synchronization run: the integration objects (iFlows and B2B
 * scenarios of Cloud Integration agents, integrated configurations, agreements and receiver determinations
 * of PI/PO agents) derived from the synchronized tracked objects.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationObjectsSynchronizationService {

    private final CloudTpmIntegrationObjectsSynchronizationService cloudTpmIntegrationObjectsSynchronizationService;
    private final CpiIntegrationObjectsSynchronizationService cpiIntegrationObjectsSynchronizationService;
    private final ProIntegrationObjectsSynchronizationService proIntegrationObjectsSynchronizationService;
    private final TrackedObjectsSynchronizationProcessManager processManager;
    private final HazelcastInstance hazelcastInstance;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;

    public void synchronizeIntegrationObjects(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        if (agent.getPlatform() == Platform.PRO && !agent.isVirtual()) {
            proIntegrationObjectsSynchronizationService.syncWithAgent(agent);
            return;
        }
        if (agent.getPlatform() != Platform.CPI || agent.isVirtual()) {
            return;
        }
        SyncObjectsContainer iflowsContainer = cpiIntegrationObjectsSynchronizationService.syncWithAgent(agent);
        CttSynchronizationResult synchronizationResult = getSynchronizationResult(synchronizationId);
        if (synchronizationResult != null) {
            cloudTpmIntegrationObjectsSynchronizationService.syncWithAgent(agent, synchronizationResult, iflowsContainer);
        }
    }

    /**
     * Nothing in the sources says which part of the agent model takes the decentral adapter engines of a PI/PO
     * agent (AgentSearchService finds them by system id when asked): the agent stays as it is (README).
     */
    public void enrichAgentModelWithDecentralAdapterEnginesIfNeeds(@Header("agent") Agent agent) {
        log.trace("#enrichAgentModelWithDecentralAdapterEnginesIfNeeds: agent={}", agent.getSystemId());
    }

    /**
     * Nothing in the sources names the additional parameters of the integration objects: the step changes
     * nothing (README).
     */
    public void fillIntegrationObjectsAdditionalParameters(@Header("agent") Agent agent) {
        log.trace("#fillIntegrationObjectsAdditionalParameters: agent={}", agent.getSystemId());
    }

    /**
     * A forced synchronization of integration objects is done once.
     */
    public void disableSynchronizeIntegrationObjectsForciblyFlag(@Header("synchronizationId") String synchronizationId) {
        processManager.processSynchronizationResult(
            synchronizationId,
            result -> result.setSynchronizeIntegrationObjectsForcibly(false),
            5, TimeUnit.MINUTES,
            "Couldn't acquire a lock for synchronization result " + synchronizationId,
            "Interrupted while updating synchronization result " + synchronizationId
        );
    }

    /**
     * Links the wildcard ICOs of a PRO agent with the agreements of their wildcard side, matched by key (the title of a
     * PRO integration object is its stringified header; "*" or an empty part matches any value): a wildcard sender ICO
     * with the sender agreements of its header, a wildcard receiver ICO with the receiver agreements of its sender and
     * receiver parties and components. The ICO keeps the agreement ids, a sender agreement its ICO, a receiver
     * agreement its ICOs.
     */
    public void agreementsLinking(@Header("agent") Agent agent) {
        IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        criteria.setAgentId(agent.getId());
        criteria.setDeleted(false);
        criteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(criteria, false);
        Map<String, Set<String>> agreementIdToIcoIds = new HashMap<>();
        for (IntegrationObject ico : integrationObjects) {
            ProIntegrationObjectData icoData = ico.getConcreteObjectData(ProIntegrationObjectData.class);
            if (ico.getObjectType() != IntegrationObjectType.ICO || !Boolean.TRUE.equals(icoData.getDeserializedAdditionalData().getWildcard())) {
                continue;
            }
            boolean senderSide = icoData.getDeserializedAdditionalData().getWildcardSide() == ChannelDirection.SENDER;
            Set<String> agreementIds = new TreeSet<>();
            for (IntegrationObject agreement : integrationObjects) {
                if (agreement.getObjectType() == (senderSide ? IntegrationObjectType.SENDER_AGREEMENT : IntegrationObjectType.RECEIVER_AGREEMENT)
                    && keysMatch(ico.getTitle(), agreement.getTitle(), senderSide ? new int[]{0, 1, 2, 3, 4, 5} : new int[]{0, 1, 4, 5})) {
                    agreementIds.add(agreement.getId());
                    agreementIdToIcoIds.computeIfAbsent(agreement.getId(), id -> new TreeSet<>()).add(ico.getId());
                }
            }
            icoData.getDeserializedAdditionalData().setRelatedAgreementIds(agreementIds);
            save(icoData);
        }
        for (IntegrationObject agreement : integrationObjects) {
            ProIntegrationObjectData agreementData = agreement.getConcreteObjectData(ProIntegrationObjectData.class);
            Set<String> icoIds = agreementIdToIcoIds.getOrDefault(agreement.getId(), new TreeSet<>());
            if (agreement.getObjectType() == IntegrationObjectType.SENDER_AGREEMENT) {
                agreementData.getDeserializedAdditionalData().setRelatedWildcardIco(icoIds.stream().findFirst().orElse(null));
                save(agreementData);
            } else if (agreement.getObjectType() == IntegrationObjectType.RECEIVER_AGREEMENT) {
                agreementData.getDeserializedAdditionalData().setRelatedWildcardIcos(icoIds);
                save(agreementData);
            }
        }
    }

    private void save(ProIntegrationObjectData proIntegrationObjectData) {
        proIntegrationObjectData.serializeAdditionalData();
        proIntegrationObjectDataDao.update(proIntegrationObjectData, false);
    }

    /**
     * Whether the header parts at the given positions of two stringified headers agree.
     */
    private static boolean keysMatch(String icoKey, String agreementKey, int[] parts) {
        String[] icoParts = StringUtils.splitPreserveAllTokens(StringUtils.defaultString(icoKey), "|");
        String[] agreementParts = StringUtils.splitPreserveAllTokens(StringUtils.defaultString(agreementKey), "|");
        if (icoParts.length != 6 || agreementParts.length != 6) {
            return false;
        }
        for (int part : parts) {
            String icoPart = DirectoryObjectsUtil.normalize(icoParts[part]);
            String agreementPart = DirectoryObjectsUtil.normalize(agreementParts[part]);
            if (icoPart != null && agreementPart != null && !icoPart.equals(agreementPart)) {
                return false;
            }
        }
        return true;
    }

    private CttSynchronizationResult getSynchronizationResult(String synchronizationId) {
        return hazelcastInstance
            .<String, CttSynchronizationResult>getMap(TrackedObjectsSynchronizationProcessManager.CTT_AGENT_SYNCHRONIZATION_RESULTS_MAP)
            .get(synchronizationId);
    }
}
