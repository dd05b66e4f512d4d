package com.garravan.irt.changetracking.apiproxypoliciesupdate;

import com.garravan.integration.common.client.BaseClient;
import com.garravan.integration.common.entity.ApiResponseFormat;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * Imports an API proxy archive (the transport format of API Management) through
 * /apiportal/api/1.0/Transport.svc/APIProxies; an existing proxy of the same name is overwritten.
 */
@Component
public class ApiProxyImportClient extends BaseClient {

    private static final String TRANSPORT_API_PROXIES = "/apiportal/api/1.0/Transport.svc/APIProxies";

    public ApiProxyImportClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public void importApiProxy(RequestContext requestContext, byte[] apiProxyArchive) {
        execute(requestContext, TRANSPORT_API_PROXIES, HttpMethod.POST, apiProxyArchive,
            MediaType.APPLICATION_OCTET_STREAM, ApiResponseFormat.ANY, String.class);
    }
}
