/*
 * Turns off both B2B flags for CPI agents in one organization that are not marked as Integration
 * Suite agents, as a DataMigration step. It searches agents by organization and CPI platform, then
 * reads each agent's deserialized additional data. It rewrites the flags and serializes them back
 * before persisting, counts the agents changed and logs that count against the number checked.
 */
package com.garravan.irt.dao.migration.v2608;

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
public class DisableB2bFlagsForNonIntegrationSuiteAgents extends DataMigration {

    /**
     * Returned unchanged by getPropertyName as this migration's name for the base class.
     */
    private static final String PROPERTY_NAME = "b2bFlagsForNonIntegrationSuiteAgentsAreDisabled";

    private final AgentDao agentDao;

    public DisableB2bFlagsForNonIntegrationSuiteAgents(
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
        // Only CPI agents are loaded; agents of other platforms keep their flags.
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        int counter = 0;
        for (Agent agent : agents) {
            Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
            // True only when both flags are already off; with enableB2b=false and
            // enableB2bSimulation=true it is false, so that agent is still rewritten.
            boolean alreadyDisabled = !additionalData.isEnableB2b() && !additionalData.isEnableB2bSimulation();
            // Integration Suite agents are never touched, and agents with both flags off are
            // skipped, so no write happens when nothing would change.
            if (!additionalData.isIntegrationSuite() && !alreadyDisabled) {
                additionalData.setEnableB2b(false);
                additionalData.setEnableB2bSimulation(false);
                // The setters act on the deserialized additional data; this call comes before
                // update so the persisted agent carries the changed flags.
                agent.serializeAdditionalData();
                agentDao.update(agent, batchMode);
                // Counts only agents that were actually updated.
                counter++;
            }
        }
        // Logs the changed count against every CPI agent checked: with 10 loaded and 3 changed it
        // reports "3 of 10".
        log.info(
            "'enableB2b' and 'enableB2bSimulation' were disabled for {} of {} CPI agents which are not Integration Suite ones",
            counter,
            agents.size()
        );
    }
}
