package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Id of the test suite run started for a ticket.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RunTicketResponseV1 {
    private String testingTemplateRunId;
}
