/*
 * Starts a Spring context holding the data access layer on the test schema, and checks that the
 * migrations it creates run during refresh and record themselves as done for the one active
 * organization. MapperTestSupport builds the schema first. A JdbcTemplate on the same schema then
 * deactivates every organization and inserts one active organization with a random id. The context
 * is closed right after refresh, and the assertions read property rows with val 'true' for that
 * organization afterwards. DataAccessConfig supplies the beans that the scanned packages need:
 * data source, transaction manager, session factory and JSON mapper.
 */
package com.garravan.irt.dao;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.dao.config.MyBatisMapperConfig;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * The data access layer and the data migrations as the start creates them (mapper beans with their
 * batch twins, DAO wrappers, services, migrations), on a fresh schema with one active organization:
 * every migration runs and is recorded as done for the organization.
 */
class DataMigrationRunTest {

    @Test
    void migrationsRunOnAnEmptyDatabaseAndAreRecordedAsDone() throws Exception {
        // This call is made for its side effect, which creates the schema with the changelog once
        // per run. The returned factory is not used.
        MapperTestSupport.sqlSessionFactory();
        String organizationId = UUID.randomUUID().toString();
        DataSource dataSource = new DriverManagerDataSource(
            MapperTestSupport.URL + "?currentSchema=" + MapperTestSupport.SCHEMA, MapperTestSupport.USER, "");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // Deactivating every existing organization before the insert leaves the new one as the
        // only active organization when the context starts.
        jdbcTemplate.update("UPDATE organization SET active = FALSE");
        jdbcTemplate.update("INSERT INTO organization (id, name, active) VALUES (?, 'Migration test', TRUE)", organizationId);

        // Try-with-resources closes the context as soon as refresh returns. The migrations must
        // therefore have finished during refresh for the checks after this block to pass.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Added first, so these two values take precedence over any other property source when
            // placeholders are resolved.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Map.of("irt.deployment-type", "on-premise", "schema", MapperTestSupport.SCHEMA)));
            // Stands for the fix-ups service of the configuration part, which the migrations wait for.
            context.registerBean("irtCustomChangesService", Object.class, Object::new);
            context.register(DataAccessConfig.class);
            context.refresh();
        }

        // Only rows with val 'true' count as done. contains allows other migrations to be recorded
        // too.
        List<String> done = jdbcTemplate.queryForList(
            "SELECT name FROM property WHERE organization_id = ? AND val = 'true'", String.class, organizationId);
        assertThat(done).contains("replacementRulesInitialized", "addTrackedObjectNameMappingRules",
            "initLandscapeEmailNotificationConfig", "discoveryContentPostfixMappingRuleInitialized");
    }

    @Configuration
    @Import(MyBatisMapperConfig.class)
    @MapperScan(basePackages = "com.garravan.irt.dao", annotationClass = Mapper.class)
    @ComponentScan(basePackages = {"com.garravan.irt.dao.daowrapper", "com.garravan.irt.dao.service",
        "com.garravan.irt.dao.migration", "com.garravan.irt.dao.initialization"})
    static class DataAccessConfig {

        // Static, because the placeholder configurer is a BeanFactoryPostProcessor. It must exist
        // before the configuration's other beans so that ${...} values in scanned beans resolve.
        @Bean
        static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
            return new PropertySourcesPlaceholderConfigurer();
        }

        @Bean
        DataSource dataSource() {
            // Uses the same URL and schema as the test's JdbcTemplate, so the beans see the
            // organization inserted above.
            return new DriverManagerDataSource(MapperTestSupport.URL + "?currentSchema=" + MapperTestSupport.SCHEMA,
                MapperTestSupport.USER, "");
        }

        @Bean
        PlatformTransactionManager transactionManager(DataSource dataSource) {
            return new DataSourceTransactionManager(dataSource);
        }

        @Bean
        SqlSessionFactory sqlSessionFactory(DataSource dataSource) throws Exception {
            SqlSessionFactoryBean factoryBean = new SqlSessionFactoryBean();
            factoryBean.setDataSource(dataSource);
            // Set up like MapperTestSupport's configuration, with snake_case columns mapped to
            // camelCase properties and nulls bound as JdbcType.NULL.
            org.apache.ibatis.session.Configuration configuration = new org.apache.ibatis.session.Configuration();
            configuration.setMapUnderscoreToCamelCase(true);
            configuration.setJdbcTypeForNull(org.apache.ibatis.type.JdbcType.NULL);
            factoryBean.setConfiguration(configuration);
            return factoryBean.getObject();
        }

        // One Jackson mapper is registered under two bean names, so injection by either name finds
        // it.
        @Bean(name = {"jsonObjectMapper", "objectMapper"})
        ObjectMapper jsonObjectMapper() {
            return JsonMapper.builder().build();
        }
    }
}
