package com.garravan.irt.dao.migration.v2401;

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

import org.apache.commons.lang3.StringUtils;
import tools.jackson.databind.node.ObjectNode;

/**
 * Cloud Foundry agents that do not log on through a custom identity provider use the login URL of
 * the tenant for single sign-on: their empty SSO URL is set to the login URL.
 */
@Slf4j
@Service
public class UpdateSsoUrlForCloudFoundryAgentsWithoutCustomIdp extends DataMigration {

    private static final String PROPERTY_NAME = "updateSsoUrlForCloudFoundryAgentsWithoutCustomIdp";

    private final AgentDao agentDao;

    public UpdateSsoUrlForCloudFoundryAgentsWithoutCustomIdp(PlatformTransactionManager platformTransactionManager,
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
            boolean cloudFoundry = "CLOUD_FOUNDRY".equals(additionalData.path("cloudPlatformType").asString(null));
            String loginUrl = additionalData.path("loginUrl").asString(null);
            if (cloudFoundry && !additionalData.path("useCustomIdp").asBoolean(false)
                && StringUtils.isBlank(additionalData.path("ssoUrl").asString(null)) && StringUtils.isNotBlank(loginUrl)) {
                newAdditionalData = AdditionalDataJson.put(agent.getAdditionalData(), "ssoUrl", loginUrl);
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
