package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectVersionWriter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the synchronized versions of security content objects (credentials, key pairs, ...) of
 * a Cloud Integration tenant; the payload was read when the pair was prepared.
 */
@Service
@RequiredArgsConstructor
public class SecurityContentTrackedObjectSynchronizationService {

    private final TrackedObjectVersionWriter trackedObjectVersionWriter;

    @Transactional
    public CttObjectSynchronizationResult syncSecurityContentObject(
        ObjectVersionsPair objectVersionsPair,
        CttSynchronizationResult synchronizationResult,
        ProductLicense productLicense,
        Agent agent,
        boolean batchMode
    ) throws IOException {
        return trackedObjectVersionWriter.writeVersion(objectVersionsPair, agent, productLicense, batchMode);
    }
}
