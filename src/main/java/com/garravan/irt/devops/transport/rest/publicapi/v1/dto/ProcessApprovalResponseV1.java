package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Outcome message of an approval request.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ProcessApprovalResponseV1 {

    private String message;
}
