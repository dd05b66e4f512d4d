package com.garravan.irt.dao.migration.v2510;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.AdditionalDataJson;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Initializes the B2B flags of the Cloud Integration agents that have none yet: B2B, B2B functions
 * and B2B simulation start switched off until they are enabled on the agent.
 */
@Slf4j
@Service
public class InitB2bFlagsForCpiAgents extends DataMigration {

    private static final String PROPERTY_NAME = "initB2bFlagsForCpiAgents";

    private final AgentDao agentDao;

    public InitB2bFlagsForCpiAgents(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            AgentDao agentDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.agentDao = agentDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int updated = 0;
        for (Agent agent : agentDao.searchByCriteria(new AgentSearchCriteria(organizationId), batchMode)) {
            String newAdditionalData = null;
            if (Platform.CPI.equals(agent.getPlatform())) {
                String additionalData = agent.getAdditionalData();
                for (String flag : new String[] {"enableB2b", "enableB2bFunctions", "enableB2bSimulation"}) {
                    String changed = AdditionalDataJson.putIfAbsent(additionalData, flag, false);
                    if (changed != null) {
                        additionalData = changed;
                        newAdditionalData = changed;
                    }
                }
            }
            if (newAdditionalData != null) {
                agent.setAdditionalData(newAdditionalData);
                agentDao.update(agent, batchMode);
                updated++;
            }
        }
        log.info("{}: {} agents updated", PROPERTY_NAME, updated);
    }
}
