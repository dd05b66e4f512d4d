package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Integration packages: read through the workspace API, created, changed, downloaded and
 * deleted through the public API (/api/v1/IntegrationPackages).
 */
@Slf4j
public class IntegrationPackageClient extends AbstractCpiClient {

    public IntegrationPackageClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    /**
     * All packages, or those matching the OData filter (null for all).
     */
    public List<IntegrationPackage> getIntegrationPackages(RequestContext requestContext, String filter) {
        return getWorkspacePackages(requestContext, filter);
    }

    public IntegrationPackage getIntegrationPackageByTechnicalName(RequestContext requestContext, String technicalName) {
        return getIntegrationPackageByTechnicalName(requestContext, technicalName, true);
    }

    /**
     * With mustExist a missing package is an error, otherwise it gives null.
     */
    public IntegrationPackage getIntegrationPackageByTechnicalName(RequestContext requestContext, String technicalName, boolean mustExist) {
        return mustExist ? getWorkspacePackage(requestContext, technicalName) : findWorkspacePackage(requestContext, technicalName);
    }

    /**
     * Creates the package and returns its external (registry) id.
     */
    public String createIntegrationPackage(RequestContext requestContext, CreateOrUpdatePackageRequest request) {
        log.debug("#createIntegrationPackage: {}", request.getTechnicalName());
        Map<String, Object> body = toBody(request);
        body.put("Id", request.getTechnicalName());
        executePost(requestContext, API + "/IntegrationPackages", body);
        return getWorkspacePackage(requestContext, request.getTechnicalName()).getExternalId();
    }

    /**
     * Changes name, descriptions and classification of the package with the given external id.
     */
    public void updateIntegrationPackage(RequestContext requestContext, String packageExternalId, CreateOrUpdatePackageRequest request) {
        log.debug("#updateIntegrationPackage: {} ({})", request.getTechnicalName(), packageExternalId);
        executePut(requestContext, String.format("%s/IntegrationPackages('%s')", API, encode(request.getTechnicalName())), toBody(request));
    }

    public byte[] downloadPackage(RequestContext requestContext, String technicalName) {
        return executeGetBytes(requestContext, String.format("%s/IntegrationPackages('%s')/$value", API, encode(technicalName)));
    }

    public void deletePackage(String technicalName, RequestContext requestContext) {
        executeDelete(requestContext, String.format("%s/IntegrationPackages('%s')", API, encode(technicalName)));
    }

    private static Map<String, Object> toBody(CreateOrUpdatePackageRequest request) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Name", request.getDisplayName());
        body.put("ShortText", request.getShortDescription());
        body.put("Description", request.getDescription());
        body.put("Version", request.getVersion());
        body.put("Vendor", request.getVendor());
        body.put("Products", request.getProduct());
        body.put("Industries", request.getIndustry());
        body.put("Keywords", request.getKeyword());
        body.put("LineOfBusiness", request.getLineOfBusiness());
        body.put("Countries", request.getCountry());
        body.values().removeIf(java.util.Objects::isNull);
        return body;
    }
}
