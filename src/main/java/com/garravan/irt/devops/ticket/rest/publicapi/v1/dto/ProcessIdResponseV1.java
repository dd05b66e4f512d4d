package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Id of a started asynchronous process and the link its result is polled at.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ProcessIdResponseV1 {
    private String processId;
    private String resultLink;
}
