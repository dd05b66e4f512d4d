package com.garravan.irt.devops.transport.exception;

import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import lombok.extern.slf4j.Slf4j;

/**
 * Records that an object couldn't be transported because its package or artifact is locked (being
 * edited) on the target tenant: the object is skipped with a message saying what to unlock.
 */
@Slf4j
public class CpiEntityIsLockedExceptionHandler {

    public void handleException(CpiEntityIsLockedException ex,
                                ObjectTransportContext objectTransportContext,
                                String targetPackageTechnicalName,
                                String targetArtifactId) {
        log.warn("Artifact {} of package {} is locked on the target: {}", targetArtifactId, targetPackageTechnicalName, ex.getMessage());
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        objectTransportContext.setErrorMessage(String.format(
            "Artifact %s of package %s is locked on the target system (it is being edited). Unlock it and run the transport again. Cause: %s",
            targetArtifactId, targetPackageTechnicalName, ex.getMessage()
        ));
    }

    public void handlePackageException(CpiEntityIsLockedException ex,
                                       ObjectTransportContext objectTransportContext,
                                       String targetPackageTechnicalName) {
        log.warn("Package {} is locked on the target: {}", targetPackageTechnicalName, ex.getMessage());
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        objectTransportContext.setErrorMessage(String.format(
            "Package %s is locked on the target system (it is being edited). Unlock it and run the transport again. Cause: %s",
            targetPackageTechnicalName, ex.getMessage()
        ));
    }
}
