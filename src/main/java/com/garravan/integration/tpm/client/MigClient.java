package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObject;
import com.garravan.integration.tpm.entity.integrationadvisory.MigVersion;
import com.garravan.integration.tpm.enumtypes.CloudTpmObjectType;

import java.util.List;

/**
 * Message implementation guidelines (MIGs) of Integration Advisor (/api/1.0/migs).
 */
public class MigClient extends TpmBaseClient {

    public MigClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<IntegrationAdvisoryObject> getAllLatestMetadata(RequestContext requestContext) {
        return convertTpmObjects(executeGet(requestContext, "/api/1.0/migs"), IntegrationAdvisoryObject.class, CloudTpmObjectType.CLOUD_MIG);
    }

    public List<MigVersion> getMigVersions(RequestContext requestContext, String migId) {
        return convertVersions(executeGet(requestContext, "/api/1.0/migs/" + encodePath(migId) + "/versions"), MigVersion.class, CloudTpmObjectType.CLOUD_MIG);
    }

    public String getMigVersionInfoById(RequestContext requestContext, String migVersionId) {
        return executeGet(requestContext, "/api/1.0/migversions/" + encodePath(migVersionId));
    }

    public String getRawById(RequestContext requestContext, String migVersionId) {
        return executeGet(requestContext, "/api/1.0/migversions/" + encodePath(migVersionId) + "?export=true");
    }
}
