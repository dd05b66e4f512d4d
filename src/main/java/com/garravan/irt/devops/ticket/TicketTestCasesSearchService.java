package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.devops.ticket.dto.response.LookupTestCasesForTicketResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Finds the test cases a ticket can be tested with: those of its test suite and those recorded on
 * the systems of its landscape.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTestCasesSearchService {

    private final TestCaseDao testCaseDao;
    private final LandscapeSearchService landscapeSearchService;
    private final TicketSearchService ticketSearchService;

    public LookupTestCasesForTicketResponse lookupTestCases(String ticketId, String organizationId) {
        log.debug("#lookupTestCases: {}, {}", ticketId, organizationId);
        boolean batchMode = false;
        Ticket ticket = ticketSearchService.findTicketByIdOrTechnicalId(ticketId, organizationId, batchMode);
        LookupTestCasesForTicketResponse response = new LookupTestCasesForTicketResponse();
        Set<String> linkedTestCaseIds = new HashSet<>();
        if (ticket.getTestingTemplateId() != null) {
            linkedTestCaseIds.addAll(testCaseDao.selectTestCaseIdsByTestingTemplateId(ticket.getTestingTemplateId(), batchMode));
            if (!linkedTestCaseIds.isEmpty()) {
                TestCaseSearchCriteria criteria = new TestCaseSearchCriteria(organizationId);
                criteria.setTestCaseIds(List.copyOf(linkedTestCaseIds));
                response.setLinkedTestCases(testCaseDao.searchByCriteria(criteria, batchMode));
            }
        }
        if (ticket.getMainLandscapeId() != null) {
            Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getMainLandscapeId(), organizationId, batchMode);
            List<String> agentSystemIds = landscape == null ? List.of() : landscape.getLandscapeItems().stream()
                .map(LandscapeItem::getAgentSystemId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
            if (!agentSystemIds.isEmpty()) {
                TestCaseSearchCriteria criteria = new TestCaseSearchCriteria(organizationId);
                criteria.setAgentSystemIds(agentSystemIds);
                List<TestCase> available = testCaseDao.searchByCriteria(criteria, batchMode).stream()
                    .filter(testCase -> !linkedTestCaseIds.contains(testCase.getId()))
                    .toList();
                response.setAvailableTestCases(available);
            }
        }
        return response;
    }
}
