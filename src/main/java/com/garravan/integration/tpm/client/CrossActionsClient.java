package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.crossactions.ImportRequest;
import com.garravan.integration.tpm.entity.crossactions.ImportTaskResult;

import org.springframework.http.HttpMethod;

/**
 * Archive imports (cross actions) of Cloud TPM (/api/1.0/crossactions).
 */
public class CrossActionsClient extends TpmBaseClient {

    public CrossActionsClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public String executeAgreementsArchiveImport(RequestContext requestContext, ImportRequest request) {
        return readId(send(requestContext, HttpMethod.POST, "/api/1.0/crossactions/import", request));
    }

    public ImportTaskResult getTaskStatus(RequestContext requestContext, String taskId) {
        return convert(executeGet(requestContext, "/api/1.0/crossactions/tasks/" + encodePath(taskId)), ImportTaskResult.class);
    }

    public String uploadAgreementsArchive(RequestContext requestContext, byte[] archive) {
        return readId(send(requestContext, HttpMethod.POST, "/api/1.0/crossactions/upload", archive));
    }
}
