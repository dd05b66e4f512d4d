package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.trading.Adapter;
import com.garravan.integration.tpm.entity.trading.CreateSystemTypeRequest;
import com.garravan.integration.tpm.entity.trading.Product;
import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;

import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * Infrastructure data of Cloud TPM: products, system types, type systems, adapters.
 */
public class TpmInfrastructureClient extends TpmBaseClient {

    public TpmInfrastructureClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public String createSystemType(RequestContext requestContext, CreateSystemTypeRequest request) {
        return readId(send(requestContext, HttpMethod.POST, "/api/1.0/systemtypes", request));
    }

    public List<Product> getAllProducts(RequestContext requestContext) {
        return convertList(executeGet(requestContext, "/api/1.0/products"), Product.class);
    }

    public List<SystemType> getAllSystemTypes(RequestContext requestContext) {
        return convertList(executeGet(requestContext, "/api/1.0/systemtypes"), SystemType.class);
    }

    public String getAllSystemTypesAsRawPayload(RequestContext requestContext) {
        return executeGet(requestContext, "/api/1.0/systemtypes");
    }

    public List<TypeSystem> getAllTypeSystems(RequestContext requestContext) {
        return convertList(executeGet(requestContext, "/api/1.0/typesystems"), TypeSystem.class);
    }

    public String getIdentifierSchema(RequestContext requestContext, String typeSystemId) {
        return executeGet(requestContext, "/api/1.0/typesystems/" + encodePath(typeSystemId) + "/identifierschema");
    }

    public List<Adapter> getReceiverAdapters(RequestContext requestContext) {
        return convertList(executeGet(requestContext, "/api/1.0/adapters?direction=Receiver"), Adapter.class);
    }

    public List<Adapter> getSenderAdapters(RequestContext requestContext) {
        return convertList(executeGet(requestContext, "/api/1.0/adapters?direction=Sender"), Adapter.class);
    }

    public List<TypeSystemVersion> getTypeSystemVersions(RequestContext requestContext, String typeSystemId) {
        return convertList(executeGet(requestContext, "/api/1.0/typesystems/" + encodePath(typeSystemId) + "/versions"), TypeSystemVersion.class);
    }
}
