package com.garravan.irt.devops.transport.diff;

/**
 * Form of a comparison of the version to upload against the current target version.
 */
public enum ComparisonMode {
    PAYLOAD_DIFF,
    SIMPLIFIED_PAYLOAD_DIFF,
    BUNDLE_DIFF,
    BPMN_VIEWER,
    IFLOW_CONFIGURATION_DIFF,
    MESSAGE_MAPPING_DIFF
}
