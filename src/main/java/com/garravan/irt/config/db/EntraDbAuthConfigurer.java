package com.garravan.irt.config.db;

import com.garravan.irt.common.exception.ApplicationException;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Wires Microsoft Entra (Azure AD) passwordless authentication for the PostgreSQL data source.
 * <p>
 * When {@code irt.db.auth-mode=azure-entra}, the Azure PostgreSQL authentication plugin is
 * added to the connection url and no password is set on the data source.
 */
@Slf4j
@Component
public class EntraDbAuthConfigurer {

    /**
     * Value of {@code irt.db.auth-mode} that switches the application to Microsoft Entra authentication.
     */
    private static final String AZURE_ENTRA_AUTH_MODE = "azure-entra";

    /**
     * Name of the PostgreSQL JDBC driver connection parameter that enables a custom authentication plugin.
     * <p>
     * Drivers older than 42.6 ignore this parameter without reporting an error.
     */
    private static final String AUTHENTICATION_PLUGIN_PARAMETER = "authenticationPluginClassName";

    /**
     * Azure PostgreSQL authentication plugin class passed to the driver.
     */
    private static final String AUTHENTICATION_PLUGIN_CLASS_NAME
        = "com.azure.identity.extensions.jdbc.postgresql.AzurePostgresqlAuthenticationPlugin";

    /**
     * Oldest PostgreSQL JDBC driver version that understands the
     * {@code authenticationPluginClassName} parameter; earlier drivers ignore it, which makes the
     * failure look like a missing credential rather than an old driver.
     */
    private static final int MINIMUM_DRIVER_MAJOR_VERSION = 42;

    /**
     * Together with the major version, the minimum driver is 42.6.
     */
    private static final int MINIMUM_DRIVER_MINOR_VERSION = 6;

    private final String dbType;
    private final String authMode;
    private final String managedIdentityClientId;

    public EntraDbAuthConfigurer(
        @Value("${irt.db.type:}") String dbType,
        @Value("${irt.db.auth-mode:password}") String authMode,
        @Value("${irt.db.azure.managed-identity-client-id:}") String managedIdentityClientId
    ) {
        this.dbType = dbType;
        this.authMode = authMode;
        this.managedIdentityClientId = managedIdentityClientId;
        // Only logs a warning; the setting is ignored for databases other than postgresql, and
        // isEntraAuthEnabled stays false.
        if (isAzureEntraAuthMode() && !isPostgresql()) {
            log.warn(
                "irt.db.auth-mode is {} but irt.db.type is {}: Microsoft Entra authentication is available for postgresql only, " +
                "so the setting is ignored and username and password authentication is used",
                authMode, dbType
            );
        }
    }

    /**
     * Microsoft Entra authentication applies to PostgreSQL databases only.
     */
    public boolean isEntraAuthEnabled() {
        return isPostgresql() && isAzureEntraAuthMode();
    }

    /**
     * Extends the provided connection url with the Azure PostgreSQL authentication plugin.
     * When {@code irt.db.azure.managed-identity-client-id} is set, the plugin authenticates with the
     * specified managed identity; otherwise the default Azure credential chain is used.
     *
     * @param jdbcUrl connection url produced for the selected database type
     * @return connection url with the authentication plugin parameters appended, or the input unchanged
     *         when Microsoft Entra authentication is not enabled
     */
    public String appendAuthParametersIfRequired(String jdbcUrl) {
        if (!isEntraAuthEnabled()) {
            return jdbcUrl;
        }
        // The check runs before any parameter is appended. It can throw ApplicationException and
        // so stop data source creation.
        verifyDriverSupportsAuthenticationPlugin(jdbcUrl);
        StringBuilder urlBuilder = new StringBuilder(jdbcUrl);
        appendParameter(urlBuilder, AUTHENTICATION_PLUGIN_PARAMETER, AUTHENTICATION_PLUGIN_CLASS_NAME);
        if (StringUtils.isNotBlank(managedIdentityClientId)) {
            appendParameter(urlBuilder, "azure.managedIdentityEnabled", "true");
            appendParameter(urlBuilder, "azure.clientId", managedIdentityClientId);
            log.info("Microsoft Entra database authentication is enabled, managed identity client id: {}", managedIdentityClientId);
        } else {
            log.info("Microsoft Entra database authentication is enabled, the default Azure credential chain will be used");
        }
        return urlBuilder.toString();
    }

    /**
     * Fails fast when the on-classpath PostgreSQL driver cannot enable the authentication plugin.
     * <p>
     * Such a driver ignores the {@code authenticationPluginClassName} parameter without an error,
     * no access token is requested and the connection fails as though the password were missing.
     * <p>
     * When no driver for the url can be found, a warning is logged and the check is skipped.
     */
    public void verifyDriverSupportsAuthenticationPlugin(String jdbcUrl) {
        int majorVersion;
        int minorVersion;
        try {
            // DriverManager can find only drivers already registered for this URL. A SQLException
            // means none was found, and the check is skipped with a warning instead of failing.
            Driver driver = DriverManager.getDriver(jdbcUrl);
            majorVersion = driver.getMajorVersion();
            minorVersion = driver.getMinorVersion();
        } catch (SQLException exception) {
            log.warn(
                "Unable to determine the PostgreSQL driver version, so it cannot be confirmed to support {}, which requires " +
                "driver {}.{} or later",
                AUTHENTICATION_PLUGIN_PARAMETER,
                MINIMUM_DRIVER_MAJOR_VERSION, MINIMUM_DRIVER_MINOR_VERSION,
                exception
            );
            return;
        }
        if (!isDriverVersionSupported(majorVersion, minorVersion)) {
            throw new ApplicationException(String.format(
                "PostgreSQL driver %d.%d cannot be used with Microsoft Entra authentication, which requires %d.%d or later. " +
                    "Earlier drivers ignore the %s connection parameter without reporting an error, so no access token is " +
                    "ever requested and the connection fails as though the password were missing. Replace postgresql.jar " +
                    "in the folder passed to -Dloader.path, removing the old jar rather than leaving both, or set " +
                    "irt.db.auth-mode=password to keep username and password authentication.",
                majorVersion, minorVersion,
                MINIMUM_DRIVER_MAJOR_VERSION, MINIMUM_DRIVER_MINOR_VERSION,
                AUTHENTICATION_PLUGIN_PARAMETER
            ));
        }
        log.info("PostgreSQL driver {}.{} supports {}", majorVersion, minorVersion, AUTHENTICATION_PLUGIN_PARAMETER);
    }

    /**
     * Whether this PostgreSQL driver version understands {@code authenticationPluginClassName}.
     */
    public static boolean isDriverVersionSupported(int majorVersion, int minorVersion) {
        // For example, 42.6 and 43.0 pass, while 42.5 and 41.9 fail.
        return majorVersion > MINIMUM_DRIVER_MAJOR_VERSION
            || majorVersion == MINIMUM_DRIVER_MAJOR_VERSION && minorVersion >= MINIMUM_DRIVER_MINOR_VERSION;
    }

    /**
     * Uses "?" for the first parameter and "&" after that. This covers URLs that already carry a
     * query, such as the built postgresql URL with currentSchema.
     */
    private void appendParameter(StringBuilder urlBuilder, String name, String value) {
        urlBuilder
            .append(urlBuilder.indexOf("?") < 0 ? '?' : '&')
            .append(name)
            .append('=')
            .append(value);
    }

    /**
     * Leading and trailing spaces and letter case are ignored; null counts as not postgresql.
     */
    private boolean isPostgresql() {
        return "postgresql".equalsIgnoreCase(StringUtils.trimToEmpty(dbType));
    }

    private boolean isAzureEntraAuthMode() {
        return AZURE_ENTRA_AUTH_MODE.equalsIgnoreCase(StringUtils.trimToEmpty(authMode));
    }
}
