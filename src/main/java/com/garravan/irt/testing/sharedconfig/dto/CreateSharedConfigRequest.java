package com.garravan.irt.testing.sharedconfig.dto;

import com.garravan.irt.common.model.ComparisonSettingsData;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A new shared comparison configuration for a test object, optionally narrowed to one test case,
 * message or partner.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateSharedConfigRequest {

    private String title;
    private String agentObjectId;
    private String testCaseId;
    private String message;
    private String partner;
    private ComparisonSettingsData.AdditionalData comparisonSettings;
}
