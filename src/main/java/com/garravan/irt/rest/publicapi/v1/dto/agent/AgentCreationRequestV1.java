/*
 * Mutable data holder for the settings of a new agent, with every field exposed through
 * Lombok-generated accessors and described for OpenAPI by Swagger `@Schema` annotations. The class
 * contains no validation: the conditions in the descriptions only document which fields matter for
 * which platform, cloud type, authentication type or access mode. The secret fields are left out
 * of `toString`, and the two shared notes are joined into the descriptions of related fields.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.WebApiAccessMode;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;
import com.garravan.irt.common.model.enumeration.Protocol;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AgentCreationRequestV1 {

    protected static final String SECRET_FIELD_NOTE = "In responses, the stub value 'SECURED' is returned instead of the stored secret." +
            " On update, omitting the field or sending the stub value keeps the stored secret.";

    /**
     * Joined with a separating space into the descriptions of `enableB2b` and
     * `enableB2bSimulation`. It documents that those flags are stored as false whenever
     * `integrationSuite` is false.
     */
    protected static final String B2B_INTEGRATION_SUITE_NOTE = "B2B works for SAP Integration Suite tenants only, so the value is stored as false whenever " +
            "integrationSuite is false.";

    @Schema(description = "System id of the agent. It cannot be changed for an existing agent.")
    protected String systemId;
    @Schema(description = "Platform of the agent. It cannot be changed for an existing agent.")
    protected Platform platform;
    @Schema(description = "Used and required only if platform = 'PRO'")
    protected ProSystemVersion proSystemVersion;
    /**
     * All flag and number fields use wrapper types such as `Boolean` and `Integer`. A value that
     * is never set therefore stays null rather than becoming false or 0.
     */
    protected String host;
    protected Integer port;
    protected Protocol protocol;
    protected String username;
    /**
     * Excluded from the generated `toString`, so printing or logging the object does not reveal
     * the password.
     */
    @ToString.Exclude
    @Schema(description = "Password of the technical user. " + SECRET_FIELD_NOTE)
    protected String password;
    protected Boolean virtual;
    @Schema(description = "Default EDIFACT splitter scenario (used only if Platform = 'PRO')")
    protected String defaultSplitterScenarioId;
    @Schema(description = "Way of retrieving PRO messages (used only if platform = 'PRO')")
    protected ProMessagesRetrievingWay proMessagesRetrievingWay;
    /**
     * Documented as ignored, yet it still has accessors and a slot in the all-arguments
     * constructor. Removing it would shift that constructor's parameters.
     */
    @Schema(description = "Deprecated, the value is ignored")
    protected Boolean jmsIntegrationEnabled;
    @Schema(description = "JMS host (used only if platform = 'PRO')")
    protected String jmsHost;
    @Schema(description = "JMS port (used only if platform = 'PRO')")
    protected Integer jmsPort;
    @Schema(description = "Way of downloading messages (used only if proMessagesRetrievingWay = 'SAP_LOG_MODULE' or 'PI_MESSAGE_LOG')")
    protected ProMessagesDownloadingWay proMessagesDownloadingWay;
    @Schema(description = "Is automatic web service polling enabled")
    protected Boolean wsPollingEnabled;
    /**
     * The example has six fields. In the seconds-first cron format it reads as second 0, minute 0
     * of every hour.
     */
    @Schema(description = "Cron expression for pooling requests (used only if wsPollingEnabled is true)", example = "0 0 * * * *")
    protected String poolingCronExpression;
    @Schema(description = "Enable automatic tracked objects synchronization")
    protected Boolean automaticTrackedObjectsSynchronizationEnabled;
    @Schema(description = "Synchronize forcibly")
    protected Boolean processAutomaticTrackedObjectsSynchronizationForcibly;
    @Schema(description = "Cron expression for pooling requests automatic tracked objects synchronization (used only if automaticTrackedObjectsSynchronizationEnabled is true)", example = "0 0 * * * *")
    protected String trackedObjectsSynchronizationCronExpression;
    @Schema(description = "Host name which is used as an endpoint path part for some adapters in CPI system. " +
            "It's used by Acme Tester for regression testing of integration flows. " +
            "Used and required only if platform = 'CPI'")
    protected String messageProcessingHost;
    @Schema(description = "Marks the system as a production system")
    protected Boolean productionSystem;
    @Schema(description = "Don't resolve the system as a default test system")
    protected Boolean dontResolveAsDefaultTestSystem;
    @Schema(description = "Time zone id of the system (used only if platform = 'PRO')", example = "Europe/Berlin")
    protected String timezone;
    /**
     * The description limits this value to the CPI platform. Its `CLOUD_FOUNDRY` value is the
     * condition named by the OAuth-related fields below.
     */
    @Schema(description = "Cloud platform type (used only if platform = 'CPI')")
    protected Agent.CloudPlatformType cloudPlatformType;
    @Schema(description = "Is the tenant an SAP Integration Suite tenant (used only if platform = 'CPI')")
    protected Boolean integrationSuite;

    /**
     * The descriptions form a chain. `platform` CPI leads to `cloudPlatformType` `CLOUD_FOUNDRY`,
     * which makes `authenticationType`, `oauthUrl`, `clientId` and `clientSecret` relevant.
     * `authenticationType` `OAUTH` then makes `publicApiClientId` and `publicApiClientSecret`
     * required.
     */
    @Schema(description = "Authentication type for the SAP public APIs (used only if cloudPlatformType = 'CLOUD_FOUNDRY')")
    protected AuthenticationType authenticationType;
    @Schema(description = "OAuth token url (used only if cloudPlatformType = 'CLOUD_FOUNDRY')")
    protected String oauthUrl;
    @Schema(description = "IFlow client id (used and required only if cloudPlatformType = 'CLOUD_FOUNDRY')")
    protected String clientId;
    /**
     * Excluded from the generated `toString` so the client secret stays out of the printed form.
     */
    @ToString.Exclude
    @Schema(description = "IFlow client secret (used and required only if cloudPlatformType = 'CLOUD_FOUNDRY'). " + SECRET_FIELD_NOTE)
    protected String clientSecret;
    @Schema(description = "Use OAuth for regression testing calls (used only if cloudPlatformType = 'CLOUD_FOUNDRY')")
    protected Boolean doUseOAuthForTesting;
    @Schema(description = "Public API url (used only if cloudPlatformType = 'CLOUD_FOUNDRY')")
    protected String publicApiUrl;
    @Schema(description = "Public API client id (used and required only if authenticationType = 'OAUTH')")
    protected String publicApiClientId;
    @ToString.Exclude
    @Schema(description = "Public API client secret (used and required only if authenticationType = 'OAUTH'). " + SECRET_FIELD_NOTE)
    protected String publicApiClientSecret;

    /**
     * Choosing `CUSTOM_IDP` or `SAP_PASSPORT` here is documented as needing a certificate that
     * this object has no field for. `ssoUrl` and `integrationSuiteApplicationId` depend on
     * `CUSTOM_IDP`; `loginUrl` depends on `S_USER`.
     */
    @Schema(description = "Way of accessing the SAP web API (used only if platform = 'CPI')." +
            " Switching to 'CUSTOM_IDP' or 'SAP_PASSPORT' also requires a certificate that can only be uploaded through the web UI.")
    protected WebApiAccessMode webApiAccessMode;
    @Schema(description = "Login url (used only if webApiAccessMode = 'S_USER')")
    protected String loginUrl;
    @Schema(description = "SSO url (used and required only if webApiAccessMode = 'CUSTOM_IDP')")
    protected String ssoUrl;
    @Schema(description = "Integration Suite application id (used only if webApiAccessMode = 'CUSTOM_IDP' and integrationSuite is true)")
    protected String integrationSuiteApplicationId;

    /**
     * The description splits on `authenticationType`. With `OAUTH`, the three `apiMgmt*` fields
     * plus `oauthUrl` are required. With `BASIC`, the agent's `host`, `username` and `password`
     * are reused.
     */
    @Schema(description = "Enable access to the API Management APIs through this agent (used only if platform = 'CPI')." +
            " When enabled and authenticationType = 'OAUTH', apiMgmtPublicApiUrl, apiMgmtPublicApiClientId, apiMgmtPublicApiClientSecret" +
            " and oauthUrl are required." +
            " When enabled and authenticationType = 'BASIC', the agent's own host and username/password are used and no extra fields are required.")
    protected Boolean enableApiMgmtAccess;
    @Schema(description = "API Management public API url (used only if enableApiMgmtAccess is true and authenticationType = 'OAUTH')")
    protected String apiMgmtPublicApiUrl;
    @Schema(description = "API Management client id (used only if enableApiMgmtAccess is true and authenticationType = 'OAUTH')")
    protected String apiMgmtPublicApiClientId;
    /**
     * Excluded from the generated `toString`, like the other secret fields.
     */
    @ToString.Exclude
    @Schema(description = "API Management client secret (used only if enableApiMgmtAccess is true and authenticationType = 'OAUTH'). " + SECRET_FIELD_NOTE)
    protected String apiMgmtPublicApiClientSecret;

    // B2B
    @Schema(description = "Is B2B enabled (used only if platform = 'CPI')." + " " + B2B_INTEGRATION_SUITE_NOTE)
    protected Boolean enableB2b;
    /**
     * `Agent.B2BPurpose`, like `b2bPackageForTestCaseRunning`, is a nested enum of `Agent`, so its
     * allowed values are fixed there.
     */
    @Schema(description = "B2B purpose of the system (used only if platform = 'CPI')")
    protected Agent.B2BPurpose b2bPurpose;
    @Schema(description = "Are B2B functions enabled (used only if platform = 'CPI')")
    protected Boolean enableB2bFunctions;
    @Schema(description = "B2B package used for test case running (used only if platform = 'CPI')")
    protected Agent.B2BPackageForTestCaseRunning b2bPackageForTestCaseRunning;
    /**
     * Its use depends on `b2bPackageForTestCaseRunning` being `COMMUNITY`. Through the shared
     * note, it is also documented as stored false whenever `integrationSuite` is false.
     */
    @Schema(description = "Is B2B simulation enabled (used only if b2bPackageForTestCaseRunning = 'COMMUNITY')." + " " + B2B_INTEGRATION_SUITE_NOTE)
    protected Boolean enableB2bSimulation;
    /**
     * The description ties this flag to `enableApiMgmtAccess` being true. Setting it alone is not
     * documented as having any effect.
     */
    @Schema(description = "Enable B2B ProtectedAPI authentication (used only if platform = 'CPI', requires enableApiMgmtAccess = true)")
    protected Boolean enableB2bProtectedApiAuth;

}
