package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeShortInfo;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Finds the landscapes that integration objects and test cases belong to: an integration object
 * belongs to the landscapes whose systems include its agent, a test case to the landscape it was
 * created for.
 */
@Slf4j
@DomainService
@RequiredArgsConstructor
public class LandscapeLinksLookupService {

    private final IntegrationObjectDao integrationObjectDao;
    private final LandscapeDao landscapeDao;
    private final TestCaseDao testCaseDao;

    /**
     * Integration object id to the (non-archived) landscapes containing its agent.
     */
    public Map<String, List<LandscapeShortInfo>> getLandscapeLinksByIntegrationObjectIds(List<String> integrationObjectIds, String organizationId) {
        Map<String, List<LandscapeShortInfo>> result = new LinkedHashMap<>();
        if (CollectionUtils.isEmpty(integrationObjectIds)) {
            return result;
        }
        IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(organizationId);
        criteria.setIntegrationObjectIds(integrationObjectIds);
        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(criteria, false);
        Map<String, List<LandscapeShortInfo>> agentIdToLandscapes = new HashMap<>();
        for (IntegrationObject integrationObject : integrationObjects) {
            List<LandscapeShortInfo> landscapes = agentIdToLandscapes.computeIfAbsent(integrationObject.getAgentId(), agentId -> {
                LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
                landscapeSearchCriteria.setAgentId(agentId);
                landscapeSearchCriteria.setArchived(false);
                return landscapeDao.searchByCriteria(landscapeSearchCriteria, false).stream()
                    .map(landscape -> new LandscapeShortInfo(landscape.getId(), landscape.getName()))
                    .toList();
            });
            result.put(integrationObject.getId(), new ArrayList<>(landscapes));
        }
        return result;
    }

    /**
     * The distinct landscapes the given test cases were created for.
     */
    public List<LandscapeShortInfo> getLandscapeLinksByTestCaseIds(List<String> testCaseIds, String organizationId) {
        if (CollectionUtils.isEmpty(testCaseIds)) {
            return new ArrayList<>();
        }
        TestCaseSearchCriteria criteria = new TestCaseSearchCriteria(organizationId);
        criteria.setTestCaseIds(testCaseIds);
        List<String> landscapeIds = testCaseDao.searchByCriteria(criteria, false).stream()
            .map(TestCase::getLandscapeId)
            .filter(Objects::nonNull)
            .distinct()
            .toList();
        if (landscapeIds.isEmpty()) {
            return new ArrayList<>();
        }
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setLandscapeIds(landscapeIds);
        List<LandscapeShortInfo> result = new ArrayList<>();
        for (Landscape landscape : landscapeDao.searchByCriteria(landscapeSearchCriteria, false)) {
            result.add(new LandscapeShortInfo(landscape.getId(), landscape.getName()));
        }
        return result;
    }
}
