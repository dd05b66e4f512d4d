package com.garravan.irt.common.model.enumeration;

/**
 * Origin of a B2B scenario overview preset.
 */
public enum B2BScenarioPresetType {

    STANDARD_PRESET,
    CUSTOM_PRESET;
}
