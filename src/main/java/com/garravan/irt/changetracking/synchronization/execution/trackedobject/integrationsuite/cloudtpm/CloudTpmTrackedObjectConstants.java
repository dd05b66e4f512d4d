package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.integration.tpm.enumtypes.CloudTpmObjectType;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * How the object kinds of Cloud Trading Partner Management map to tracked object types: both the
 * kinds objects refer to each other by (TpmObjectType) and the kinds objects are read as
 * (CloudTpmObjectType) are keys of TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE.
 */
public final class CloudTpmTrackedObjectConstants {

    public static final Map<Enum<?>, TrackedObjectType> TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE;

    public static final Map<TrackedObjectType, TpmObjectType> TRACKED_OBJECT_TYPE_TO_TPM_OBJECT_TYPE;

    static {
        Map<TpmObjectType, TrackedObjectType> referenceTypes = new EnumMap<>(TpmObjectType.class);
        referenceTypes.put(TpmObjectType.AGREEMENT, TrackedObjectType.CLOUD_AGREEMENT);
        referenceTypes.put(TpmObjectType.AGREEMENT_TEMPLATE, TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE);
        referenceTypes.put(TpmObjectType.B2B_SCENARIO, TrackedObjectType.CLOUD_B2B_SCENARIO);
        referenceTypes.put(TpmObjectType.COMPANY_PROFILE, TrackedObjectType.CLOUD_COMPANY_PROFILE);
        referenceTypes.put(TpmObjectType.SUBSIDIARY, TrackedObjectType.CLOUD_SUBSIDIARY);
        referenceTypes.put(TpmObjectType.TRADING_PARTNER, TrackedObjectType.CLOUD_TRADING_PARTNER);
        referenceTypes.put(TpmObjectType.PD_PARTNER, TrackedObjectType.PD_PARTNER);
        referenceTypes.put(TpmObjectType.MIG, TrackedObjectType.CLOUD_MIG);
        referenceTypes.put(TpmObjectType.MAG, TrackedObjectType.CLOUD_MAG);

        Map<Enum<?>, TrackedObjectType> toTrackedObjectType = new HashMap<>(referenceTypes);
        for (CloudTpmObjectType cloudTpmObjectType : CloudTpmObjectType.values()) {
            toTrackedObjectType.put(cloudTpmObjectType, TrackedObjectType.valueOf(cloudTpmObjectType.name()));
        }
        TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE = Map.copyOf(toTrackedObjectType);

        Map<TrackedObjectType, TpmObjectType> toTpmObjectType = new EnumMap<>(TrackedObjectType.class);
        referenceTypes.forEach((tpmObjectType, trackedObjectType) -> toTpmObjectType.put(trackedObjectType, tpmObjectType));
        TRACKED_OBJECT_TYPE_TO_TPM_OBJECT_TYPE = Map.copyOf(toTpmObjectType);
    }

    private CloudTpmTrackedObjectConstants() {
    }
}
