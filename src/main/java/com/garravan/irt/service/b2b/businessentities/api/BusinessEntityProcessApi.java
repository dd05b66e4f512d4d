package com.garravan.irt.service.b2b.businessentities.api;

/**
 * Starts business entity processes (creation, deletion, communications creation) in the
 * background; each call returns the id of the process.
 */
public interface BusinessEntityProcessApi {

    String createBusinessEntity(CreateBusinessEntityWithComponentsRequest request);

    String deleteBusinessEntity(DeleteBusinessEntityRequest request);

    String createCommunications(CreateCommunicationsBusinessEntityRequest request);
}
