package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 view of a test suite.
 */
@Getter
@Setter
@ToString
public class TestingTemplateV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String title;
    private Date creationDate;
    private String createdBy;
    private boolean scheduled;
    private boolean emailNotification;
    private boolean useDefaultTestSystems;
}
