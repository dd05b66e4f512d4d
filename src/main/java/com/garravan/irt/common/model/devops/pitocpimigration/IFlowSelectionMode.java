package com.garravan.irt.common.model.devops.pitocpimigration;

/**
 * How the iFlows of a new agreement are chosen.
 */
public enum IFlowSelectionMode {

    NONE,
    COPY,
    REUSE;
}
