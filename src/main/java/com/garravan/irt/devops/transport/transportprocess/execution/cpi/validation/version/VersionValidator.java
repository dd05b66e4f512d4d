package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Refuses to replace an object on the target by an older design version unless the landscape
 * allows transporting older versions or the caller suppresses this check.
 */
@Slf4j
@Service
public class VersionValidator {

    public boolean checkIfVersionIsCompliant(ObjectTransportContext objectTransportContext,
                                             Transport transport,
                                             TransportItem prevTransportItem,
                                             TransportItem targetTransportItem,
                                             TrackedObject prevTrackedObject,
                                             TrackedObject targetTrackedObject,
                                             Integer targetVersionComparisonResult,
                                             boolean suppressExecutionWarnings) {
        if (targetVersionComparisonResult == null || targetVersionComparisonResult >= 0) {
            return true;
        }
        if (transport.getLandscape().getDeserializedAdditionalData().isAllowTransportOfOlderVersions() || suppressExecutionWarnings) {
            objectTransportContext.appendToWarningMessage(String.format(
                "Design version to import %s is less than design version %s on the target system",
                prevTrackedObject.getVersion(), targetTrackedObject.getVersion()
            ));
            return true;
        }
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        objectTransportContext.appendToErrorMessage(String.format(
            "Design version to import %s is less than design version %s of %s on the target system. "
                + "Transport of older versions isn't allowed in this landscape.",
            prevTrackedObject.getVersion(), targetTrackedObject.getVersion(), targetTrackedObject.getName()
        ));
        return false;
    }
}
