package com.garravan.irt.devops.ticket.dto.response;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The test suite run started for a ticket and the warnings raised while preparing its test cases.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TicketRunningResult {

    private String testingTemplateRunId;
    private List<String> testCasePreparationWarnings = new ArrayList<>();
}
