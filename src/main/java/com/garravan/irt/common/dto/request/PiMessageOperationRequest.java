package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The alert of a PI message to resend or cancel, and the agent of that PI system.
 */
@Getter
@Setter
@ToString
public class PiMessageOperationRequest {

    private String alertId;
    private String agentId;
}
