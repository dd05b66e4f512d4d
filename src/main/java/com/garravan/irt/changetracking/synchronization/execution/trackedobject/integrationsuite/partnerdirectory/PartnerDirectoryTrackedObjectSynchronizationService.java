package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectVersionWriter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the synchronized versions of Partner Directory objects (string and binary parameters,
 * alternative partners, ...) of a Cloud Integration tenant.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PartnerDirectoryTrackedObjectSynchronizationService {

    private final TrackedObjectVersionWriter trackedObjectVersionWriter;

    @Transactional
    public CttObjectSynchronizationResult syncPartnerDirectoryObject(
        ObjectVersionsPair objectVersionsPair,
        TrackedObjectType objectType,
        CttSynchronizationResult synchronizationResult,
        ProductLicense productLicense,
        Agent agent,
        boolean batchMode
    ) throws IOException {
        log.trace("#syncPartnerDirectoryObject: objectType={}, pair={}", objectType, objectVersionsPair);
        return trackedObjectVersionWriter.writeVersion(objectVersionsPair, agent, productLicense, batchMode);
    }
}
