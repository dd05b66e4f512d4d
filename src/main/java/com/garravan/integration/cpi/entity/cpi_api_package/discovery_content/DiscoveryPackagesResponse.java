package com.garravan.integration.cpi.entity.cpi_api_package.discovery_content;

import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;

import java.util.List;

/**
 * One page of Discover packages and the total count the server reported.
 */
public record DiscoveryPackagesResponse(List<IntegrationPackage> discoveryPackages, int totalCount) {
}
