/*
 * Tests TrackedObjectsMapper and TestCaseMapper in sessions that commit each statement, with every
 * row under a random organization id per test instance. The tests cover last-version search,
 * case-insensitive name matching in searchByCriteria against exact-case matching in
 * searchByCaseSensitiveFilters, type exclusion, a filter with a LIKE pattern and sort order, and
 * test case paging with a count. Both filter tests call wrapParams after setting filter values and
 * before querying.
 */
package com.garravan.irt.dao;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;

/**
 * Tracked objects and their versions and test cases as found by their criteria and filters.
 */
class TrackedObjectAndTestCaseMapperTest {

    /**
     * Each test gets its own organization, so rows from other tests and runs never reach its
     * searches.
     */
    private final String organizationId = UUID.randomUUID().toString();

    @Test
    void onlyTheLastVersionIsFoundAsLastObject() throws Exception {
        try (SqlSession session = MapperTestSupport.openSession()) {
            TrackedObjectsMapper mapper = session.getMapper(TrackedObjectsMapper.class);
            String groupId = UUID.randomUUID().toString();
            // Two versions of one object share a group and name. They are chained both ways before
            // insert: first points forward to second, and second points back to first.
            TrackedObject first = trackedObject(groupId, "OrderFlow", TrackedObjectType.CPI_IFLOW);
            TrackedObject second = trackedObject(groupId, "OrderFlow", TrackedObjectType.CPI_IFLOW);
            first.setNextVersionId(second.getId());
            second.setPreviousVersionId(first.getId());
            mapper.insert(first);
            mapper.insert(second);
            // The third object has its own group and a different type, which the type filter and
            // the exclusion below must tell apart.
            mapper.insert(trackedObject(UUID.randomUUID().toString(), "SomeScript", TrackedObjectType.SCRIPT_COLLECTION));

            TrackedObjectSearchCriteria lastIflows = new TrackedObjectSearchCriteria(organizationId);
            // Restricted to last objects of type CPI_IFLOW, only second is expected, the version
            // with no next version.
            lastIflows.setIsLastObjects(true);
            lastIflows.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
            assertThat(mapper.searchByCriteria(lastIflows)).extracting(TrackedObject::getId).containsExactly(second.getId());

            TrackedObjectSearchCriteria byName = new TrackedObjectSearchCriteria(organizationId);
            // The lowercase "orderflow" is expected to match both stored "OrderFlow" rows in
            // searchByCriteria and none in the case-sensitive search.
            byName.setObjectNames(List.of("orderflow"));
            assertThat(mapper.searchByCriteria(byName)).hasSize(2);
            assertThat(mapper.searchByCaseSensitiveFilters(byName)).isEmpty();

            TrackedObjectSearchCriteria excluded = new TrackedObjectSearchCriteria(organizationId);
            excluded.setExcludedTrackedObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
            // Excluding CPI_IFLOW leaves only the script collection.
            assertThat(mapper.searchByCriteria(excluded)).extracting(TrackedObject::getName).containsExactly("SomeScript");
        }
    }

    @Test
    void trackedObjectFilterSelectsByNamePatternInItsSortOrder() throws Exception {
        try (SqlSession session = MapperTestSupport.openSession()) {
            TrackedObjectsMapper mapper = session.getMapper(TrackedObjectsMapper.class);
            // Index i sets the last change date to i * 1,000,000 ms. That gives "orderflow|other"
            // 0, "OrderFlow|old" 1,000,000, "OrderFlow|new" 2,000,000 and "InvoiceFlow" 3,000,000.
            List<String> names = List.of("orderflow|script/other.groovy", "OrderFlow|script/old.groovy", "OrderFlow|script/new.groovy", "InvoiceFlow|script/a.groovy");
            for (int i = 0; i < names.size(); i++) {
                TrackedObject resource = trackedObject(UUID.randomUUID().toString(), names.get(i), TrackedObjectType.SCRIPT);
                resource.setLastChangeDate(new Date(1_000_000L * i));
                mapper.insert(resource);
            }
            // The % in "OrderFlow|%" is a LIKE wildcard, and results are sorted newest change
            // first.
            TrackedObjectFilter filter = TrackedObjectFilter.builder(organizationId).name("OrderFlow|%")
                .sortEntities(List.of(new SortEntity("LAST_CHANGE_DATE", SortEntity.SortDirection.DESC))).build();
            filter.wrapParams();
            TrackedObjectSearchCriteria criteria = TrackedObjectSearchCriteria.builder(organizationId).trackedObjectFilter(filter).build();

            // The case-sensitive search keeps only the exact-case prefix, giving new (2,000,000)
            // then old (1,000,000). The case-insensitive search adds "orderflow|other" (0) last.
            // "InvoiceFlow" matches neither.
            assertThat(mapper.searchByCaseSensitiveFilters(criteria)).extracting(TrackedObject::getName)
                .containsExactly("OrderFlow|script/new.groovy", "OrderFlow|script/old.groovy");
            assertThat(mapper.searchByCriteria(criteria)).extracting(TrackedObject::getName)
                .containsExactly("OrderFlow|script/new.groovy", "OrderFlow|script/old.groovy", "orderflow|script/other.groovy");
        }
    }

    @Test
    void testCaseFilterSelectsPagesAndCounts() throws Exception {
        try (SqlSession session = MapperTestSupport.openSession()) {
            TestCaseMapper mapper = session.getMapper(TestCaseMapper.class);
            // Titles "Order test 0" to "Order test 2" get creation dates i * 1,000,000 ms.
            // "Invoice test" below must not match the name filter.
            for (int i = 0; i < 3; i++) {
                TestCase testCase = new TestCase();
                testCase.setOrganizationId(organizationId);
                testCase.setTitle("Order test " + i);
                testCase.setCreationDate(new Date(1_000_000L * i));
                mapper.insert(testCase);
            }
            TestCase other = new TestCase();
            other.setOrganizationId(organizationId);
            other.setTitle("Invoice test");
            other.setCreationDate(new Date());
            mapper.insert(other);

            TestCaseFilter filter = new TestCaseFilter(organizationId);
            // The lowercase "order" is expected to match all three "Order test" titles, so the
            // count is 3.
            filter.setName("order");
            filter.setSortEntities(List.of(new SortEntity("NAME", SortEntity.SortDirection.DESC)));
            // Page size 2 with NAME DESC gives "Order test 2" and "Order test 1". The count
            // ignores paging and stays 3.
            filter.setCountOfObjectsOnPage(2);
            filter.wrapParams();
            assertThat(mapper.getCountByFilter(filter)).isEqualTo(3);
            assertThat(mapper.selectByFilter(filter)).extracting(TestCase::getTitle).containsExactly("Order test 2", "Order test 1");
            // Set after wrapParams and still expected to apply: skipping 2 of 3 leaves "Order test
            // 0".
            filter.setCountOfSkippedObjects(2);
            assertThat(mapper.selectByFilter(filter)).extracting(TestCase::getTitle).containsExactly("Order test 0");
        }
    }

    /**
     * Builds an unsaved tracked object of this test's organization with the current time as
     * creation date. No last change date is set unless the caller sets one.
     */
    private TrackedObject trackedObject(String groupId, String name, TrackedObjectType objectType) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(organizationId);
        trackedObject.setGroupId(groupId);
        trackedObject.setName(name);
        trackedObject.setObjectType(objectType);
        trackedObject.setCreationDate(new Date());
        return trackedObject;
    }
}
