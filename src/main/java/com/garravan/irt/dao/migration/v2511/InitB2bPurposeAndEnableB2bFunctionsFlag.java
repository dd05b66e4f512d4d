package com.garravan.irt.dao.migration.v2511;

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
 * Agents with B2B enabled and no B2B purpose get one: PROD for production systems, DEV for the
 * others; their B2B functions flag, which did not exist before, is switched on.
 */
@Slf4j
@Service
public class InitB2bPurposeAndEnableB2bFunctionsFlag extends DataMigration {

    private static final String PROPERTY_NAME = "initB2bPurposeAndEnableB2bFunctionsFlag";

    private final AgentDao agentDao;

    public InitB2bPurposeAndEnableB2bFunctionsFlag(PlatformTransactionManager platformTransactionManager,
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
            if (additionalData.path("enableB2b").asBoolean(false) && !additionalData.hasNonNull("b2bPurpose")) {
                Agent.B2BPurpose b2bPurpose = additionalData.path("productionSystem").asBoolean(false)
                    ? Agent.B2BPurpose.PROD
                    : Agent.B2BPurpose.DEV;
                additionalData.put("b2bPurpose", b2bPurpose.name());
                if (!additionalData.has("enableB2bFunctions")) {
                    additionalData.put("enableB2bFunctions", true);
                }
                newAdditionalData = AdditionalDataJson.write(additionalData);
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
