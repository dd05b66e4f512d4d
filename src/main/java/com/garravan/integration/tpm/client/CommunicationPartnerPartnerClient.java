package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSignatureVerificationConfigurationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.integration.tpm.enumtypes.CloudTpmObjectType;

import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * Trading partner profiles of Cloud TPM (/api/1.0/partners).
 */
public class CommunicationPartnerPartnerClient extends TpmBaseClient {

    public CommunicationPartnerPartnerClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public void createCommunication(RequestContext requestContext, String partnerId, String systemId, CreateCommunicationRequest request) {
        send(requestContext, HttpMethod.POST, "/api/1.0/partners/" + encodePath(partnerId) + "/systems/" + encodePath(systemId) + "/channels", request);
    }

    public TpmObjectDetails createPartnerProfile(RequestContext requestContext, CreateBusinessEntityRequest request) {
        return convert(send(requestContext, HttpMethod.POST, "/api/1.0/partners", request), TpmObjectDetails.class);
    }

    public void createSignatureVerificationConfiguration(RequestContext requestContext, String partnerId, CreateSignatureVerificationConfigurationRequest request) {
        send(requestContext, HttpMethod.POST, "/api/1.0/partners/" + encodePath(partnerId) + "/signatureverificationconfigurations", request);
    }

    public com.garravan.integration.tpm.entity.trading.System createSystem(RequestContext requestContext, String partnerId, CreateSystemRequest request) {
        return convert(send(requestContext, HttpMethod.POST, "/api/1.0/partners/" + encodePath(partnerId) + "/systems", request), com.garravan.integration.tpm.entity.trading.System.class);
    }

    public void deletePartnerProfile(RequestContext requestContext, String partnerId) {
        send(requestContext, HttpMethod.DELETE, "/api/1.0/partners/" + encodePath(partnerId), null);
    }

    public AggregatedTpmObject getAggregatedPartnerProfile(RequestContext requestContext, String partnerId) {
        return convertAggregated(executeGet(requestContext, "/api/1.0/partners/" + encodePath(partnerId) + "?aggregated=true"));
    }

    /**
     * The communication partner profiles of the tenant (of artifact type COMMUNICATION_PARTNER).
     */
    public List<TpmBusinessEntity> getAllMetadata(RequestContext requestContext) {
        return convertTpmObjects(executeGet(requestContext, "/api/1.0/partners?artifactType=COMMUNICATION_PARTNER"), TpmBusinessEntity.class, CloudTpmObjectType.CLOUD_COMMUNICATION_PARTNER);
    }
}
