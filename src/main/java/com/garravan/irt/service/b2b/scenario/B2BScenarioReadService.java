/*
 * Reads B2B scenario integration objects, either as a page of search results or as one scenario by
 * id. Both paths first check the organization's B2B license end date through LicenseService. The
 * search path also checks that any given agent belongs to the organization and runs on CPI. It
 * then turns the search service's total count into page figures for B2BScenarioSearchResult.
 */
package com.garravan.irt.service.b2b.scenario;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.testingtool.dto.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.LicenseService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class B2BScenarioReadService {

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final LicenseService licenseService;
    private final AgentDao agentDao;

    public B2BScenarioSearchResult searchB2BScenarios(IntegrationObjectFilter filter, String organizationId) {
        int limit = filter.getCountOfObjectsOnPage();
        int offset = filter.getCountOfSkippedObjects();

        // Paging values are checked before the license check and agent lookup, so a negative value
        // fails without any service call.
        if (limit < 0 || offset < 0) {
            throw new IllegalArgumentException(String.format(
                "limit and offset must not be negative (limit = %d, offset = %d)", limit, offset
            ));
        }

        licenseService.validateB2BLicenseEndDate(organizationId);
        validateAgentIsCpiIfPresent(filter.getAgentId(), organizationId);

        GetIntegrationObjectsByFilterResponse response = integrationObjectSearchService.getIntegrationObjectsByFilter(filter);
        List<IntegrationObject> page = response.getIntegrationObjects();
        int totalCount = response.getTotalCountOfIntegrationObjects();
        // With limit 20 and 45 matches, totalPages is ceil(45 / 20) = 3; a limit of 0 is treated
        // as one unbounded page, giving 1 page when anything matched and 0 otherwise.
        int totalPages = limit == 0 ? (totalCount == 0 ? 0 : 1) : (int) Math.ceil((double) totalCount / limit);
        // Page numbers are 1-based and derived from offset: offset 40 with limit 20 gives 40 / 20
        // + 1 = 3, and an unaligned offset of 30 rounds down to page 2. An empty page, such as one
        // from an offset past the last match, reports page 0.
        int pageNumber = page.isEmpty() ? 0 : (limit == 0 ? 1 : offset / limit + 1);
        return new B2BScenarioSearchResult(page, totalCount, pageNumber, totalPages);
    }

    public IntegrationObject getB2BScenario(String integrationObjectId, String organizationId) {
        licenseService.validateB2BLicenseEndDate(organizationId);

        // The criteria are scoped to the organization and ask for exactly this id, only
        // non-deleted B2B scenarios, with object data initialised.
        IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(organizationId);
        criteria.setIntegrationObjectIds(List.of(integrationObjectId));
        criteria.setObjectType(IntegrationObjectType.B2B_SCENARIO);
        criteria.setDeleted(false);
        criteria.setInitObjectData(true);

        IntegrationObject integrationObject = integrationObjectSearchService.getSingleObjectByCriteria(criteria, true, false);
        if (integrationObject == null) {
            throw new ObjectNotFoundException(String.format("Can't find B2B scenario by integration object id %s", integrationObjectId));
        }

        return integrationObject;
    }

    private void validateAgentIsCpiIfPresent(String agentId, String organizationId) {
        // A null or empty agent id means no agent filter, so no lookup happens. Because the lookup
        // is scoped to the organization, an agent that belongs to another organization is reported
        // as not found.
        if (StringUtils.isEmpty(agentId)) {
            return;
        }

        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new IllegalArgumentException(String.format("Cannot find agent with id %s", agentId));
        }
        if (!agent.getPlatform().isCpi()) {
            throw new IllegalArgumentException(String.format(
                "B2B scenarios exist only on CPI agents, but agent %s has platform %s", agentId, agent.getPlatform()
            ));
        }
    }

}
