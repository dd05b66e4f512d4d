package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Body of the paged test suite search. Column filters arrive under their column names (TITLE,
 * CREATED_BY), like the other filter requests.
 */
@Getter
@Setter
@ToString
public class TestSuiteFilterRequest {

    private List<SortEntity> sortEntities;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
    private Boolean scheduled;

    @JsonProperty(value = "TITLE")
    private String title;
    @JsonProperty(value = "CREATED_BY")
    private String createdBy;

    /**
     * The organization comes from the caller; like-wrapping of the text filters is left to the
     * search service.
     */
    public TestSuiteFilter toTestSuiteFilter(String organizationId) {
        TestSuiteFilter testSuiteFilter = new TestSuiteFilter(organizationId);
        if (sortEntities != null) {
            testSuiteFilter.setSortEntities(sortEntities);
        }
        testSuiteFilter.setCountOfObjectsOnPage(countOfObjectsOnPage);
        testSuiteFilter.setCountOfSkippedObjects(countOfSkippedObjects);
        testSuiteFilter.setTitle(title);
        testSuiteFilter.setCreatedBy(createdBy);
        testSuiteFilter.setScheduled(scheduled);
        return testSuiteFilter;
    }
}
