/*
 * Builds the Hikari pool configuration for the active profile from irt.db.* properties, choosing
 * the JDBC driver and url by database type, and exposes the pool as the dataSource bean. Each
 * profile method sets the driver, url and credentials, then passes them to a shared step. That
 * step applies a plain jdbc-url override and, for PostgreSQL, Entra authentication parameters and
 * the search path, before copying everything into the config. spring.datasource.hikari properties
 * are bound onto the returned config after the method returns, so any setting given there replaces
 * the computed one.
 */
package com.garravan.irt.config.db;

import com.garravan.irt.common.exception.ApplicationException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Outside the development and production profiles this class contributes no beans.
 */
@Profile({"development", "production"})
@Configuration
@Slf4j
public class DataSourceConfig {
    // Compared with irt.db.type to decide whether the PostgreSQL-only steps in
    // applyConnectionSettings run.
    static final String POSTGRESQL_DB_TYPE = "postgresql";

    @Value("${irt.db.type}")
    private String dbType;
    // Host, name, port and credentials default to NONE and are formatted into urls as given, so an
    // unset host yields a url containing NONE.
    @Value("${irt.db.host:NONE}")
    private String dbHost;
    @Value("${irt.db.name:NONE}")
    private String dbName;
    // An empty schema makes PostgreSQL and DB2 fall back to their built-in default schema names.
    @Value("${irt.db.schema:}")
    private String dbSchema;
    @Value("${irt.db.port:NONE}")
    private String dbPort;
    @Value("${irt.db.username:NONE}")
    private String dbUsername;
    @Value("${irt.db.password:NONE}")
    private String dbPassword;
    // When this is non-empty it replaces the url built for the type, but the driver and
    // credentials still come from the type branch.
    @Value("${irt.db.jdbc-url:}")
    private String jdbcUrl;
    // The SSL settings go only into PostgreSQL urls and only when not NONE; development appends
    // sslmode alone.
    @Value("${irt.db.sslmode:NONE}")
    private String sslMode;
    @Value("${irt.db.sslrootcert:NONE}")
    private String sslRootCert;
    @Value("${irt.db.sslfactory:NONE}")
    private String sslFactory;
    private final PostgresqlSearchPathConfigurer postgresqlSearchPathConfigurer;
    private final EntraDbAuthConfigurer entraDbAuthConfigurer;

    public DataSourceConfig(
        PostgresqlSearchPathConfigurer postgresqlSearchPathConfigurer,
        EntraDbAuthConfigurer entraDbAuthConfigurer
    ) {
        this.postgresqlSearchPathConfigurer = postgresqlSearchPathConfigurer;
        this.entraDbAuthConfigurer = entraDbAuthConfigurer;
    }

    // Development variant: h2 uses a file database in the home directory with user sa and an empty
    // password, ignoring configured credentials, and mssql turns encryption off.
    @Bean
    @Profile("development")
    @ConfigurationProperties(prefix = "spring.datasource.hikari")
    public HikariConfig developmentHikariConfig() {
        HikariConfig hikariConfig = new HikariConfig();

        String driverClassName = null;
        String url = null;
        String username = dbUsername;
        String password = dbPassword;

        switch (dbType) {
            case "h2" -> {
                driverClassName = "org.h2.Driver";
                url = "jdbc:h2:~/GarravanTool/db-dev";
                username = "sa";
                password = "";
            }
            case "postgresql" -> {
                driverClassName = "org.postgresql.Driver";
                String devPgSchema = dbSchema.isEmpty() ? "irt_dev" : dbSchema;
                StringBuilder devUrlBuilder = new StringBuilder(
                    String.format("jdbc:postgresql://%s:%s/%s?currentSchema=%s", dbHost, dbPort, dbName, devPgSchema)
                );
                if (!"NONE".equals(sslMode)) {
                    devUrlBuilder.append("&sslmode=").append(sslMode);
                }
                url = devUrlBuilder.toString();
            }
            case "oracle" -> {
                driverClassName = "oracle.jdbc.driver.OracleDriver";
                url = String.format("jdbc:oracle:thin:@%s:%s:%s", dbHost, dbPort, dbName);
            }
            case "mssql" -> {
                driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                url = String.format("jdbc:sqlserver://%s:%s;database=%s;encrypt=false", dbHost, dbPort, dbName);
            }
            case "db2" -> {
                driverClassName = "com.ibm.db2.jcc.DB2Driver";
                // A given DB2 schema is upper-cased, so irt becomes IRT in the url.
                String devDb2Schema = dbSchema.isEmpty() ? "IRT_DEV" : dbSchema.toUpperCase();
                url = String.format("jdbc:db2://%s:%s/%s:currentSchema=%s;", dbHost, dbPort, dbName, devDb2Schema);
            }
            // The switch is case-sensitive, so any other value, including PostgreSQL in that
            // casing, stops startup here.
            default ->
                throw new ApplicationException(String.format("Unexpected irt.db.type property: %s, available values: %s.", dbType, "h2, postgresql, oracle, mssql, db2"));
        }

        applyConnectionSettings(hikariConfig, driverClassName, url, username, password);
        return hikariConfig;
    }

    // Production variant differs in the h2 path, the default schemas irt and IRT, the optional
    // sslfactory and sslrootcert on PostgreSQL, and no encrypt=false on mssql.
    @Bean
    @Profile("production")
    @ConfigurationProperties(prefix = "spring.datasource.hikari")
    public HikariConfig productionHikariConfig() {
        HikariConfig hikariConfig = new HikariConfig();

        String driverClassName = null;
        String url = null;
        String username = dbUsername;
        String password = dbPassword;

        switch (dbType) {
            case "h2" -> {
                driverClassName = "org.h2.Driver";
                url = "jdbc:h2:~/GarravanTool/db/2410/db";
                username = "sa";
                password = "";
            }
            case "postgresql" -> {
                driverClassName = "org.postgresql.Driver";
                String prodPgSchema = dbSchema.isEmpty() ? "irt" : dbSchema;
                StringBuilder urlBuilder = new StringBuilder(
                    String.format("jdbc:postgresql://%s:%s/%s?currentSchema=%s", dbHost, dbPort, dbName, prodPgSchema)
                );
                if (!"NONE".equals(sslMode)) {
                    urlBuilder.append("&sslmode=").append(sslMode);
                }
                if (!"NONE".equals(sslFactory)) {
                    urlBuilder.append("&sslfactory=").append(sslFactory);
                }
                if (!"NONE".equals(sslRootCert)) {
                    urlBuilder.append("&sslrootcert=").append(sslRootCert);
                }
                url = urlBuilder.toString();
            }
            case "oracle" -> {
                driverClassName = "oracle.jdbc.driver.OracleDriver";
                url = String.format("jdbc:oracle:thin:@%s:%s:%s", dbHost, dbPort, dbName);
            }
            case "mssql" -> {
                driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                url = String.format("jdbc:sqlserver://%s:%s;database=%s", dbHost, dbPort, dbName);
            }
            case "db2" -> {
                driverClassName = "com.ibm.db2.jcc.DB2Driver";
                String prodDb2Schema = dbSchema.isEmpty() ? "IRT" : dbSchema.toUpperCase();
                url = String.format("jdbc:db2://%s:%s/%s:currentSchema=%s;", dbHost, dbPort, dbName, prodDb2Schema);
            }
            default ->
                throw new ApplicationException(String.format("Unexpected irt.db.type property: %s, available values: %s.", dbType, "h2, postgresql, oracle, mssql, db2"));
        }

        applyConnectionSettings(hikariConfig, driverClassName, url, username, password);
        return hikariConfig;
    }

    // Built from whichever HikariConfig bean the active profile defined.
    @Bean(name = "dataSource")
    public DataSource dataSource(HikariConfig hikariConfig) {
        return new HikariDataSource(hikariConfig);
    }

    // The override url is chosen first, so Entra parameters and the search path apply to the url
    // that is actually used.
    private void applyConnectionSettings(
        HikariConfig hikariConfig,
        String driverClassName,
        String url,
        String username,
        String password
    ) {
        String resolvedUrl = url;
        if (StringUtils.isNotEmpty(jdbcUrl)) {
            log.info("url is overridden by the provided plain jdbcUrl");
            resolvedUrl = jdbcUrl;
        }
        if (POSTGRESQL_DB_TYPE.equals(dbType)) {
            // Entra parameters are appended only when Entra authentication is enabled; the search
            // path configurer then gets the final url and credentials.
            resolvedUrl = entraDbAuthConfigurer.appendAuthParametersIfRequired(resolvedUrl);
            postgresqlSearchPathConfigurer.applySearchPath(hikariConfig, resolvedUrl, username, password);
        }

        log.info("Database type: {}, url: {}, user: {}", dbType, resolvedUrl, username);
        hikariConfig.setDriverClassName(driverClassName);
        hikariConfig.setJdbcUrl(resolvedUrl);
        hikariConfig.setUsername(username);
        // Under Entra authentication no password is set, because the plugin named in the url
        // supplies the credential.
        if (!entraDbAuthConfigurer.isEntraAuthEnabled()) {
            hikariConfig.setPassword(password);
        }
        if (dbType.equals("mssql")) {
            hikariConfig.addDataSourceProperty("sendStringParametersAsUnicode", "false");
        }
    }
}
