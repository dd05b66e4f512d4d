/*
 * Static helpers that decide whether stored agreement versions differ from remote agreement
 * metadata. They provide an ordering of remote versions, a check for one version, and a check for
 * a whole group that applies the single-version check to each remote version and also looks for
 * stored versions missing remotely.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.commons.Utils;
import com.garravan.integration.tpm.entity.AgreementLifeCycleMetadata;
import com.garravan.integration.tpm.entity.AgreementMetadata;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class AgreementVersionChangeDetector {

    /**
     * Private, so the class is used only through its static methods.
     */
    private AgreementVersionChangeDetector() {
    }

    /**
     * Comparator for agreement versions ordered by version number then by modification date.
     */
    public static Comparator<AgreementMetadata> byVersionAscending() {
        // Within the same version number, a null modification date sorts first. For example, (2,
        // null) comes before (2, t), and both come before (3, anything). A null
        // getAdministrativeData() would throw a NullPointerException.
        return Comparator
            .comparingInt(AgreementMetadata::getVersionNumber)
            .thenComparing(
                agreementVersion -> agreementVersion.getAdministrativeData().getModifiedAt(),
                Comparator.nullsFirst(Comparator.naturalOrder())
            );
    }

    /**
     * Checks whether a tracked object version needs resynchronization by comparing it with the corresponding remote agreement version.
     */
    public static boolean hasVersionChanged(TrackedObject storedVersion, AgreementMetadata serviceVersion) {
        // A deleted stored version always counts as changed, whatever the remote data says.
        if (storedVersion.isDeleted()) {
            return true;
        }
        if (!Objects.equals(
            storedVersion.getLastChangeDate(),
            serviceVersion.getAdministrativeData().getModifiedAt()
        )) {
            return true;
        }
        AgreementLifeCycleMetadata lifecycle = serviceVersion.getAgreementLifeCycleMetadata();
        // Without lifecycle metadata, matching modification dates are enough to treat the version
        // as unchanged.
        if (lifecycle == null) {
            return false;
        }
        var additionalData = storedVersion.getDeserializedAdditionalData();
        // Stored activation and update status are compared with the remote lifecycle; either
        // difference means a change.
        return additionalData.isActivated() != lifecycle.isActivated()
            || !Objects.equals(additionalData.getUpdateStatus(), lifecycle.getUpdatedStatus());
    }

    /**
     * Checks whether a group of agreement versions needs to be resynchronized.
     */
    public static boolean groupHasChange(
        List<AgreementMetadata> serviceVersions,
        List<TrackedObject> storedVersions
    ) {
        // Stored versions are keyed by external version id, which is matched against the remote
        // object id below.
        Map<String, TrackedObject> versionIdToStored = Utils.buildIdToObjectMap(
            storedVersions,
            TrackedObject::getExternalVersionId
        );

        Set<String> serviceVersionIds = new HashSet<>();
        // Returns on the first remote version that has no stored counterpart or has changed. For
        // example, with remote ids A and B and only A stored, B makes this return true.
        for (AgreementMetadata serviceVersion : serviceVersions) {
            serviceVersionIds.add(serviceVersion.getObjectId());

            TrackedObject storedVersion = versionIdToStored.get(serviceVersion.getObjectId());
            if (storedVersion == null || hasVersionChanged(storedVersion, serviceVersion)) {
                return true;
            }
        }

        // Stored versions that are no longer present remotely
        for (TrackedObject storedVersion : storedVersions) {
            // A stored version that is already deleted and missing remotely is not a change; one
            // that is not deleted and missing remotely is.
            if (!storedVersion.isDeleted()
                && !serviceVersionIds.contains(storedVersion.getExternalVersionId())
            ) {
                return true;
            }
        }
        return false;
    }
}
