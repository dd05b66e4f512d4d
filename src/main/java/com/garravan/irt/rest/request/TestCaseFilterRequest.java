package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestCaseFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Body of the paged test case search. Column filters arrive under their column names (NAME,
 * AGENT_NAME, LAST_RESULT), like the other filter requests.
 */
@Getter
@Setter
@ToString
public class TestCaseFilterRequest {

    private List<SortEntity> sortEntities;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
    private List<String> agentIds;
    private List<String> agentObjectIds;
    private List<String> selectedTagIds;

    @JsonProperty(value = "NAME")
    private String name;
    @JsonProperty(value = "AGENT_NAME")
    private String agentName;
    @JsonProperty(value = "LAST_RESULT")
    private String lastResult;

    /**
     * The organization comes from the caller; like-wrapping of the text filters is left to the
     * search service.
     */
    public TestCaseFilter toTestCaseFilter(String organizationId) {
        TestCaseFilter testCaseFilter = new TestCaseFilter(organizationId);
        if (sortEntities != null) {
            testCaseFilter.setSortEntities(sortEntities);
        }
        testCaseFilter.setCountOfObjectsOnPage(countOfObjectsOnPage);
        testCaseFilter.setCountOfSkippedObjects(countOfSkippedObjects);
        testCaseFilter.setName(name);
        testCaseFilter.setAgentName(agentName);
        testCaseFilter.setLastResult(lastResult);
        testCaseFilter.setAgentIds(agentIds);
        // An empty list of the request filters nothing; the filter itself reads an empty list as "none match".
        testCaseFilter.setAgentObjectIds(agentObjectIds == null || agentObjectIds.isEmpty() ? null : agentObjectIds);
        testCaseFilter.setSelectedTagIds(selectedTagIds);
        return testCaseFilter;
    }
}
