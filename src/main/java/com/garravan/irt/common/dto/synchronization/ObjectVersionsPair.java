/*
 * Carries one tracked object's new and old versions through synchronization, along with the
 * outcome type, external package id, artifact resources, an error message and TPM agreement and
 * certificate lists. The type starts as OBJECT_IS_NOT_UPDATED until a setter changes it. toString
 * summarizes the pair from whichever version is present.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.tpm.entity.AgreementMetadata;
import com.garravan.integration.tpm.entity.TpmCertificate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
public class ObjectVersionsPair {

    public enum Type {
        OBJECT_IS_CREATED,
        OBJECT_IS_UPDATED,
        OBJECT_IS_NOT_UPDATED,
        OBJECT_IS_DELETED,
        UNDEFINED
    }

    private Type type = Type.OBJECT_IS_NOT_UPDATED;

    private TrackedObject newVersionObject;
    private TrackedObject oldVersionObject;

    private String externalPackageId;

    private ArtifactResources artifactResources;

    private String errorMessage;

    private List<AgreementMetadata> cloudAgreementVersions;
    private List<TpmCertificate> tpmBusinessEntityCertificates;

    /**
     * Fixed-size list built by Arrays.asList, so add and remove throw
     * UnsupportedOperationException.
     */
    public static final List<Type> ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION = Arrays.asList(Type.OBJECT_IS_CREATED, Type.OBJECT_IS_UPDATED);

    /**
     * Leaves type at its default, so callers set the outcome separately.
     */
    public ObjectVersionsPair(TrackedObject newVersionObject, TrackedObject oldVersionObject) {
        this.newVersionObject = newVersionObject;
        this.oldVersionObject = oldVersionObject;
    }

    @Override
    public String toString() {
        // Name and type come from the new version when present, otherwise from the old one; if
        // both are null this throws NullPointerException.
        String objectName = newVersionObject != null ? newVersionObject.getName() : oldVersionObject.getName();
        TrackedObjectType objectType = newVersionObject != null ? newVersionObject.getObjectType() : oldVersionObject.getObjectType();
        return "ObjectVersionsPair{" +
            "type=" + type +
            ", objectType=" + objectType +
            ", objectName=" + objectName +
            ", externalPackageId='" + externalPackageId + '\'' +
            ", errorMessage='" + errorMessage + '\'' +
            '}';
    }
}
