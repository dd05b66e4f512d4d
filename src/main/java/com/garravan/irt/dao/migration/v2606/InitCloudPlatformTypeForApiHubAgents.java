/*
 * Sets the cloud platform type of every API Hub agent of an organization to CLOUD_FOUNDRY, as a
 * DataMigration run per organization. processForOrganization finds the agents by organization and
 * platform, changes the additional data of each one and saves it through the DAO.
 */
package com.garravan.irt.dao.migration.v2606;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class InitCloudPlatformTypeForApiHubAgents extends DataMigration {

    /**
     * Key returned by getPropertyName to the DataMigration base class.
     */
    private static final String PROPERTY_NAME = "cloudPlatformTypeIsInitializedForApiHubAgents";

    private final AgentDao agentDao;

    public InitCloudPlatformTypeForApiHubAgents(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        AgentDao agentDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.agentDao = agentDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // Only API_HUB agents are returned, so agents of other platforms are not touched.
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.API_HUB));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);

        for (Agent agent : agents) {
            // The type is assigned without checking the current value, so another existing type is
            // overwritten and a rerun writes the same value again.
            agent.getDeserializedAdditionalData().setCloudPlatformType(Agent.CloudPlatformType.CLOUD_FOUNDRY);
            // This runs between the change and the update, so the saved agent carries the changed
            // additional data.
            agent.serializeAdditionalData();
            agentDao.update(agent, batchMode);
        }

        // The count covers every matched agent, since each one is updated; it is zero when the
        // organization has none.
        log.info("cloudPlatformType was set to CLOUD_FOUNDRY for {} API Hub agents", agents.size());
    }
}
