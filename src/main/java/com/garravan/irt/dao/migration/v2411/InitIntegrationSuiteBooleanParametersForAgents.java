package com.garravan.irt.dao.migration.v2411;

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

import org.apache.commons.lang3.StringUtils;

/**
 * Initializes the Integration Suite flag of the Cloud Integration agents that have none: an agent
 * whose host is an Integration Suite host is marked as one, the others explicitly as not.
 */
@Slf4j
@Service
public class InitIntegrationSuiteBooleanParametersForAgents extends DataMigration {

    private static final String PROPERTY_NAME = "initIntegrationSuiteBooleanParametersForAgents";

    private final AgentDao agentDao;

    public InitIntegrationSuiteBooleanParametersForAgents(PlatformTransactionManager platformTransactionManager,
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
                boolean integrationSuite = StringUtils.containsIgnoreCase(agent.getHost(), "integrationsuite");
                newAdditionalData = AdditionalDataJson.putIfAbsent(agent.getAdditionalData(), "integrationSuite", integrationSuite);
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
