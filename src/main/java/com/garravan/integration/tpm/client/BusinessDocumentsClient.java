package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.Interchange;
import com.garravan.integration.tpm.entity.InterchangeRequest;

import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * Business documents (interchanges) monitored by Cloud TPM (/api/1.0/businessdocuments).
 */
public class BusinessDocumentsClient extends TpmBaseClient {

    public BusinessDocumentsClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<Interchange> searchInterchanges(RequestContext requestContext, InterchangeRequest request, boolean onlyFirstPage) {
        return convertList(send(requestContext, HttpMethod.POST, "/api/1.0/businessdocuments/interchanges/search?top=" + (onlyFirstPage ? 1 : 1000), request), Interchange.class);
    }
}
