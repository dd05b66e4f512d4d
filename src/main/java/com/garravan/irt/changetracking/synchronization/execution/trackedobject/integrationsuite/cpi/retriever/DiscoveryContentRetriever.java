/*
 * Fetches every discovery integration package matching a fixed supported-platform filter. It makes
 * one synchronous first-page request, then fetches the remaining pages concurrently. The first
 * response's total count decides how many extra pages are needed, and each extra page runs as its
 * own asynchronous task. The method blocks until all tasks finish, then appends their results in
 * skip order after the first batch, returning the combined list with the first call's total.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.retriever;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.DiscoverContentApiClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.cpi_api_package.discovery_content.DiscoveryPackagesResponse;
import com.garravan.integration.cpi.entity.criteria.ODataParametersDto;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Retrieves all discovery integration packages.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DiscoveryContentRetriever {

    /**
     * Page size for every request, and also the threshold above which extra pages are fetched.
     */
    private static final int PAGE_SIZE = 100;

    private static final String DISCOVERY_FILTER =
        "SupportedPlatforms eq 'SAP HANA Cloud Integration' or SupportedPlatforms eq 'SAP Process Orchestration'";

    private final DiscoverContentApiClient discoverContentApiClient;

    /**
     * Retrieves all discovery integration packages using parallel pagination.
     *
     * @param requestContext the request context
     * @return response containing all discovery packages and the total count
     */
    public DiscoveryPackagesResponse getAllDiscoveryIntegrationPackages(RequestContext requestContext) {
        log.debug("#getAllDiscoveryIntegrationPackages: requestContext={}", requestContext);

        // Only this first request sets the boolean flag to true, and only its totalCount is read;
        // later pages pass false.
        ODataParametersDto initialParameters = new ODataParametersDto(DISCOVERY_FILTER, true, 0, PAGE_SIZE);
        DiscoveryPackagesResponse initialResponse =
            discoverContentApiClient.getDiscoveryIntegrationPackagesByFilter(requestContext, initialParameters);

        // A null first response returns an empty list with zero count, so no page requests are
        // made.
        if (initialResponse == null) {
            log.warn("Discovery API returned null response");
            return new DiscoveryPackagesResponse(List.of(), 0);
        }

        int totalCount = initialResponse.totalCount();
        // Presized to the reported total; the final list can still be shorter if some pages come
        // back empty.
        List<IntegrationPackage> allPackages = new ArrayList<>(totalCount);

        List<IntegrationPackage> firstBatch = initialResponse.discoveryPackages();
        if (CollectionUtils.isNotEmpty(firstBatch)) {
            allPackages.addAll(firstBatch);
        }

        // A total of 100 or less fits in the first page and returns here without any concurrent
        // work.
        if (totalCount <= PAGE_SIZE) {
            return new DiscoveryPackagesResponse(allPackages, totalCount);
        }

        List<CompletableFuture<List<IntegrationPackage>>> integrationPackageRetrievalTasks = new ArrayList<>();

        // Example: totalCount 250 yields two tasks, skip 100 size 100 and skip 200 size 50,
        // because the last size is clamped to the remainder.
        for (int start = PAGE_SIZE; start < totalCount; start += PAGE_SIZE) {
            final int batchSkip = start;
            final int batchSize = Math.min(PAGE_SIZE, totalCount - batchSkip);
            // With no executor given, supplyAsync runs on the common fork-join pool, and every
            // task shares the same request context.
            CompletableFuture<List<IntegrationPackage>> integrationPackageRetrievalTask = CompletableFuture.supplyAsync(() -> {
                ODataParametersDto pageParameters =
                    new ODataParametersDto(DISCOVERY_FILTER, false, batchSkip, batchSize);
                DiscoveryPackagesResponse response =
                    discoverContentApiClient.getDiscoveryIntegrationPackagesByFilter(requestContext, pageParameters);

                if (response != null && !CollectionUtils.isEmpty(response.discoveryPackages())) {
                    List<IntegrationPackage> batch = response.discoveryPackages();
                    log.debug(
                        "Discovery packages batch loaded: skip={}, requestedSize={}, returnedSize={}",
                        batchSkip,
                        batchSize,
                        batch.size()
                    );
                    return batch;
                }
                log.debug("Pagination returned empty batch at skip={}", batchSkip);
                // A null or empty page adds nothing instead of failing, so gaps show only as a
                // list shorter than totalCount.
                return List.<IntegrationPackage>of();
            });
            integrationPackageRetrievalTasks.add(integrationPackageRetrievalTask);
        }

        CompletableFuture<Void> allIntegrationPackageRetrievalTasks = CompletableFuture.allOf(
            integrationPackageRetrievalTasks.toArray(new CompletableFuture[0])
        );
        // Blocks until every page finishes; if any task threw, join throws a CompletionException
        // and nothing is returned.
        allIntegrationPackageRetrievalTasks.join();

        // The task list was filled in skip order, so streaming it keeps packages in page order
        // whatever order the tasks completed in; these joins no longer block.
        integrationPackageRetrievalTasks.stream()
            .map(CompletableFuture::join)
            .forEach(allPackages::addAll);

        log.debug("Loaded {} discovery packages", allPackages.size());

        return new DiscoveryPackagesResponse(allPackages, totalCount);
    }
}
