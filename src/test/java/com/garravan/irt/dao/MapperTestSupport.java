package com.garravan.irt.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.sql.DataSource;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.JdbcType;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The mapper tests' database: a schema of its own in the local PostgreSQL (database irt, user
 * postgres on 127.0.0.1:5432), created afresh by the application's Liquibase changelog, and a
 * MyBatis configuration set up as the application's (snake_case columns, null as SQL NULL) with the
 * mappers under test and their XML.
 */
final class MapperTestSupport {

    static final String URL = "jdbc:postgresql://127.0.0.1:5432/irt";
    static final String USER = "postgres";
    /**
     * A schema per test run (named after the process), so that runs side by side do not meet; it is
     * dropped when the run ends.
     */
    static final String SCHEMA = "irt_dao_test_" + ProcessHandle.current().pid();

    private static SqlSessionFactory sqlSessionFactory;

    private MapperTestSupport() {
    }

    /**
     * Creates the schema with the changelog (once per test run) and the session factory.
     */
    static synchronized SqlSessionFactory sqlSessionFactory() throws Exception {
        if (sqlSessionFactory != null) {
            return sqlSessionFactory;
        }
        try (Connection connection = DriverManager.getConnection(URL, USER, "");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
            statement.execute("CREATE SCHEMA " + SCHEMA);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(MapperTestSupport::dropSchema));
        try (Connection connection = DriverManager.getConnection(URL + "?currentSchema=" + SCHEMA, USER, "")) {
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            database.setDefaultSchemaName(SCHEMA);
            try (Liquibase liquibase = new Liquibase("db/changelog/db.changelog-master.yaml", new ClassLoaderResourceAccessor(), database)) {
                liquibase.setChangeLogParameter("schema", SCHEMA);
                liquibase.update("");
            }
        }
        DataSource dataSource = new DriverManagerDataSource(URL + "?currentSchema=" + SCHEMA, USER, "");
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
        configuration.setMapUnderscoreToCamelCase(true);
        configuration.setJdbcTypeForNull(JdbcType.NULL);
        configuration.addMapper(PropertyMapper.class);
        configuration.addMapper(AgentMapper.class);
        configuration.addMapper(LandscapeMapper.class);
        configuration.addMapper(TrackedObjectsMapper.class);
        configuration.addMapper(TicketMapper.class);
        configuration.addMapper(TestCaseMapper.class);
        sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
        return sqlSessionFactory;
    }

    private static void dropSchema() {
        try (Connection connection = DriverManager.getConnection(URL, USER, "");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        } catch (Exception e) {
            // the schema of an interrupted run is dropped by the next run of the same process id
        }
    }

    /**
     * A session that commits each statement, so that what one test writes is plain to see.
     */
    static SqlSession openSession() throws Exception {
        return sqlSessionFactory().openSession(true);
    }

    /**
     * Runs plain SQL in the test schema, for rows no mapper under test writes.
     */
    static void execute(SqlSession session, String sql) throws Exception {
        try (Statement statement = session.getConnection().createStatement()) {
            statement.execute(sql);
        }
    }
}
