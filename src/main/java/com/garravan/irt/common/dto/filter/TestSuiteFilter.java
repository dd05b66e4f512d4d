package com.garravan.irt.common.dto.filter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static java.util.Arrays.asList;

/**
 * Paged search of test suites (testing templates): the title and who created them as free text,
 * and whether they run on a schedule.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TestSuiteFilter extends AbstractFilter {

    private static final List<String> POSSIBLE_COLUMN_NAMES = asList(
        "TITLE",
        "CREATION_DATE",
        "CREATED_BY"
    );

    private String title;
    private String createdBy;
    private Boolean scheduled;

    public TestSuiteFilter(String organizationId) {
        super(organizationId);
    }

    @Override
    public void wrapParams() {
        this.title = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(this.title);
        this.createdBy = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(this.createdBy);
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
