package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.AgreementMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.enumtypes.CloudTpmObjectType;

import java.util.List;

import org.json.JSONObject;
import org.springframework.http.HttpMethod;

/**
 * The B2B scenarios of agreements in Cloud TPM (/api/1.0/agreements/{id}/b2bscenarios).
 */
public class B2BScenarioClient extends TpmBaseClient {

    public B2BScenarioClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<B2BScenarioMetadata> getB2BScenariosForAgreement(RequestContext requestContext, AgreementMetadata agreement) {
        return convertTpmObjects(executeGet(requestContext, "/api/1.0/agreements/" + encodePath(agreement.getObjectId()) + "/b2bscenarios"), B2BScenarioMetadata.class, CloudTpmObjectType.CLOUD_B2B_SCENARIO);
    }

    public JSONObject getB2BScenariosForAgreementAsJsonObject(RequestContext requestContext, String agreementVersionId) {
        return new JSONObject(executeGet(requestContext, "/api/1.0/agreements/" + encodePath(agreementVersionId) + "/b2bscenarios"));
    }

    public void updateB2BScenario(RequestContext requestContext, String agreementVersionId, String b2bScenarioDetailsId, String payload) {
        send(requestContext, HttpMethod.PUT, "/api/1.0/agreements/" + encodePath(agreementVersionId) + "/b2bscenarios/" + encodePath(b2bScenarioDetailsId), payload);
    }
}
