package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSignatureVerificationConfigurationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.enumtypes.CloudTpmObjectType;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;

import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * Identifiers, systems and channels of trading partner profiles in Cloud TPM.
 */
public class TradingPartnerClient extends TpmBaseClient {

    public TradingPartnerClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public void createIdentifier(RequestContext requestContext, String partnerId, CreateIdentifierRequest request) {
        send(requestContext, HttpMethod.POST, "/api/1.0/partners/" + encodePath(partnerId) + "/identifiers", request);
    }

    public List<Channel> getPartnerProfileChannels(RequestContext requestContext, String partnerId, String systemId) {
        return convertList(executeGet(requestContext, "/api/1.0/partners/" + encodePath(partnerId) + "/systems/" + encodePath(systemId) + "/channels"), Channel.class);
    }

    public List<Identifier> getPartnerProfileIdentifiers(RequestContext requestContext, String partnerId) {
        return convertList(executeGet(requestContext, "/api/1.0/partners/" + encodePath(partnerId) + "/identifiers"), Identifier.class);
    }

    public List<com.garravan.integration.tpm.entity.trading.System> getPartnerProfileSystems(RequestContext requestContext, String partnerId) {
        return convertList(executeGet(requestContext, "/api/1.0/partners/" + encodePath(partnerId) + "/systems"), com.garravan.integration.tpm.entity.trading.System.class);
    }

    /**
     * The trading partner profiles of the tenant (of artifact type TRADING_PARTNER).
     */
    public List<TpmBusinessEntity> getAllMetadata(RequestContext requestContext) {
        return convertTpmObjects(executeGet(requestContext, "/api/1.0/partners?artifactType=TRADING_PARTNER"), TpmBusinessEntity.class, CloudTpmObjectType.CLOUD_TRADING_PARTNER);
    }

    /**
     * A trading partner profile with its systems, identifiers and parameters.
     */
    public AggregatedTpmObject getAggregatedPartnerProfile(RequestContext requestContext, String partnerId) {
        return convertAggregated(executeGet(requestContext, "/api/1.0/partners/" + encodePath(partnerId) + "?aggregated=true"));
    }

    public TpmObjectDetails createPartnerProfile(RequestContext requestContext, CreateBusinessEntityRequest request) {
        return convert(send(requestContext, HttpMethod.POST, "/api/1.0/partners", request), TpmObjectDetails.class);
    }

    public void deletePartnerProfile(RequestContext requestContext, String partnerId) {
        send(requestContext, HttpMethod.DELETE, "/api/1.0/partners/" + encodePath(partnerId), null);
    }

    public com.garravan.integration.tpm.entity.trading.System createSystem(RequestContext requestContext, String partnerId, CreateSystemRequest request) {
        return convert(send(requestContext, HttpMethod.POST, "/api/1.0/partners/" + encodePath(partnerId) + "/systems", request),
            com.garravan.integration.tpm.entity.trading.System.class);
    }

    public void createCommunication(RequestContext requestContext, String partnerId, String systemId, CreateCommunicationRequest request) {
        send(requestContext, HttpMethod.POST, "/api/1.0/partners/" + encodePath(partnerId) + "/systems/" + encodePath(systemId) + "/channels", request);
    }

    public void createSignatureVerificationConfiguration(RequestContext requestContext, String partnerId, CreateSignatureVerificationConfigurationRequest request) {
        send(requestContext, HttpMethod.POST, "/api/1.0/partners/" + encodePath(partnerId) + "/signatureverificationconfigurations", request);
    }
}
