package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.WebApiAccessMode;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import tools.jackson.core.JacksonException;

/**
 * A connected system (an agent): a PI/PO system, a Cloud Integration tenant, an API Management or
 * API Hub tenant. Connection data is kept in columns; everything else is JSON in additionalData.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class Agent extends AbstractEntity {

    /**
     * Value written over secrets by replacePasswordByStub, so stored secrets are not handed out.
     */
    public static final String PWD_STUB = "SECURED";

    private String organizationId;

    private String systemId;

    private Platform platform;

    private String host;

    private Integer port;

    private Protocol protocol;

    private String username;

    @ToString.Exclude
    private String password;

    private boolean virtual;

    private boolean hasConfidentialData;

    private boolean securedTestSystem;

    @ToString.Exclude
    private String additionalData;

    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    /**
     * Certificate loaded with the agent for SAP Passport log-on; not stored with the agent.
     */
    @JsonIgnore
    @ToString.Exclude
    private Certificate sapPassportCertificate;

    /**
     * Set by the client on an update to force the cached HTTP client of the agent to be rebuilt.
     */
    private boolean resetHttpClientForcibly;

    /**
     * Builds protocol://host[:port]; a null port is left out.
     */
    public static String buildUrl(Protocol protocol, String host, Integer port) {
        String scheme = protocol != null ? protocol.name() : Protocol.https.name();
        return port != null ? String.format("%s://%s:%d", scheme, host, port) : String.format("%s://%s", scheme, host);
    }

    /**
     * A null agent is ignored. The password and every stored secret are replaced by PWD_STUB.
     */
    public static void replacePasswordByStub(Agent agent) {
        if (agent == null) {
            return;
        }
        agent.setPassword(stubIfPresent(agent.getPassword()));
        AdditionalData data = agent.getDeserializedAdditionalData();
        data.setClientSecret(stubIfPresent(data.getClientSecret()));
        data.setPublicApiClientSecret(stubIfPresent(data.getPublicApiClientSecret()));
        data.setApiMgmtPublicApiClientSecret(stubIfPresent(data.getApiMgmtPublicApiClientSecret()));
        data.setIdpApiClientSecret(stubIfPresent(data.getIdpApiClientSecret()));
        data.setGitPassword(stubIfPresent(data.getGitPassword()));
        if (data.getEventMeshMessageClientSettings() != null) {
            for (EventMeshMessageClientSettings settings : data.getEventMeshMessageClientSettings()) {
                settings.setClientSecret(stubIfPresent(settings.getClientSecret()));
            }
        }
        agent.serializeAdditionalData();
    }

    public static void replacePasswordByStub(List<Agent> agents) {
        if (CollectionUtils.isEmpty(agents)) {
            return;
        }
        for (Agent agent : agents) {
            replacePasswordByStub(agent);
        }
    }

    private static String stubIfPresent(String secret) {
        return StringUtils.isNotEmpty(secret) ? PWD_STUB : secret;
    }

    @Override
    public String getEntityTitle() {
        return systemId;
    }

    /**
     * The agent itself, for method references that map an agent list to an id-to-agent map.
     */
    @JsonIgnore
    public Agent getSelf() {
        return this;
    }

    public String getUrl() {
        return buildUrl(protocol, host, port);
    }

    /**
     * The URL without the port when it is the default one of the protocol (443 for https, 80 for
     * http).
     */
    public String getUrlRemovingDefaultPortIfNecessary() {
        boolean defaultPort = port == null
            || (Protocol.https.equals(protocol) && port == 443)
            || (Protocol.http.equals(protocol) && port == 80);
        return buildUrl(protocol, host, defaultPort ? null : port);
    }

    /**
     * Path prefix of the Cloud Integration web UI: "/itspaces" on Neo tenants, empty on Cloud
     * Foundry tenants.
     */
    @JsonIgnore
    public String getItspacesPrefix() {
        return CloudPlatformType.NEO.equals(getDeserializedAdditionalData().getCloudPlatformType()) ? "/itspaces" : "";
    }

    public boolean isIntegrationSuite() {
        return getDeserializedAdditionalData().isIntegrationSuite();
    }

    @JsonIgnore
    public String getDefaultRuntimeLocationId() {
        return getDeserializedAdditionalData().getDefaultRuntimeLocationId();
    }

    @JsonIgnore
    public String getSapPassportCertificateId() {
        return getDeserializedAdditionalData().getSapPassportCertificateId();
    }

    /**
     * Name of the identity provider the tool acts as for this tenant; null unless a custom IdP is
     * used.
     */
    @JsonIgnore
    public String getIdpName() {
        return getDeserializedAdditionalData().isUseCustomIdp() ? String.format("garravan-irt-%s", getId()) : null;
    }

    /**
     * The edge integration cell with the given runtime location id, or null.
     */
    public EdgeIntegrationCellSettings getEdgeIntegrationCellSettingsByRuntimeLocationId(String runtimeLocationId) {
        for (EdgeIntegrationCellSettings settings : getDeserializedAdditionalData().getEdgeIntegrationCellSettings()) {
            if (StringUtils.equals(settings.getRuntimeLocationId(), runtimeLocationId)) {
                return settings;
            }
        }
        return null;
    }

    /**
     * JCo properties of a dual-stack PI system, parsed from the properties text in additional data.
     */
    @JsonIgnore
    public Properties getDualStackProperties() {
        Properties properties = new Properties();
        String source = getDeserializedAdditionalData().getDualStackPropertiesContent();
        if (StringUtils.isNotBlank(source)) {
            try {
                properties.load(new StringReader(source));
            } catch (IOException ex) {
                throw new DataDeserializationException("Cannot read dual stack properties of agent " + systemId, ex);
            }
        }
        return properties;
    }

    /**
     * PI/PO systems always log on with user and password; cloud tenants only when they use basic
     * authentication or S-user access to the web API.
     */
    public boolean usernameAndPasswordMustBeProvided() {
        if (!Platform.CPI.equals(platform) && !Platform.API_MANAGEMENT.equals(platform) && !Platform.API_HUB.equals(platform)) {
            return true;
        }
        AdditionalData data = getDeserializedAdditionalData();
        return !AuthenticationType.OAUTH.equals(data.getAuthenticationType())
            || data.getWebApiAccessMode() == null
            || WebApiAccessMode.S_USER.equals(data.getWebApiAccessMode());
    }

    public ConnectionProperties toConnectionProperties() {
        return ConnectionProperties.builder()
            .protocol(protocol != null ? protocol.name() : null)
            .host(host)
            .port(port != null ? String.valueOf(port) : null)
            .username(username)
            .password(password)
            .build();
    }

    /**
     * Parsed lazily and cached; a null string gives an empty AdditionalData.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the cached object back into additionalData.
     */
    public void serializeAdditionalData() {
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for Agent model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Agent model.", serializedAdditionalData), ex);
        }
    }

    /**
     * Cloud Integration environment of a tenant.
     */
    public enum CloudPlatformType {
        NEO,
        CLOUD_FOUNDRY
    }

    /**
     * Purpose of the tenant in a B2B landscape; the title matches the system purpose in Cloud TPM.
     */
    @Getter
    public enum B2BPurpose {
        DEV("Development"),
        TEST("Test"),
        PROD("Production");

        private final String title;

        B2BPurpose(String title) {
            this.title = title;
        }
    }

    /**
     * Which B2B package the test cases of B2B scenarios are run with.
     */
    public enum B2BPackageForTestCaseRunning {
        STANDARD_PACKAGE,
        COPIED_PACKAGE
    }

    /**
     * Settings of an edge integration cell (a runtime location) of the tenant.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EdgeIntegrationCellSettings implements Serializable {

        private String runtimeLocationId;

        private String cloudConnectorLocationId;

        private boolean onPremise;
    }

    /**
     * OAuth client of the tenant for one Event Mesh component.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EventMeshMessageClientSettings implements Serializable {

        private EventMeshComponent eventMeshComponent;

        /**
         * Base url of the component's API (messaging or management) and the url of its OAuth token service.
         */
        private String url;

        private String tokenUrl;

        private String clientId;

        @ToString.Exclude
        private String clientSecret;

        public enum EventMeshComponent {
            MESSAGING,
            MANAGEMENT
        }
    }

    /**
     * Limits for running test cases in parts: how many run per interval and the interval's cron.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PartialTestCaseRunningSettings implements Serializable {

        private String cronExpression;

        private Integer maxNumberInOneInterval;
    }

    /**
     * Settings of a decentral adapter engine of a PI/PO system.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DecentralAdapterEngineSettings implements Serializable {

        private String decentralAdapterEngineLabel;
    }

    @Data
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {

        // PI/PO
        private ProSystemVersion proSystemVersion;
        private String defaultSplitterScenarioId;
        private ProMessagesRetrievingWay proMessagesRetrievingWay;
        private boolean useProMessagesRetrievingWayPerScenario;
        private ProMessagesDownloadingWay proMessagesDownloadingWay;
        private boolean jmsIntegrationEnabled;
        private String jmsHost;
        private Integer jmsPort;
        private boolean prodWsPollingEnabled;
        private String poolingCronExpression;
        private String timezone;
        private boolean decentralAdapterEngine;
        private DecentralAdapterEngineSettings decentralAdapterEngineSettings;
        private boolean enableDualStackRecording;
        private boolean useCpiAgentForRfcProxy;
        private String cpiAgentIdForRfcProxy;
        private String destinationName;
        private String dualStackPropertiesContent;
        private boolean synchronizeUsedSapRepositoryObjectsOnDemand;
        private String globalIcoLoggingConfiguration;
        private String globalIcoStagingConfiguration;
        private boolean onlyManualModulesAndLoggingConfigurationUpdate;

        // common
        private boolean automaticCttSynchronizationEnabled;
        private boolean processAutomaticCttSynchronizationForcibly;
        private boolean synchronizeIntegrationObjectsForcibly;
        private String synchronizationCronExpression;
        private Set<String> ignoreFiles;
        private Map<TrackedObjectType, Date> lastChangeDateByObjectTypeMap;
        private String messageProcessingHost;
        private boolean productionSystem;
        private boolean dontResolveAsDefaultTestSystem;
        private boolean usePartialTestCaseRunning;
        private PartialTestCaseRunningSettings partialTestCaseRunningSettings;

        // Cloud Integration
        private CloudPlatformType cloudPlatformType;
        private boolean integrationSuite;
        private AuthenticationType authenticationType;
        private String oauthUrl;
        private String clientId;
        @ToString.Exclude
        private String clientSecret;
        private boolean doUseOAuthForTesting;
        private String publicApiUrl;
        private String publicApiClientId;
        @ToString.Exclude
        private String publicApiClientSecret;
        private WebApiAccessMode webApiAccessMode;
        private String loginUrl;
        private String ssoUrl;
        private String samlUrl;
        private String integrationSuiteApplicationId;
        private boolean useCustomIdp;
        private boolean sapIdentityService;
        private String idpApiClientId;
        @ToString.Exclude
        private String idpApiClientSecret;
        private String certificateEntryId;
        private String privateKeyEntryId;
        private boolean useSapPassport;
        private String sapPassportCertificateId;
        private String defaultRuntimeLocationId;
        private Set<EdgeIntegrationCellSettings> edgeIntegrationCellSettings;
        private Set<EventMeshMessageClientSettings> eventMeshMessageClientSettings;
        private boolean keepIflowInTraceModeForActiveRecordingAndTesting;
        private Integer keepIflowInTraceModeTimeout;
        private boolean addScenarioDocumentation;
        private boolean enableIFlowDocumentation;
        private boolean enableIFlowDocumentationScheduler;
        private boolean enableIFlowDocumentationEmbedding;
        private boolean enableIFlowDocumentationEmbeddingScheduler;
        private String iflowDocumentationPackagesToIncludeRegex;
        private String iflowDocumentationIflowsToIncludeRegex;

        // Git
        private boolean gitIntegrationEnabled;
        private String gitRemoteUrl;
        private String branchName;
        private String gitUsername;
        @ToString.Exclude
        private String gitPassword;

        // API Management
        private boolean enableApiMgmtAccess;
        private String apiMgmtPublicApiUrl;
        private String apiMgmtPublicApiClientId;
        @ToString.Exclude
        private String apiMgmtPublicApiClientSecret;

        // B2B
        private boolean enableB2b;
        private B2BPurpose b2bPurpose;
        private boolean enableB2bFunctions;
        private B2BPackageForTestCaseRunning b2bPackageForTestCaseRunning;
        private boolean enableB2bSimulation;
        private boolean enableB2bProtectedApiAuth;

        /**
         * The system's time zone id; the JVM default when none is set.
         */
        public String getTimezone() {
            return StringUtils.isNotBlank(timezone) ? timezone : TimeZone.getDefault().getID();
        }

        @JsonIgnore
        public String getTimezoneWithoutUsingDefaultTimezone() {
            return timezone;
        }

        public Set<EdgeIntegrationCellSettings> getEdgeIntegrationCellSettings() {
            if (edgeIntegrationCellSettings == null) {
                edgeIntegrationCellSettings = new HashSet<>();
            }
            return edgeIntegrationCellSettings;
        }

        public Set<EventMeshMessageClientSettings> getEventMeshMessageClientSettings() {
            if (eventMeshMessageClientSettings == null) {
                eventMeshMessageClientSettings = new HashSet<>();
            }
            return eventMeshMessageClientSettings;
        }

        public Set<String> getIgnoreFiles() {
            if (ignoreFiles == null) {
                ignoreFiles = new HashSet<>();
            }
            return ignoreFiles;
        }

        public Map<TrackedObjectType, Date> getLastChangeDateByObjectTypeMap() {
            if (lastChangeDateByObjectTypeMap == null) {
                lastChangeDateByObjectTypeMap = new HashMap<>();
            }
            return lastChangeDateByObjectTypeMap;
        }

        public void clearLastChangeDateByObjectTypeMap() {
            getLastChangeDateByObjectTypeMap().clear();
        }
    }
}
