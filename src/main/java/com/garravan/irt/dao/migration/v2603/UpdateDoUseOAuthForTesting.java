package com.garravan.irt.dao.migration.v2603;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.AdditionalDataJson;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.databind.node.ObjectNode;

/**
 * Agents that authenticate with OAuth use it for testing too: the new flag doUseOAuthForTesting is
 * switched on for them where it is not set yet.
 */
@Slf4j
@Service
public class UpdateDoUseOAuthForTesting extends DataMigration {

    private static final String PROPERTY_NAME = "updateDoUseOAuthForTesting";

    private final AgentDao agentDao;

    public UpdateDoUseOAuthForTesting(PlatformTransactionManager platformTransactionManager,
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
            ObjectNode additionalData = AdditionalDataJson.read(agent.getAdditionalData());
            String newAdditionalData = null;
            if (AuthenticationType.OAUTH.name().equals(additionalData.path("authenticationType").asString(null))) {
                newAdditionalData = AdditionalDataJson.putIfAbsent(agent.getAdditionalData(), "doUseOAuthForTesting", true);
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
