package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.VersionNumberComparator;

import org.springframework.stereotype.Service;

/**
 * Compares the design version to import with the version of the object on the target.
 */
@Service
public class CpiObjectVersionComparator {

    private final VersionNumberComparator versionNumberComparator = new VersionNumberComparator();

    /**
     * Negative when the version to import is older than the target's, positive when newer, 0
     * when equal; null when there is no target object or either version is unknown.
     */
    public Integer compareVersions(TrackedObject versionToImport, TrackedObject targetTrackedObject) {
        if (versionToImport == null || targetTrackedObject == null
            || versionToImport.getVersion() == null || targetTrackedObject.getVersion() == null) {
            return null;
        }
        return Integer.signum(versionNumberComparator.compare(versionToImport.getVersion(), targetTrackedObject.getVersion()));
    }
}
