/*
 * Finds the schema holding the pgvector extension and, when enabled, the schema of the
 * gin_trgm_ops operator class, then turns them into a HikariCP connection init statement that
 * appends those schemas to each pooled connection's search_path. applySearchPath opens one
 * short-lived JDBC connection of its own with fixed timeouts and runs catalog queries through
 * findSchema. It collects the names in an insertion-ordered set, together with an optional schema
 * from configuration. The set is then quoted and rendered into a set_config statement placed on
 * the given HikariConfig. Discovery failures are logged and swallowed, so startup continues with
 * whatever schemas were collected.
 */
package com.garravan.irt.config.db;

import com.zaxxer.hikari.HikariConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PostgresqlSearchPathConfigurer {

    /**
     * Matched against pg_extension.extname and bound as the single parameter of
     * FIND_EXTENSION_SCHEMA_SQL.
     */
    private static final String VECTOR_EXTENSION_NAME = "vector";
    private static final String PG_CATALOG_SCHEMA = "pg_catalog";
    /**
     * Timeouts in seconds, used only by the discovery connection and its statements; the first
     * three go into the driver properties and the last is set per statement in findSchema.
     */
    private static final int DISCOVERY_CONNECT_TIMEOUT_SECONDS = 10;
    private static final int DISCOVERY_LOGIN_TIMEOUT_SECONDS = 10;
    private static final int DISCOVERY_SOCKET_TIMEOUT_SECONDS = 30;
    private static final int DISCOVERY_QUERY_TIMEOUT_SECONDS = 10;

    private static final String FIND_EXTENSION_SCHEMA_SQL = """
        SELECT extensionNamespace.nspname
        FROM pg_extension extensionObject
        JOIN pg_namespace extensionNamespace ON extensionNamespace.oid = extensionObject.extnamespace
        WHERE extensionObject.extname = ?
        """;

    /**
     * If several schemas define gin_trgm_ops for the gin access method, ORDER BY with LIMIT 1
     * returns the alphabetically first schema name.
     */
    private static final String FIND_GIN_TRGM_OPS_SCHEMA_SQL = """
        SELECT operatorClassNamespace.nspname
        FROM pg_opclass operatorClass
        JOIN pg_am accessMethod ON accessMethod.oid = operatorClass.opcmethod
        JOIN pg_namespace operatorClassNamespace ON operatorClassNamespace.oid = operatorClass.opcnamespace
        WHERE operatorClass.opcname = 'gin_trgm_ops'
          AND accessMethod.amname = 'gin'
        ORDER BY operatorClassNamespace.nspname
        LIMIT 1
        """;

    /**
     * Off unless irt.db.append-pg-trgm-schema-to-search-path is true; when off, the gin_trgm_ops
     * query is never run.
     */
    private final boolean appendPgTrgmSchemaToSearchPath;
    /**
     * Empty by default, and a blank value adds nothing to the set.
     */
    private final String additionalSearchPathSchema;

    public PostgresqlSearchPathConfigurer(
        @Value("${irt.db.append-pg-trgm-schema-to-search-path:false}") boolean appendPgTrgmSchemaToSearchPath,
        @Value("${irt.db.additional-search-path-schema:}") String additionalSearchPathSchema
    ) {
        this.appendPgTrgmSchemaToSearchPath = appendPgTrgmSchemaToSearchPath;
        this.additionalSearchPathSchema = additionalSearchPathSchema;
    }

    /**
     * Must run before a pool is started from hikariConfig, since HikariCP applies the init SQL
     * only to connections it opens. Appended order is vector schema, then gin_trgm_ops schema,
     * then the configured schema, with a duplicate kept at its first position. The configured
     * schema is still added when discovery fails.
     */
    public void applySearchPath(HikariConfig hikariConfig, String jdbcUrl, String username, String password) {
        LinkedHashSet<String> schemaNamesToAppend = new LinkedHashSet<>();

        discoverExtensionSchemas(jdbcUrl, username, password, schemaNamesToAppend);

        if (StringUtils.isNotBlank(additionalSearchPathSchema)) {
            addSearchPathSchemaIfRequired(schemaNamesToAppend, additionalSearchPathSchema);
            log.info("additional schema configured explicitly via irt.db.additional-search-path-schema: {}", additionalSearchPathSchema);
        }

        // Any init SQL already on hikariConfig is left untouched when the set is empty.
        if (schemaNamesToAppend.isEmpty()) {
            log.info("No PostgreSQL extension schemas need to be appended to search_path");
            return;
        }

        String connectionInitSql = buildAppendSearchPathSql(schemaNamesToAppend);
        hikariConfig.setConnectionInitSql(connectionInitSql);
        log.info("Configured PostgreSQL connectionInitSql: {}", connectionInitSql);
    }

    /**
     * Any exception, including a failed connection, is logged here and not rethrown, and schemas
     * already added stay in the set. The try-with-resources closes the discovery connection before
     * the method returns.
     */
    private void discoverExtensionSchemas(String jdbcUrl, String username, String password, LinkedHashSet<String> schemaNamesToAppend) {
        try (Connection connection = openDiscoveryConnection(jdbcUrl, username, password)) {
            Optional<String> vectorSchemaNameOptional = findVectorExtensionSchema(connection);
            if (vectorSchemaNameOptional.isPresent()) {
                addSearchPathSchemaIfRequired(schemaNamesToAppend, vectorSchemaNameOptional.get());
                log.info("pgvector detected in schema {}", vectorSchemaNameOptional.get());
            } else {
                log.info("pgvector not found no vector schema added to search_path");
            }

            if (appendPgTrgmSchemaToSearchPath) {
                Optional<String> ginTrgmOperatorClassSchemaNameOptional = findGinTrgmOperatorClassSchema(connection);

                if (ginTrgmOperatorClassSchemaNameOptional.isPresent()) {
                    addSearchPathSchemaIfRequired(schemaNamesToAppend, ginTrgmOperatorClassSchemaNameOptional.get());
                    log.info("gin_trgm_ops detected in schema {}", ginTrgmOperatorClassSchemaNameOptional.get());
                } else {
                    log.warn("gin_trgm_ops not found no pg_trgm schema added to search_path");
                }
            }
        } catch (Exception exception) {
            log.warn("Unable to discover PostgreSQL extension schemas, search_path will not include them", exception);
        }
    }

    /**
     * Null credentials are left out rather than set, because Properties, being a Hashtable,
     * rejects null values. Timeouts are passed as strings, e.g. connectTimeout "10".
     */
    private Connection openDiscoveryConnection(String jdbcUrl, String username, String password) throws SQLException {
        Properties connectionProperties = new Properties();

        if (username != null) {
            connectionProperties.setProperty("user", username);
        }

        if (password != null) {
            connectionProperties.setProperty("password", password);
        }

        connectionProperties.setProperty("connectTimeout", String.valueOf(DISCOVERY_CONNECT_TIMEOUT_SECONDS));
        connectionProperties.setProperty("loginTimeout", String.valueOf(DISCOVERY_LOGIN_TIMEOUT_SECONDS));
        connectionProperties.setProperty("socketTimeout", String.valueOf(DISCOVERY_SOCKET_TIMEOUT_SECONDS));

        return DriverManager.getConnection(jdbcUrl, connectionProperties);
    }

    /**
     * Query errors are caught here, so a failed vector lookup returns empty and
     * discoverExtensionSchemas still goes on to the gin_trgm_ops lookup.
     */
    private Optional<String> findVectorExtensionSchema(Connection connection) {
        log.debug("Looking up PostgreSQL schema for extension {}", VECTOR_EXTENSION_NAME);

        try {
            Optional<String> extensionSchemaOptional = findSchema(
                connection,
                FIND_EXTENSION_SCHEMA_SQL,
                VECTOR_EXTENSION_NAME
            );

            log.debug(
                "Schema lookup result for extension {}: {}",
                VECTOR_EXTENSION_NAME,
                extensionSchemaOptional.orElse("not found")
            );

            return extensionSchemaOptional;
        } catch (Exception exception) {
            log.warn(
                "Unable to find PostgreSQL extension schema for extension {}",
                VECTOR_EXTENSION_NAME,
                exception
            );
            return Optional.empty();
        }
    }

    private Optional<String> findGinTrgmOperatorClassSchema(Connection connection) {
        log.debug("Looking up PostgreSQL schema for gin_trgm_ops operator class");

        try {
            Optional<String> operatorClassSchemaOptional = findSchema(
                connection,
                FIND_GIN_TRGM_OPS_SCHEMA_SQL
            );

            log.debug(
                "Schema lookup result for gin_trgm_ops operator class: {}",
                operatorClassSchemaOptional.orElse("not found")
            );

            return operatorClassSchemaOptional;
        } catch (Exception exception) {
            log.warn(
                "Unable to find gin_trgm_ops schema",
                exception
            );
            return Optional.empty();
        }
    }

    /**
     * Binds each varargs value to its 1-based position in order, reads only the first column of
     * the first row, and maps both no rows and a SQL NULL to Optional.empty(). The gin_trgm_ops
     * query passes no parameters, so the loop does nothing for it.
     */
    private Optional<String> findSchema(Connection connection, String sql, String... parameters) throws SQLException {
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setQueryTimeout(DISCOVERY_QUERY_TIMEOUT_SECONDS);

            for (int parameterIndex = 0; parameterIndex < parameters.length; parameterIndex++) {
                preparedStatement.setString(parameterIndex + 1, parameters[parameterIndex]);
            }

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return Optional.ofNullable(resultSet.getString(1));
                }
                return Optional.empty();
            }
        }
    }

    /**
     * Blank names are dropped, and pg_catalog is skipped because PostgreSQL searches it
     * implicitly. Adding a name already present does not move it, as LinkedHashSet keeps first
     * insertion order.
     */
    private void addSearchPathSchemaIfRequired(LinkedHashSet<String> schemaNamesToAppend, String schemaName) {
        if (StringUtils.isBlank(schemaName)) {
            return;
        }

        if (PG_CATALOG_SCHEMA.equals(schemaName)) {
            return;
        }

        schemaNamesToAppend.add(schemaName);
    }

    /**
     * Example: the set [extensions, a"b] gives the list "extensions", "a""b", which is wrapped as
     * a string literal, producing SELECT set_config('search_path', CONCAT_WS(', ',
     * current_setting('search_path'), '"extensions", "a""b"'), false). CONCAT_WS puts the list
     * after the existing path, and false makes the setting last for the session rather than only
     * the current transaction.
     */
    private String buildAppendSearchPathSql(LinkedHashSet<String> schemaNamesToAppend) {
        StringBuilder appendedSearchPathBuilder = new StringBuilder();

        for (String schemaNameToAppend : schemaNamesToAppend) {
            // Adds the separator only between entries, so the list has no leading comma.
            if (!appendedSearchPathBuilder.isEmpty()) {
                appendedSearchPathBuilder.append(", ");
            }

            appendedSearchPathBuilder.append(quotePostgresqlIdentifier(schemaNameToAppend));
        }

        return "SELECT set_config('search_path', CONCAT_WS(', ', current_setting('search_path'), "
            + quotePostgresqlStringLiteral(appendedSearchPathBuilder.toString())
            + "), false)";
    }

    /**
     * Doubles embedded double quotes, so a"b becomes "a""b"; quoting also keeps the name's exact
     * case.
     */
    private String quotePostgresqlIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Doubles single quotes so the joined list stays one literal even if a schema name contains
     * one.
     */
    private String quotePostgresqlStringLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
