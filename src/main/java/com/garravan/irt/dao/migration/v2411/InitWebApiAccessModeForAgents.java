package com.garravan.irt.dao.migration.v2411;

import com.garravan.integration.common.entity.WebApiAccessMode;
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
 * Sets the web API access mode of the cloud agents that have none: CUSTOM_IDP for agents that log on
 * through a custom identity provider, S_USER for the others.
 */
@Slf4j
@Service
public class InitWebApiAccessModeForAgents extends DataMigration {

    private static final String PROPERTY_NAME = "initWebApiAccessModeForAgents";

    private final AgentDao agentDao;

    public InitWebApiAccessModeForAgents(PlatformTransactionManager platformTransactionManager,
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
            if (additionalData.hasNonNull("cloudPlatformType")) {
                WebApiAccessMode webApiAccessMode = additionalData.path("useCustomIdp").asBoolean(false)
                    ? WebApiAccessMode.CUSTOM_IDP
                    : WebApiAccessMode.S_USER;
                newAdditionalData = AdditionalDataJson.putIfAbsent(agent.getAdditionalData(), "webApiAccessMode", webApiAccessMode.name());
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
