package com.garravan.irt.common.model.enumeration;

/**
 * Whether the chosen run steps are included or excluded.
 */
public enum RunStepsSelectionStrategy {

    INCLUDE_RUN_STEPS,
    EXCLUDE_RUN_STEPS;
}
