package com.garravan.irt.devops.pitocpimigration.dto;

/**
 * The kind of iFlow a migration produces (pipeline profile, B2B scenario, local processes ...).
 */
public enum ProfileType {

    B2B_SCENARIO,
    EMBED_OPERATION_MAPPING,
    LOCAL_PROCESSES,
    PIPELINE_ALL,
    PIPELINE_INBOUND,
    PIPELINE_INBOUND_CONVERSION,
    PIPELINE_OUTBOUND,
    SINGLE_PROCESS;

    /**
     * Whether the profile routes the message to the receivers itself (B2B scenario or pipeline outbound).
     */
    public static boolean isB2bScenarioOrPipelineOutbound(ProfileType profileType) {
        return profileType == B2B_SCENARIO || profileType == PIPELINE_OUTBOUND;
    }

    /**
     * Whether the profile is the pipeline inbound processing or the inbound conversion profile.
     */
    public static boolean isPipelineInboundProcessingOrConversionProfile(ProfileType profileType) {
        return profileType == PIPELINE_INBOUND || profileType == PIPELINE_INBOUND_CONVERSION;
    }
}
