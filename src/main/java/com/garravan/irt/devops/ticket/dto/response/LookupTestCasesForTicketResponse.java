package com.garravan.irt.devops.ticket.dto.response;

import com.garravan.irt.common.model.TestCase;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Test cases that cover the tracked objects of a ticket: those already linked to the ticket and
 * those that could be linked.
 */
@Getter
@Setter
@ToString
public class LookupTestCasesForTicketResponse {

    private List<TestCase> linkedTestCases = new ArrayList<>();
    private List<TestCase> availableTestCases = new ArrayList<>();
}
