package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Refreshes the stored version of a Trading Partner Management object with the metadata read
 * from the tenant when only the metadata (not the content) differs.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmSynchronizationUtilsService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * Copies display name, version, external ids, the actual flag and the additional data of the
     * freshly read object onto the stored one, and updates the stored row when any of them
     * differed. Returns whether the row was updated.
     */
    public boolean updateIfNecessary(TrackedObject newTrackedObjectVersion, TrackedObject oldTrackedObjectVersion, boolean batchMode) {
        newTrackedObjectVersion.serializeAdditionalData();
        oldTrackedObjectVersion.serializeAdditionalData();
        boolean changed = false;
        if (!Objects.equals(newTrackedObjectVersion.getDisplayedName(), oldTrackedObjectVersion.getDisplayedName())) {
            oldTrackedObjectVersion.setDisplayedName(newTrackedObjectVersion.getDisplayedName());
            changed = true;
        }
        if (!Objects.equals(newTrackedObjectVersion.getVersion(), oldTrackedObjectVersion.getVersion())) {
            oldTrackedObjectVersion.setVersion(newTrackedObjectVersion.getVersion());
            changed = true;
        }
        if (!Objects.equals(newTrackedObjectVersion.getExternalId(), oldTrackedObjectVersion.getExternalId())) {
            oldTrackedObjectVersion.setExternalId(newTrackedObjectVersion.getExternalId());
            changed = true;
        }
        if (!Objects.equals(newTrackedObjectVersion.getExternalVersionId(), oldTrackedObjectVersion.getExternalVersionId())) {
            oldTrackedObjectVersion.setExternalVersionId(newTrackedObjectVersion.getExternalVersionId());
            changed = true;
        }
        if (newTrackedObjectVersion.isTpmVersionedObjectActual() != oldTrackedObjectVersion.isTpmVersionedObjectActual()) {
            oldTrackedObjectVersion.setTpmVersionedObjectActual(newTrackedObjectVersion.isTpmVersionedObjectActual());
            changed = true;
        }
        if (!Objects.equals(newTrackedObjectVersion.getAdditionalData(), oldTrackedObjectVersion.getAdditionalData())) {
            oldTrackedObjectVersion.setAdditionalData(newTrackedObjectVersion.getAdditionalData());
            changed = true;
        }
        if (changed) {
            log.debug("Updating metadata of {} {}", oldTrackedObjectVersion.getObjectType(), oldTrackedObjectVersion.getName());
            trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
        }
        return changed;
    }
}
