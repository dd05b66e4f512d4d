package com.garravan.irt.devops.transport.transportprocess.domain.cpi.b2b;

import com.garravan.irt.common.model.Landscape;

/**
 * The landscape's control of payload archiving in the B2B scenarios a transport uploads: when
 * enabled, the sender and receiver interchanges archive their payload as the flags say.
 */
public record ArchivingOverride(
    boolean enableArchivingControl,
    boolean enforceSenderPayloadArchiving,
    boolean enforceReceiverPayloadArchiving
) {

    public static ArchivingOverride fromLandscapeData(Landscape.AdditionalData landscapeAdditionalData) {
        if (landscapeAdditionalData == null) {
            return new ArchivingOverride(false, false, false);
        }
        return new ArchivingOverride(
            landscapeAdditionalData.isEnableArchivingControl(),
            landscapeAdditionalData.isEnforceSenderPayloadArchiving(),
            landscapeAdditionalData.isEnforceReceiverPayloadArchiving()
        );
    }
}
