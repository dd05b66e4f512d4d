package com.garravan.integration.apimgmt.client;

import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.integration.common.client.BaseClient;
import com.garravan.integration.common.entity.ApiResponseFormat;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;

import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * API proxies of API Management (/apiportal/api/1.0/Management.svc/APIProxies).
 */
public class ApiProxyObjectClient extends BaseClient {

    private static final String MANAGEMENT = "/apiportal/api/1.0/Management.svc";
    private static final String TRANSPORT_API_PROXIES = "/apiportal/api/1.0/Transport.svc/APIProxies";

    public ApiProxyObjectClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<ApiProxyMetaData> getApiObjectMetaData(RequestContext requestContext) {
        return readODataResults(executeGet(requestContext, MANAGEMENT + "/APIProxies?$format=json"), node -> ApiProxyMetaData.builder()
            .name(text(node, "name"))
            .title(text(node, "title"))
            .version(text(node, "version"))
            .state(text(node, "state"))
            .changedBy(text(node, "changed_by"))
            .lifeCycleChangedAt(date(node, "life_cycle_changed_at"))
            .build());
    }

    /**
     * The API proxy as zip (the transport format of API Management).
     */
    public byte[] downloadApiProxy(RequestContext requestContext, String apiProxyName) {
        return executeGetBytes(requestContext, TRANSPORT_API_PROXIES + "?name=" + encode(apiProxyName));
    }

    /**
     * Imports an API proxy zip: creates the proxy of the name in the archive, or updates it.
     */
    public void uploadApiProxy(RequestContext requestContext, byte[] apiProxyArchive) {
        execute(requestContext, TRANSPORT_API_PROXIES, HttpMethod.POST, apiProxyArchive, MediaType.APPLICATION_OCTET_STREAM, ApiResponseFormat.ANY, String.class);
    }

    public void deleteApiProxy(RequestContext requestContext, String apiProxyName) {
        executeDelete(requestContext, MANAGEMENT + "/APIProxies('" + encode(apiProxyName) + "')");
    }
}
