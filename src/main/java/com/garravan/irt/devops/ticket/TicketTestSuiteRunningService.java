package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.devops.ticket.dto.response.TicketRunningResult;
import com.garravan.irt.testing.api.testcase.run.dto.RunOnCriteria;
import com.garravan.irt.testing.api.testsuite.TestSuiteServiceApi;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesRequest;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Runs the test suite of a ticket on the chosen test systems.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTestSuiteRunningService {

    private final TicketSearchService ticketSearchService;
    private final TestSuiteServiceApi testSuiteServiceApi;

    /**
     * Starts the ticket's test suite; with no run-on criteria the suite's own test systems are
     * used. Returns the id of the started run and the test case preparation warnings.
     */
    public TicketRunningResult runTicket(String ticketIdOrTechnicalTicketId,
                                         List<RunOnCriteria> runOnCriteriaList,
                                         String organizationId,
                                         boolean disableAutomaticPolling) {
        log.debug("#runTicket: {}, {}, {}, {}", ticketIdOrTechnicalTicketId, runOnCriteriaList, organizationId, disableAutomaticPolling);
        Ticket ticket = ticketSearchService.findTicketByIdOrTechnicalId(ticketIdOrTechnicalTicketId, organizationId, false);
        String testingTemplateId = ticket.getTestingTemplateId();
        if (testingTemplateId == null) {
            throw new ApplicationException(String.format("Ticket %s has no test suite to run", ticket.getTechnicalTicketId()));
        }
        RunTestSuitesRequest runTestSuitesRequest = new RunTestSuitesRequest();
        runTestSuitesRequest.setTestingTemplateIds(List.of(testingTemplateId));
        runTestSuitesRequest.setActivateChangeList(true);
        if (CollectionUtils.isNotEmpty(runOnCriteriaList)) {
            Map<String, List<RunOnCriteria>> testingTemplateIdToRunOnCriteriaList = new HashMap<>();
            testingTemplateIdToRunOnCriteriaList.put(testingTemplateId, new ArrayList<>(runOnCriteriaList));
            runTestSuitesRequest.setTestingTemplateIdToRunOnCriteriaList(testingTemplateIdToRunOnCriteriaList);
        }
        RunTestSuitesResult runTestSuitesResult = testSuiteServiceApi.runTestingTemplates(
            runTestSuitesRequest, organizationId, disableAutomaticPolling
        );
        List<String> createdRunIds = runTestSuitesResult.getCreatedTestingTemplateRunIds();
        String testingTemplateRunId = CollectionUtils.isNotEmpty(createdRunIds) ? createdRunIds.get(0) : null;
        List<String> warnings = runTestSuitesResult.getTestCasePreparationWarnings() != null
            ? new ArrayList<>(runTestSuitesResult.getTestCasePreparationWarnings())
            : new ArrayList<>();
        return new TicketRunningResult(testingTemplateRunId, warnings);
    }
}
