package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.B2BScenarioPresetType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A saved column set (preset) of the B2B scenario overview; standard presets are shared, custom ones belong to an organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class B2BScenarioPreset extends AbstractEntity {

    private String organizationId;

    private String presetName;

    private B2BScenarioPresetType presetType;

    private String columnsPayload;

    private boolean organizationDefaultEnabled;
}
