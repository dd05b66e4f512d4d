/*
 * Creates the Liquibase migration bean for the development or production profile, running the
 * changelog from spring.liquibase properties against the application's DataSource. The default
 * schema is irt.db.schema or, when that is empty, a name chosen by database type. That schema is
 * also passed to the changelogs as the schema parameter, together with any configured parameters.
 */
package com.garravan.irt.config.db;

import com.garravan.irt.common.exception.ApplicationException;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.liquibase.autoconfigure.LiquibaseProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Slf4j
@EnableConfigurationProperties(LiquibaseProperties.class)
public class LiquibaseConfig {
    @Value("${irt.db.type:}")
    private String dbType;

    @Value("${irt.db.schema:}")
    private String dbSchema;

    private final LiquibaseProperties properties;
    private final DataSource dataSource;

    public LiquibaseConfig(LiquibaseProperties properties, DataSource dataSource) {
        this.properties = properties;
        this.dataSource = dataSource;
    }

    @Bean("liquibase")
    @Profile("development")
    public SpringLiquibase developmentLiquibase() {
        return buildSpringLiquibase(resolveDefaultSchema(true));
    }

    @Bean("liquibase")
    @Profile("production")
    public SpringLiquibase productionLiquibase() {
        return buildSpringLiquibase(resolveDefaultSchema(false));
    }

    /**
     * Matches the DataSourceConfig defaults, except that mssql also gets irt_dev or irt here and a
     * given schema is used as is, not upper-cased for db2.
     */
    private String resolveDefaultSchema(boolean development) {
        if (!dbSchema.isEmpty()) {
            return dbSchema;
        }
        // irt.db.type defaults to empty here, so an unset type reaches the default branch and
        // throws.
        return switch (dbType) {
            case "h2" -> "public";
            case "postgresql", "mssql" -> development ? "irt_dev" : "irt";
            case "oracle", "db2" -> development ? "IRT_DEV" : "IRT";
            default -> throw new ApplicationException("Unexpected irt.db.type property: %s, available values: %s."
                .formatted(dbType, "h2, postgresql, oracle, mssql, db2"));
        };
    }

    /**
     * Any failure while configuring is logged and rethrown unchecked, so bean creation and startup
     * stop.
     */
    private SpringLiquibase buildSpringLiquibase(String defaultSchema) {
        try {
            log.info("Creating SpringLiquibase bean");

            SpringLiquibase springLiquibase = new SpringLiquibase();
            springLiquibase.setAnalyticsEnabled(false);
            springLiquibase.setDefaultSchema(defaultSchema);
            springLiquibase.setDataSource(dataSource);
            springLiquibase.setChangeLog(properties.getChangeLog());
            springLiquibase.setChangeLogParameters(buildChangeLogParameters(defaultSchema));
            // Contexts are joined with commas, for example dev and test become dev,test.
            springLiquibase.setContexts(String.join(",", properties.getContexts()));

            return springLiquibase;
        } catch (Exception ex) {
            log.error("Error occurred while creating SpringLiquibase: " + ex.getMessage(), ex);
            throw new RuntimeException("Error occurred while creating SpringLiquibase: " + ex.getMessage(), ex);
        }
    }

    private Map<String, String> buildChangeLogParameters(String defaultSchema) {
        Map<String, String> parameters = new HashMap<>();
        if (properties.getParameters() != null) {
            parameters.putAll(properties.getParameters());
        }
        // The schema entry is written after the configured parameters, so it replaces any schema
        // parameter set in properties.
        if (defaultSchema != null) {
            parameters.put("schema", defaultSchema);
        }
        return parameters;
    }
}
