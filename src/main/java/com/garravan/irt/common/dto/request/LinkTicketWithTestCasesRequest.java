package com.garravan.irt.common.dto.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Test cases to link to and unlink from a ticket.
 */
@Getter
@Setter
@ToString
public class LinkTicketWithTestCasesRequest {

    private List<String> linkedTestCaseIds = new ArrayList<>();
    private List<String> unlinkedTestCaseIds = new ArrayList<>();
}
