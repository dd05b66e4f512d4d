package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.CreateAs2InboundDecryptionConfigurationRequest;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.integration.tpm.enumtypes.CloudTpmObjectType;

import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * The company profile and its subsidiaries in Cloud TPM (/api/1.0/company).
 */
public class CompanyProfileClient extends TpmBaseClient {

    public CompanyProfileClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public void activateCompanyAs2InboundDecryptionConfiguration(RequestContext requestContext, String companyId, String userAccount) {
        send(requestContext, HttpMethod.POST, "/api/1.0/company/" + encodePath(companyId) + "/as2inbounddecryptionconfigurations/" + encodePath(userAccount) + "/activate", null);
    }

    public void activateSubsidiaryAs2InboundDecryptionConfiguration(RequestContext requestContext, String companyId, String subsidiaryId, String userAccount) {
        send(requestContext, HttpMethod.POST, "/api/1.0/company/" + encodePath(companyId) + "/subsidiaries/" + encodePath(subsidiaryId) + "/as2inbounddecryptionconfigurations/" + encodePath(userAccount) + "/activate", null);
    }

    public void createCompanyAs2InboundDecryptionConfiguration(RequestContext requestContext, String companyId, CreateAs2InboundDecryptionConfigurationRequest request) {
        send(requestContext, HttpMethod.POST, "/api/1.0/company/" + encodePath(companyId) + "/as2inbounddecryptionconfigurations", request);
    }

    public void createSubsidiaryAs2InboundDecryptionConfiguration(RequestContext requestContext, String companyId, String subsidiaryId, CreateAs2InboundDecryptionConfigurationRequest request) {
        send(requestContext, HttpMethod.POST, "/api/1.0/company/" + encodePath(companyId) + "/subsidiaries/" + encodePath(subsidiaryId) + "/as2inbounddecryptionconfigurations", request);
    }

    public void createCompanyCommunication(RequestContext requestContext, String companyId, String systemId, CreateCommunicationRequest request) {
        send(requestContext, HttpMethod.POST, "/api/1.0/company/" + encodePath(companyId) + "/systems/" + encodePath(systemId) + "/channels", request);
    }

    public void createSubsidiaryCommunication(RequestContext requestContext, String companyId, String subsidiaryId, String systemId, CreateCommunicationRequest request) {
        send(requestContext, HttpMethod.POST, "/api/1.0/company/" + encodePath(companyId) + "/subsidiaries/" + encodePath(subsidiaryId) + "/systems/" + encodePath(systemId) + "/channels", request);
    }

    public void createCompanyIdentifier(RequestContext requestContext, String companyId, CreateIdentifierRequest request) {
        send(requestContext, HttpMethod.POST, "/api/1.0/company/" + encodePath(companyId) + "/identifiers", request);
    }

    public void createSubsidiaryIdentifier(RequestContext requestContext, String companyId, String subsidiaryId, CreateIdentifierRequest request) {
        send(requestContext, HttpMethod.POST, "/api/1.0/company/" + encodePath(companyId) + "/subsidiaries/" + encodePath(subsidiaryId) + "/identifiers", request);
    }

    public com.garravan.integration.tpm.entity.trading.System createCompanySystem(RequestContext requestContext, String companyId, CreateSystemRequest request) {
        return convert(send(requestContext, HttpMethod.POST, "/api/1.0/company/" + encodePath(companyId) + "/systems", request), com.garravan.integration.tpm.entity.trading.System.class);
    }

    public com.garravan.integration.tpm.entity.trading.System createSubsidiarySystem(RequestContext requestContext, String companyId, String subsidiaryId, CreateSystemRequest request) {
        return convert(send(requestContext, HttpMethod.POST, "/api/1.0/company/" + encodePath(companyId) + "/subsidiaries/" + encodePath(subsidiaryId) + "/systems", request), com.garravan.integration.tpm.entity.trading.System.class);
    }

    public TpmObjectDetails createSubsidiary(RequestContext requestContext, String companyId, CreateBusinessEntityRequest request) {
        return convert(send(requestContext, HttpMethod.POST, "/api/1.0/company/" + encodePath(companyId) + "/subsidiaries", request), TpmObjectDetails.class);
    }

    public AggregatedTpmObject getAggregatedCompany(RequestContext requestContext) {
        return convertAggregated(executeGet(requestContext, "/api/1.0/company?aggregated=true"));
    }

    public AggregatedTpmObject getAggregatedSubsidiary(RequestContext requestContext, String companyId, String subsidiaryId) {
        return convertAggregated(executeGet(requestContext, "/api/1.0/company/" + encodePath(companyId) + "/subsidiaries/" + encodePath(subsidiaryId) + "?aggregated=true"));
    }

    public List<TpmBusinessEntity> getAllSubsidiaries(RequestContext requestContext) {
        return convertTpmObjects(executeGet(requestContext, "/api/1.0/company/subsidiaries"), TpmBusinessEntity.class, CloudTpmObjectType.CLOUD_SUBSIDIARY);
    }

    public List<Channel> getCompanyChannels(RequestContext requestContext, String companyId, String systemId) {
        return convertList(executeGet(requestContext, "/api/1.0/company/" + encodePath(companyId) + "/systems/" + encodePath(systemId) + "/channels"), Channel.class);
    }

    public List<Channel> getSubsidiaryChannels(RequestContext requestContext, String companyId, String subsidiaryId, String systemId) {
        return convertList(executeGet(requestContext, "/api/1.0/company/" + encodePath(companyId) + "/subsidiaries/" + encodePath(subsidiaryId) + "/systems/" + encodePath(systemId) + "/channels"), Channel.class);
    }

    public List<Identifier> getCompanyIdentifiers(RequestContext requestContext, String companyId) {
        return convertList(executeGet(requestContext, "/api/1.0/company/" + encodePath(companyId) + "/identifiers"), Identifier.class);
    }

    public List<Identifier> getSubsidiaryIdentifiers(RequestContext requestContext, String companyId, String subsidiaryId) {
        return convertList(executeGet(requestContext, "/api/1.0/company/" + encodePath(companyId) + "/subsidiaries/" + encodePath(subsidiaryId) + "/identifiers"), Identifier.class);
    }

    public List<com.garravan.integration.tpm.entity.trading.System> getCompanySystems(RequestContext requestContext, String companyId) {
        return convertList(executeGet(requestContext, "/api/1.0/company/" + encodePath(companyId) + "/systems"), com.garravan.integration.tpm.entity.trading.System.class);
    }

    public List<com.garravan.integration.tpm.entity.trading.System> getSubsidiarySystems(RequestContext requestContext, String companyId, String subsidiaryId) {
        return convertList(executeGet(requestContext, "/api/1.0/company/" + encodePath(companyId) + "/subsidiaries/" + encodePath(subsidiaryId) + "/systems"), com.garravan.integration.tpm.entity.trading.System.class);
    }

    /**
     * The company profile (the tenant's own company) as a list of one business entity.
     */
    public List<TpmBusinessEntity> getAllMetadata(RequestContext requestContext) {
        return convertTpmObjects(executeGet(requestContext, "/api/1.0/company"), TpmBusinessEntity.class, CloudTpmObjectType.CLOUD_COMPANY_PROFILE);
    }
}
