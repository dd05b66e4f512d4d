/*
 * Registers, as Spring singletons, the client objects the rest of the program uses to call the
 * integration APIs. Each client is built from the one HttpClientsFactory injected under the
 * qualifier httpClientsFactoryForCloudIntegration, so all of them draw their HTTP clients from the
 * same factory instance. The SSO URL is resolved once in the constructor and copied into a JVM
 * system property by init. Spring runs init after construction and before any bean method of this
 * class is invoked. Every bean here except messageSenderFactory also carries the
 * @CpiIntegrationClient annotation.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.ArtifactResourcesClient;
import com.garravan.integration.cpi.client.ConfigurationsClient;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
import com.garravan.integration.cpi.client.CpiImportedArchivesClient;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiMessageMappingResourcesClient;
import com.garravan.integration.cpi.client.CpiRestAndSoapApiClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.CustomTagsConfigurationClient;
import com.garravan.integration.cpi.client.DataStoreEntriesClient;
import com.garravan.integration.cpi.client.DesignGuidelinesClient;
import com.garravan.integration.cpi.client.DiscoverContentApiClient;
import com.garravan.integration.cpi.client.EventMeshClient;
import com.garravan.integration.cpi.client.IFlowResourcesClient;
import com.garravan.integration.cpi.client.InfrastructureClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationContentWebApiClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.integration.cpi.client.OperationsClient;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.client.ScriptCollectionResourcesClient;
import com.garravan.integration.cpi.client.SecurityContentClient;
import com.garravan.irt.config.stereotype.CpiIntegrationClient;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Slf4j
public class CpiConfig {

    /**
     * Resolved from irt.sso-url, falling back to the default given in the constructor when the
     * property is set nowhere; written back to the system property of the same name in init.
     */
    private final String ssoUrl;
    /**
     * Passed unchanged to every bean below. The qualifier requires a bean named
     * httpClientsFactoryForCloudIntegration, and the context fails to start if none exists.
     */
    private final HttpClientsFactory httpClientsFactory;

    public CpiConfig(
        @Value("${irt.sso-url:https://accounts.sap.com/oauth2/authorize}") String ssoUrl,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory
    ) {
        this.ssoUrl = ssoUrl;
        this.httpClientsFactory = httpClientsFactory;
    }

    @PostConstruct
    public void init() {
        // System.setProperty overwrites any earlier value, so after startup the JVM-wide property
        // holds the value Spring resolved, for example the default URL when irt.sso-url is
        // configured nowhere. Code that reads the system property instead of Spring's environment
        // sees this value from here on.
        System.setProperty("irt.sso-url", ssoUrl);
    }

    @Bean
    @CpiIntegrationClient
    public CpiIntegrationDocumentClient cpiIntegrationDocumentClient() {
        // Spring proxies the @Bean methods of a @Configuration class, so each method runs once and
        // its client is the singleton injected everywhere. Calling the method again from inside
        // this class returns that same object rather than a second client.
        return new CpiIntegrationDocumentClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public CpiRuntimeArtifactClient cpiRuntimeArtifactClient() {
        return new CpiRuntimeArtifactClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public CpiIntegrationFlowClient cpiIntegrationFlowClient() {
        return new CpiIntegrationFlowClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public CpiValueMappingClient cpiValueMappingClient() {
        return new CpiValueMappingClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public CpiScriptCollectionClient cpiScriptCollectionClient() {
        return new CpiScriptCollectionClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public CpiMessageMappingClient cpiMessageMappingClient() {
        return new CpiMessageMappingClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public CpiFunctionLibrariesClient cpiFunctionLibrariesClient() {
        return new CpiFunctionLibrariesClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public CpiImportedArchivesClient cpiImportedArchivesClient() {
        return new CpiImportedArchivesClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public ArtifactResourcesClient artifactResourcesClient() {
        return new ArtifactResourcesClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public IFlowResourcesClient iFlowResourcesClient() {
        return new IFlowResourcesClient(httpClientsFactory);
    }

    @Deprecated
    @Bean
    @CpiIntegrationClient
    public ScriptCollectionResourcesClient scriptCollectionResourcesClient() {
        return new ScriptCollectionResourcesClient(httpClientsFactory);
    }

    @Deprecated
    @Bean
    @CpiIntegrationClient
    public CpiMessageMappingResourcesClient cpiMessageMappingResourcesClient() {
        return new CpiMessageMappingResourcesClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient() {
        return new CpiIntegrationFlowExternalConfigurationsClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public IntegrationContentClient integrationContentClient() {
        return new IntegrationContentClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public IntegrationContentWebApiClient integrationContentWebApiClient() {
        return new IntegrationContentWebApiClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public DiscoverContentApiClient discoverContentApiClient() {
        return new DiscoverContentApiClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public IntegrationPackageClient integrationPackageClient() {
        return new IntegrationPackageClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public MessageProcessingLogClient messageProcessingLogClient() {
        return new MessageProcessingLogClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public CpiRestAndSoapApiClient cpiRestAndSoapApiClient() {
        return new CpiRestAndSoapApiClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public OperationsClient operationsClient() {
        return new OperationsClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public SecurityContentClient securityContentClient() {
        return new SecurityContentClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public HttpMessageSender httpMessageSender() {
        // Built from the same factory as the API clients above, so it uses the same HTTP client
        // setup.
        return new HttpMessageSender(httpClientsFactory);
    }

    /**
     * The sender factory the test message adapters send through.
     */
    @Bean
    public MessageSenderFactory messageSenderFactory() {
        // Unlike every other bean in this class it has no @CpiIntegrationClient annotation, so
        // anything that selects beans by that annotation leaves this one out.
        return new MessageSenderFactory(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public DataStoreEntriesClient dataStoreEntriesClient() {
        return new DataStoreEntriesClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public InfrastructureClient infrastructureClient() {
        return new InfrastructureClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient() {
        return new IntegrationPackageCustomTagsClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public CustomTagsConfigurationClient customTagsConfigurationClient() {
        return new CustomTagsConfigurationClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public PartnerDirectoryClient partnerDirectoryClient() {
        return new PartnerDirectoryClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public ConfigurationsClient configurationsClient() {
        return new ConfigurationsClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public DesignGuidelinesClient designGuidelinesClient() {
        return new DesignGuidelinesClient(httpClientsFactory);
    }

    @Bean
    @CpiIntegrationClient
    public EventMeshClient eventMeshClient() {
        // Last of the client beans. A new client follows the same pattern: it takes
        // httpClientsFactory and, to be grouped with the others, the @CpiIntegrationClient
        // annotation.
        return new EventMeshClient(httpClientsFactory);
    }

}
