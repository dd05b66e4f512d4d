package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apihub;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectVersionWriter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the synchronized versions of API Hub objects (API packages and the APIs in them).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiHubObjectService {

    private final TrackedObjectVersionWriter trackedObjectVersionWriter;

    /**
     * changedApiPackageNames is null for packages themselves; for the other objects it holds the
     * packages created, updated or deleted earlier in the same run.
     */
    @Transactional
    public CttObjectSynchronizationResult syncApiHubObject(
        Agent agent,
        ObjectVersionsPair objectVersionsPair,
        ProductLicense productLicense,
        Set<String> changedApiPackageNames
    ) throws IOException {
        log.trace("#syncApiHubObject: pair={}, changed packages={}", objectVersionsPair, changedApiPackageNames);
        return trackedObjectVersionWriter.writeVersion(objectVersionsPair, agent, productLicense, true);
    }
}
