package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.AgreementMetadata;
import com.garravan.integration.tpm.entity.agreement.AgreementCreationRequest;
import com.garravan.integration.tpm.entity.agreement.AgreementUpdateRequest;
import com.garravan.integration.tpm.enumtypes.CloudTpmObjectType;

import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * Trading partner agreements of Cloud TPM (/api/1.0/agreements).
 */
public class AgreementClient extends TpmBaseClient {

    public AgreementClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public AgreementMetadata createAgreement(RequestContext requestContext, AgreementCreationRequest request) {
        return convert(send(requestContext, HttpMethod.POST, "/api/1.0/agreements", request), AgreementMetadata.class);
    }

    public String createAgreementAndGetId(RequestContext requestContext, AgreementCreationRequest request) {
        return readId(send(requestContext, HttpMethod.POST, "/api/1.0/agreements", request));
    }

    public void deleteAgreement(RequestContext requestContext, String agreementId) {
        send(requestContext, HttpMethod.DELETE, "/api/1.0/agreements/" + encodePath(agreementId), null);
    }

    public List<AgreementMetadata> getAllMetadata(RequestContext requestContext) {
        return convertTpmObjects(executeGet(requestContext, "/api/1.0/agreements?versions=all"), AgreementMetadata.class, CloudTpmObjectType.CLOUD_AGREEMENT);
    }

    public List<AgreementMetadata> getLatestVersions(RequestContext requestContext) {
        return convertTpmObjects(executeGet(requestContext, "/api/1.0/agreements"), AgreementMetadata.class, CloudTpmObjectType.CLOUD_AGREEMENT);
    }

    public AgreementMetadata getSingleVersion(RequestContext requestContext, String agreementId, String versionId) {
        return convertTpmObjects(executeGet(requestContext, "/api/1.0/agreements/" + encodePath(agreementId) + "/versions/" + encodePath(versionId)), AgreementMetadata.class, CloudTpmObjectType.CLOUD_AGREEMENT)
            .stream().findFirst().orElse(null);
    }

    public void updateAgreement(RequestContext requestContext, String agreementId, AgreementUpdateRequest request) {
        send(requestContext, HttpMethod.PUT, "/api/1.0/agreements/" + encodePath(agreementId), request);
    }
}
