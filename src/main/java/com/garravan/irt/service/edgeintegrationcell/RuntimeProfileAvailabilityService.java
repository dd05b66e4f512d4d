package com.garravan.irt.service.edgeintegrationcell;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.RuntimeProfileAvailabilityFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Runtime profiles a Cloud Integration agent can deploy to: the cloud runtime "iflmap" and the runtime location
 * of each Edge Integration Cell configured for the agent.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RuntimeProfileAvailabilityService implements RuntimeProfileAvailabilityFacade {

    /**
     * The profile of the Cloud Integration runtime of the tenant itself.
     */
    public static final String CLOUD_RUNTIME_PROFILE = "iflmap";

    private final AgentDao agentDao;

    @Override
    public Set<String> getAvailableRuntimeProfileIds(String agentId, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Can't find agent by id %s", agentId));
        }
        // the cloud runtime comes first, then the edge runtimes in the order the agent keeps them
        Set<String> runtimeProfileIds = new LinkedHashSet<>();
        runtimeProfileIds.add(CLOUD_RUNTIME_PROFILE);
        for (Agent.EdgeIntegrationCellSettings settings : agent.getDeserializedAdditionalData().getEdgeIntegrationCellSettings()) {
            if (StringUtils.isNotBlank(settings.getRuntimeLocationId())) {
                runtimeProfileIds.add(settings.getRuntimeLocationId());
            }
        }
        log.debug("#getAvailableRuntimeProfileIds: agentId = {}, runtimeProfileIds = {}", agentId, runtimeProfileIds);
        return runtimeProfileIds;
    }
}
