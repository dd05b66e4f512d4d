/*
 * Builds a bare MyBatis Configuration with no data source and registers every interface under
 * com.garravan.irt.dao, subpackages included. Registering an interface also parses its mapper XML,
 * so a bad statement or result map fails here without a database. The test then checks that four
 * @Mapper interfaces are registered and that the named statements exist.
 */
package com.garravan.irt.dao;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.session.Configuration;
import org.junit.jupiter.api.Test;

/**
 * Every mapper interface under com.garravan.irt.dao loads with its XML statements (the result maps
 * resolve to the model types, the statements parse), and the statements the start runs are there.
 */
class MapperXmlParseTest {

    @Test
    void allMappersLoadWithTheStatementsTheStartRuns() {
        Configuration configuration = new Configuration();
        configuration.setMapUnderscoreToCamelCase(true);
        // Object as the super type accepts every interface in the package tree. The migration
        // subpackage statement checked below is found this way.
        configuration.addMappers("com.garravan.irt.dao", Object.class);
        List<String> mapperNames = new ArrayList<>();
        // Only interfaces annotated with @Mapper are collected by name. Others in the package are
        // registered but not checked.
        configuration.getMapperRegistry().getMappers().stream()
            .filter(type -> type.isAnnotationPresent(Mapper.class))
            .forEach(type -> mapperNames.add(type.getSimpleName()));
        assertThat(mapperNames).contains("AgentMapper", "LandscapeMapper", "TrackedObjectsMapper", "PropertyMapper");
        // A statement id is the interface's fully qualified name plus the method name. contains
        // lets the configuration hold more statements than those listed.
        assertThat(configuration.getMappedStatementNames()).contains(
            "com.garravan.irt.dao.OrganizationMapper.getActiveOrganizationIds",
            "com.garravan.irt.dao.PropertyMapper.getByOrganizationIdAndName",
            "com.garravan.irt.dao.AgentMapper.searchByCriteria",
            "com.garravan.irt.dao.LandscapeMapper.update",
            "com.garravan.irt.dao.TrackedObjectsMapper.searchByCriteria",
            "com.garravan.irt.dao.B2BScenarioPresetMapper.getByOrganizationId",
            "com.garravan.irt.dao.TaggingRuleMapper.searchByCriteria",
            "com.garravan.irt.dao.TaggingRuleMapper.deleteAgentLinks",
            "com.garravan.irt.dao.TaggingRuleMapper.insertAgentLink",
            "com.garravan.irt.dao.ObjectVersionChangedByGarravanMapper.selectByObject",
            "com.garravan.irt.dao.ObjectVersionChangedByGarravanMapper.deleteByIds",
            "com.garravan.irt.dao.TransportMapper.getTransportItemsRequiringSynchronizationByAgentId",
            "com.garravan.irt.dao.TagMapper.selectTagToTrackedObjectGroupLinksForTaggingRulesAndInitTagNameAndTrackedObjectShortInfo",
            "com.garravan.irt.dao.migration.Migration_2108_Mapper.getCountOfRegressionTestRunResultsWithWrongRunStatuses");
    }
}
