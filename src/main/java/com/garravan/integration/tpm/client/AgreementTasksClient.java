package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.agreement_tasks.AgreementTaskResponse;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;

/**
 * Deployment tasks of agreements in Cloud TPM (/api/1.0/agreements/{id}/...).
 */
public class AgreementTasksClient extends TpmBaseClient {

    public AgreementTasksClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public AgreementTaskResponse checkAgreementStatus(RequestContext requestContext, String taskId) {
        return convert(executeGet(requestContext, "/api/1.0/tasks/" + encodePath(taskId)), AgreementTaskResponse.class);
    }

    public AgreementTaskResponse deployAgreement(RequestContext requestContext, String agreementId) {
        return convert(send(requestContext, HttpMethod.POST, "/api/1.0/agreements/" + encodePath(agreementId) + "/deploy", null), AgreementTaskResponse.class);
    }

    public AgreementTaskResponse undeployAgreement(RequestContext requestContext, String agreementId) {
        return convert(send(requestContext, HttpMethod.POST, "/api/1.0/agreements/" + encodePath(agreementId) + "/undeploy", null), AgreementTaskResponse.class);
    }

    public AgreementTaskResponse redeployAgreement(RequestContext requestContext, String agreementId, List<String> transactionIds) {
        return convert(send(requestContext, HttpMethod.POST, "/api/1.0/agreements/" + encodePath(agreementId) + "/redeploy", Map.of("transactionIds", transactionIds)), AgreementTaskResponse.class);
    }
}
