package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Approval or decline of a transport's import into the landscape item that requires approval.
 */
@Getter
@Setter
@ToString
public class ProcessApprovalRequestV1 {

    @Schema(description = "True approves the transport, false declines it", requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean approved;

    @Schema(nullable = true, description = "Comment of the reviewer")
    private String comment;

    @Schema(defaultValue = "false", description = "When true, the approval is processed in the background")
    private boolean async;

    @Schema(defaultValue = "false", description = "When true and the transport is approved, its import starts right away")
    private boolean importAfterApproval;
}
