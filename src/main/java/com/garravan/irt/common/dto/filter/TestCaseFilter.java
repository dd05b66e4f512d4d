package com.garravan.irt.common.dto.filter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static java.util.Arrays.asList;

/**
 * Paged test case search: free-text columns, the integration objects the test cases belong to and
 * flags for how much related data is loaded.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TestCaseFilter extends AbstractFilter {

    private static final List<String> POSSIBLE_COLUMN_NAMES = asList(
        "NAME",
        "CREATION_DATE",
        "LAST_CHANGE_DATE",
        "AGENT_NAME",
        "LAST_RESULT"
    );

    private String name;
    private String agentName;
    private String lastResult;
    private List<String> agentIds;
    private List<String> agentObjectIds;
    private List<String> selectedTagIds;

    /**
     * Both flags default to true; light views switch them off.
     */
    private boolean initFullAgentObject = true;
    private boolean initTrimmedDataCollections = true;

    public TestCaseFilter(String organizationId) {
        super(organizationId);
    }

    @Override
    public void wrapParams() {
        this.name = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(this.name);
        this.agentName = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(this.agentName);
        this.lastResult = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(this.lastResult);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    @Override
    public void addDefaultSortsIfNecessary() {
        if (sortEntities.isEmpty()) {
            sortEntities.add(new SortEntity("CREATION_DATE", SortEntity.SortDirection.DESC));
        }
    }
}
