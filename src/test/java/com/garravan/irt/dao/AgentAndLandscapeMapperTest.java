/*
 * Checks the agent, landscape and property mappers against the schema built by MapperTestSupport,
 * each test in one session that commits every statement. Every test instance draws two random
 * organization ids, so rows left in the shared schema by other tests or runs never match these
 * criteria. The second id shows that lookups and searches are scoped by organization. Agents come
 * from the agent helper, and landscape items are written with plain SQL through
 * MapperTestSupport.execute.
 */
package com.garravan.irt.dao;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;
import java.util.UUID;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;

/**
 * Agents, landscapes and organization properties as stored and found by their criteria.
 */
class AgentAndLandscapeMapperTest {

    /**
     * JUnit creates one instance per test method by default, so each test searches by an
     * organization that only its own inserts use.
     */
    private final String organizationId = UUID.randomUUID().toString();
    /**
     * Rows stored under this organization must never appear in searches for the first one, and the
     * first organization's system id and property must not be found under it.
     */
    private final String otherOrganizationId = UUID.randomUUID().toString();

    @Test
    void agentsAreFoundByTheirOrganizationAndPlatformOnly() throws Exception {
        try (SqlSession session = MapperTestSupport.openSession()) {
            AgentMapper agentMapper = session.getMapper(AgentMapper.class);
            // The id compared below is read from the object after insert, so the insert must leave
            // the id on the object.
            Agent cpiAgent = agent(organizationId, "CPI_DEV", Platform.CPI);
            agentMapper.insert(cpiAgent);
            // This agent has the same platform but another organization, so the organization-only
            // search just below shows organization filtering and not platform filtering.
            agentMapper.insert(agent(otherOrganizationId, "CPI_OTHER", Platform.CPI));

            assertThat(agentMapper.searchByCriteria(new AgentSearchCriteria(organizationId)))
                .extracting(Agent::getId).containsExactly(cpiAgent.getId());

            // One criteria object is reused, and setPlatforms replaces the list. No agent of this
            // organization has PRO, so the second search is expected to be empty.
            AgentSearchCriteria byPlatform = new AgentSearchCriteria(organizationId);
            byPlatform.setPlatforms(List.of(Platform.CPI));
            assertThat(agentMapper.searchByCriteria(byPlatform)).hasSize(1);
            byPlatform.setPlatforms(List.of(Platform.PRO));
            assertThat(agentMapper.searchByCriteria(byPlatform)).isEmpty();

            // A system id is looked up within one organization. The same "CPI_DEV" under the other
            // organization gives null rather than another organization's agent.
            assertThat(agentMapper.getBySystemIdAndOrganizationId("CPI_DEV", organizationId).getId()).isEqualTo(cpiAgent.getId());
            assertThat(agentMapper.getBySystemIdAndOrganizationId("CPI_DEV", otherOrganizationId)).isNull();

            // The helper set the host to "cpi_dev.example". The update is checked by reading the
            // row back by id and organization.
            cpiAgent.setHost("changed.example");
            agentMapper.update(cpiAgent);
            assertThat(agentMapper.getByIdAndOrganizationId(cpiAgent.getId(), organizationId).getHost()).isEqualTo("changed.example");
        }
    }

    @Test
    void landscapesAreFoundByTheAgentsOfTheirItems() throws Exception {
        try (SqlSession session = MapperTestSupport.openSession()) {
            AgentMapper agentMapper = session.getMapper(AgentMapper.class);
            LandscapeMapper landscapeMapper = session.getMapper(LandscapeMapper.class);
            Agent source = agent(organizationId, "SRC", Platform.CPI);
            Agent target = agent(organizationId, "TGT", Platform.CPI);
            agentMapper.insert(source);
            agentMapper.insert(target);
            Landscape landscape = new Landscape();
            landscape.setOrganizationId(organizationId);
            landscape.setName("DEV to PROD");
            landscape.setPlatform(Platform.CPI);
            landscapeMapper.insert(landscape);
            // The source is stored at order_num 0 and the target at 1. The searches below expect
            // only the agent at order 0 to match as source agent.
            MapperTestSupport.execute(session, "INSERT INTO landscape_item (id, landscape_id, agent_id, order_num, virtual) VALUES ('"
                + UUID.randomUUID() + "', '" + landscape.getId() + "', '" + source.getId() + "', 0, FALSE), ('"
                + UUID.randomUUID() + "', '" + landscape.getId() + "', '" + target.getId() + "', 1, FALSE)");

            LandscapeSearchCriteria bySource = new LandscapeSearchCriteria(organizationId);
            bySource.setSourceAgentId(source.getId());
            List<Landscape> found = landscapeMapper.searchByCriteria(bySource);
            assertThat(found).extracting(Landscape::getId).containsExactly(landscape.getId());
            // The found landscape carries both of its items, not only the item that matched the
            // source agent.
            assertThat(found.getFirst().getLandscapeItems()).hasSize(2);

            LandscapeSearchCriteria byTargetAsSource = new LandscapeSearchCriteria(organizationId);
            byTargetAsSource.setSourceAgentId(target.getId());
            assertThat(landscapeMapper.searchByCriteria(byTargetAsSource)).isEmpty();
            // Criteria holding only the other organization match nothing, because that
            // organization has no landscapes.
            assertThat(landscapeMapper.searchByCriteria(new LandscapeSearchCriteria(otherOrganizationId))).isEmpty();
        }
    }

    @Test
    void propertiesAreReadBackAndUpdated() throws Exception {
        try (SqlSession session = MapperTestSupport.openSession()) {
            PropertyMapper propertyMapper = session.getMapper(PropertyMapper.class);
            // Values are stored as strings, so "false" and "true" are compared as text.
            propertyMapper.insert(new Property(organizationId, "someMigrationDone", "false"));
            Property property = propertyMapper.getByOrganizationIdAndName(organizationId, "someMigrationDone");
            assertThat(property.getValue()).isEqualTo("false");
            property.setValue("true");
            propertyMapper.update(property);
            assertThat(propertyMapper.getByOrganizationIdAndName(organizationId, "someMigrationDone").getValue()).isEqualTo("true");
            // The same property name under another organization gives null.
            assertThat(propertyMapper.getByOrganizationIdAndName(otherOrganizationId, "someMigrationDone")).isNull();
        }
    }

    /**
     * Builds an unsaved agent whose host comes from the system id, for example "CPI_DEV" gives
     * "cpi_dev.example". Its additional data is an empty JSON object.
     */
    private static Agent agent(String organizationId, String systemId, Platform platform) {
        Agent agent = new Agent();
        agent.setOrganizationId(organizationId);
        agent.setSystemId(systemId);
        agent.setPlatform(platform);
        agent.setHost(systemId.toLowerCase() + ".example");
        agent.setAdditionalData("{}");
        return agent;
    }
}
