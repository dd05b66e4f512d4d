package com.garravan.irt.dao.migration.v2310;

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

/**
 * Renames the agent setting "onlyManualModulesUpdate" to
 * "onlyManualModulesAndLoggingConfigurationUpdate" in the additional data of the agents, since the
 * setting now also covers the logging configuration.
 */
@Slf4j
@Service
public class RenameAgentPropertyOnlyManualModulesUpdate extends DataMigration {

    private static final String PROPERTY_NAME = "renameAgentPropertyOnlyManualModulesUpdate";

    private final AgentDao agentDao;

    public RenameAgentPropertyOnlyManualModulesUpdate(PlatformTransactionManager platformTransactionManager,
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
            String newAdditionalData = AdditionalDataJson.renameField(agent.getAdditionalData(),
                "onlyManualModulesUpdate", "onlyManualModulesAndLoggingConfigurationUpdate");
            if (newAdditionalData != null) {
                agent.setAdditionalData(newAdditionalData);
                agentDao.update(agent, batchMode);
                updated++;
            }
        }
        log.info("{}: {} agents updated", PROPERTY_NAME, updated);
    }
}
