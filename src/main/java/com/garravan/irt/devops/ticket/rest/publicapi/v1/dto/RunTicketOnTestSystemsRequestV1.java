package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.testing.api.testcase.run.dto.RunOnCriteria;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Test systems the test cases of a ticket are run on.
 */
@Getter
@Setter
@ToString
public class RunTicketOnTestSystemsRequestV1 {

    @Schema(description = "System ids of the agents the test cases run on; all test systems of the ticket when empty.")
    private List<String> testSystemIds = new ArrayList<>();

    @Schema(hidden = true)
    private List<RunOnCriteria> runOnCriteriaList = new ArrayList<>();

    /**
     * Builds the run-on criteria from the test system ids, one per id.
     */
    public void convertTestSystemIdsToRunOnCriteriaList() {
        List<RunOnCriteria> criteria = new ArrayList<>();
        if (testSystemIds != null) {
            for (String testSystemId : testSystemIds) {
                criteria.add(RunOnCriteria.builder().testSystemId(testSystemId).build());
            }
        }
        runOnCriteriaList = criteria;
    }
}
