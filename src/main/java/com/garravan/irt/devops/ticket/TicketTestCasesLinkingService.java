package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.request.LinkTicketWithTestCasesRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.daowrapper.TestCaseDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Links test cases to a ticket through the ticket's test suite.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTestCasesLinkingService {

    private final TestCaseDao testCaseDao;
    private final TicketSearchService ticketSearchService;

    /**
     * Adds the linked and removes the unlinked test cases of the request from the ticket's test
     * suite; test cases of other organizations are ignored.
     */
    @Transactional
    public void linkTicketWithTestCases(String ticketId, LinkTicketWithTestCasesRequest request, String organizationId) {
        log.debug("#linkTicketWithTestCases: {}, {}, {}", ticketId, request, organizationId);
        Ticket ticket = ticketSearchService.findTicketByIdOrTechnicalId(ticketId, organizationId, false);
        String testingTemplateId = ticket.getTestingTemplateId();
        if (testingTemplateId == null) {
            throw new IllegalStateException(String.format("Ticket %s has no test suite", ticket.getTechnicalTicketId()));
        }
        List<String> alreadyLinked = testCaseDao.selectTestCaseIdsByTestingTemplateId(testingTemplateId, false);
        for (TestCase testCase : findTestCases(request.getLinkedTestCaseIds(), organizationId)) {
            if (!alreadyLinked.contains(testCase.getId())) {
                testCaseDao.addLinkToTestingTemplate(testCase.getId(), testingTemplateId);
            }
        }
        for (TestCase testCase : findTestCases(request.getUnlinkedTestCaseIds(), organizationId)) {
            if (alreadyLinked.contains(testCase.getId())) {
                testCaseDao.deleteLinkToTestingTemplate(testCase.getId(), testingTemplateId);
            }
        }
    }

    private List<TestCase> findTestCases(List<String> testCaseIds, String organizationId) {
        if (CollectionUtils.isEmpty(testCaseIds)) {
            return List.of();
        }
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        return testCaseDao.searchByCriteria(testCaseSearchCriteria, false);
    }
}
