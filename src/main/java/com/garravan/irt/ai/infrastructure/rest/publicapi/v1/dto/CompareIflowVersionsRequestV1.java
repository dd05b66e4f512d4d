/*
 * Request body for comparing two iFlow versions. Lombok generates the no-argument constructor and
 * accessors that JSON binding and the controller use, and both IDs must be present.
 */
package com.garravan.irt.ai.infrastructure.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CompareIflowVersionsRequestV1 {

    @NotBlank(message = "sourceVersionId is required")
    @Size(max = 255)
    @Schema(description = "Tracked object ID of the source (older) version to compare", requiredMode = Schema.RequiredMode.REQUIRED)
    private String sourceVersionId;

    @NotBlank(message = "targetVersionId is required")
    @Size(max = 255)
    @Schema(description = "Tracked object ID of the target (newer) version to compare", requiredMode = Schema.RequiredMode.REQUIRED)
    private String targetVersionId;
}
