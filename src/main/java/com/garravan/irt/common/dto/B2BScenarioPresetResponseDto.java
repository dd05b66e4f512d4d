package com.garravan.irt.common.dto;

import com.garravan.irt.common.model.enumeration.B2BScenarioPresetType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A stored B2B scenario preset as shown to the user; only custom presets are editable.
 */
@Getter
@Setter
@ToString
public class B2BScenarioPresetResponseDto {

    private String id;
    private String b2bScenarioPresetName;
    private B2BScenarioPresetType b2bScenarioPresetType;
    private List<String> b2bScenarioColumns;
    private boolean editable;
    private boolean organizationDefaultEnabled;
}
