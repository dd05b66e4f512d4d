package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObject;
import com.garravan.integration.tpm.entity.integrationadvisory.MagVersion;
import com.garravan.integration.tpm.enumtypes.CloudTpmObjectType;

import java.util.List;

/**
 * Mapping guidelines (MAGs) of Integration Advisor (/api/1.0/mags).
 */
public class MagClient extends TpmBaseClient {

    public MagClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<IntegrationAdvisoryObject> getAllLatestMetadata(RequestContext requestContext) {
        return convertTpmObjects(executeGet(requestContext, "/api/1.0/mags"), IntegrationAdvisoryObject.class, CloudTpmObjectType.CLOUD_MAG);
    }

    public List<MagVersion> getMagVersions(RequestContext requestContext, String magId) {
        return convertVersions(executeGet(requestContext, "/api/1.0/mags/" + encodePath(magId) + "/versions"), MagVersion.class, CloudTpmObjectType.CLOUD_MAG);
    }

    public String getMagVersionInfoById(RequestContext requestContext, String magVersionId) {
        return executeGet(requestContext, "/api/1.0/magversions/" + encodePath(magVersionId));
    }

    public String getRawById(RequestContext requestContext, String magVersionId) {
        return executeGet(requestContext, "/api/1.0/magversions/" + encodePath(magVersionId) + "?export=true");
    }
}
