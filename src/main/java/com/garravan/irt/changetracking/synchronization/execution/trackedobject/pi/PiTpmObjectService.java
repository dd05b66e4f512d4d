package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectVersionWriter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the synchronized versions of the Trading Partner Management objects of a PI/PO system.
 */
@Service
@RequiredArgsConstructor
public class PiTpmObjectService {

    private final TrackedObjectVersionWriter trackedObjectVersionWriter;

    @Transactional
    public CttObjectSynchronizationResult syncTpmObject(Agent agent, ObjectVersionsPair objectVersionsPair, ProductLicense productLicense) throws IOException {
        return trackedObjectVersionWriter.writeVersion(objectVersionsPair, agent, productLicense, true);
    }
}
