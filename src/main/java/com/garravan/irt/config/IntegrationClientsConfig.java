package com.garravan.irt.config;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.InterfaceDeterminationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.ReceiverDeterminationClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.AgreementTasksClient;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.BusinessDocumentsClient;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.CrossActionsClient;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.irt.pro.integration.directoryutils.DirectoryUtilsClient;
import com.garravan.irt.pro.util.IntegrationDirectoryWsMarshaller;
import com.garravan.irt.sapapihub.client.SapApiHubClient;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * The HTTP clients factories of cloud and on-premise systems, and the SAP clients built on them:
 * Trading Partner Management and API Management on the cloud factory, the Integration Directory
 * on the on-premise one; also the JAXB marshaller of the Integration Directory objects and the
 * JSON mappers asked for by name besides jsonObjectMapper.
 */
@Configuration
public class IntegrationClientsConfig {

    @Bean
    public HttpClientsFactory httpClientsFactoryForCloudIntegration(TlsSocketStrategy tlsSocketStrategy) {
        return new HttpClientsFactory(tlsSocketStrategy);
    }

    @Bean
    public HttpClientsFactory httpClientsFactoryForOnPremiseIntegration(TlsSocketStrategy tlsSocketStrategy) {
        return new HttpClientsFactory(tlsSocketStrategy);
    }

    @Bean("IntegrationDirectoryMarshaller")
    public Jaxb2Marshaller integrationDirectoryMarshaller() {
        IntegrationDirectoryWsMarshaller marshaller = new IntegrationDirectoryWsMarshaller();
        marshaller.setLazyInit(true);
        return marshaller;
    }

    @Bean
    public JsonMapper jsonObjectMapperWithIndentOutput(JsonMapper jsonObjectMapper) {
        return jsonObjectMapper.rebuild().enable(SerializationFeature.INDENT_OUTPUT).build();
    }

    @Bean
    public JsonMapper jsonObjectMapperWithNonNullFieldsInclusion(JsonMapper jsonObjectMapper) {
        return jsonObjectMapper.rebuild()
            .changeDefaultPropertyInclusion(inclusion -> inclusion.withValueInclusion(JsonInclude.Include.NON_NULL))
            .build();
    }

    // Trading Partner Management (cloud)

    @Bean
    public AgreementClient agreementClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new AgreementClient(factory);
    }

    @Bean
    public AgreementTasksClient agreementTasksClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new AgreementTasksClient(factory);
    }

    @Bean
    public AgreementTemplateClient agreementTemplateClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new AgreementTemplateClient(factory);
    }

    @Bean
    public B2BScenarioClient b2bScenarioClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new B2BScenarioClient(factory);
    }

    @Bean
    public BusinessDocumentsClient businessDocumentsClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new BusinessDocumentsClient(factory);
    }

    @Bean
    public CommunicationPartnerPartnerClient communicationPartnerPartnerClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new CommunicationPartnerPartnerClient(factory);
    }

    @Bean
    public CompanyProfileClient companyProfileClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new CompanyProfileClient(factory);
    }

    @Bean
    public CrossActionsClient crossActionsClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new CrossActionsClient(factory);
    }

    @Bean
    public MagClient magClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new MagClient(factory);
    }

    @Bean
    public MigClient migClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new MigClient(factory);
    }

    @Bean
    public TpmInfrastructureClient tpmInfrastructureClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new TpmInfrastructureClient(factory);
    }

    @Bean
    public TradingPartnerClient tradingPartnerClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new TradingPartnerClient(factory);
    }

    // API Management (cloud)

    @Bean
    public ApiProxyObjectClient apiProxyObjectClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new ApiProxyObjectClient(factory);
    }

    @Bean
    public KeyMapEntriesClient keyMapEntriesClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new KeyMapEntriesClient(factory);
    }

    // SAP API Business Hub (cloud)

    @Bean
    public SapApiHubClient sapApiHubClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory factory) {
        return new SapApiHubClient(factory);
    }

    // Integration Directory of PI/PO (on-premise)

    @Bean
    public BusinessComponentClient businessComponentClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory) {
        return new BusinessComponentClient(factory);
    }

    @Bean
    public BusinessSystemClient businessSystemClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory) {
        return new BusinessSystemClient(factory);
    }

    @Bean
    public ChangeListClient changeListClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory) {
        return new ChangeListClient(factory);
    }

    @Bean
    public DirectoryUtilsClient directoryUtilsClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory) {
        return new DirectoryUtilsClient(factory);
    }

    @Bean
    public CommunicationChannelClient communicationChannelClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory,
                                                                 @Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller marshaller) {
        return new CommunicationChannelClient(factory, marshaller);
    }

    @Bean
    public CommunicationPartyClient communicationPartyClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory) {
        return new CommunicationPartyClient(factory);
    }

    @Bean
    public ConfigurationScenarioClient configurationScenarioClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory) {
        return new ConfigurationScenarioClient(factory);
    }

    @Bean
    public IntegratedConfigurationClient integratedConfigurationClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory) {
        return new IntegratedConfigurationClient(factory);
    }

    @Bean
    public IntegratedConfiguration750Client integratedConfiguration750Client(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory) {
        return new IntegratedConfiguration750Client(factory);
    }

    @Bean
    public InterfaceDeterminationClient interfaceDeterminationClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory) {
        return new InterfaceDeterminationClient(factory);
    }

    @Bean
    public ReceiverAgreementClient receiverAgreementClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory) {
        return new ReceiverAgreementClient(factory);
    }

    @Bean
    public ReceiverDeterminationClient receiverDeterminationClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory) {
        return new ReceiverDeterminationClient(factory);
    }

    @Bean
    public SenderAgreementClient senderAgreementClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory factory) {
        return new SenderAgreementClient(factory);
    }
}
