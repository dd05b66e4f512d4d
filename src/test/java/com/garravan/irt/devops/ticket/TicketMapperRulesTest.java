/*
 * Tests how the program's own TicketMapper treats null and empty filter lists, lookups by external
 * ticket id and by technical or row id, and the highest ticket number for a prefix. Each test
 * seeds rows through TicketTestData in a new random organization, so no other organization's rows
 * can match. The shared data object records every row, and cleanUp deletes them once after all
 * tests. Every ordering assertion rests on the creation times given to the tickets.
 */
package com.garravan.irt.devops.ticket;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.dao.TicketMapper;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of the ticket statements the ticket jobs rest on, run through the program's own
 * mapper, each test in an organization of its own.
 */
class TicketMapperRulesTest {

    /**
     * Static, so one instance collects the rows of every test for the single cleanup after all of
     * them.
     */
    private static final TicketTestData data = new TicketTestData();

    @AfterAll
    static void cleanUp() {
        data.cleanUp();
    }

    @Test
    void nullListLeavesAFieldOpenAndEmptyListMatchesNothing() {
        // A fresh organization id isolates this test's tickets, and every query below is scoped to
        // it.
        String org = UUID.randomUUID().toString();
        String developed = data.ticket(org, "TCK-1", "Open", "IN_DEVELOPMENT", null, null, 1_000_000L);
        String completed = data.ticket(org, "TCK-2", "Done", "COMPLETED", null, null, 2_000_000L);
        TicketMapper mapper = RunningProgram.bean(TicketMapper.class);

        TicketSearchCriteria criteria = new TicketSearchCriteria(org);
        // With no status list set, both tickets match, newest first: completed was created at
        // 2_000_000 and developed at 1_000_000.
        assertThat(mapper.searchByCriteria(criteria)).extracting(Ticket::getId).containsExactly(completed, developed);
        criteria.setTicketStatuses(List.of());
        // An empty list is a filter nothing satisfies, whereas null leaves the field open.
        assertThat(mapper.searchByCriteria(criteria)).isEmpty();
        criteria.setTicketStatuses(List.of(TicketStatus.COMPLETED));
        assertThat(mapper.searchIdsByCriteria(criteria)).containsExactly(completed);
        // Status is set back to null, so only the empty ticket-id list decides the next result.
        criteria.setTicketStatuses(null);
        criteria.setTicketIds(List.of());
        assertThat(mapper.searchShortInfosByCriteria(criteria)).isEmpty();

        // wrapParams is called on each filter before it is counted; an unknown status string
        // counts zero tickets.
        TicketFilter unknownStatus = TicketFilter.builder(org).status("no such status").build();
        unknownStatus.wrapParams();
        assertThat(mapper.getCountOfTicketsByFilter(unknownStatus)).isZero();
        TicketFilter anyStatus = TicketFilter.builder(org).build();
        anyStatus.wrapParams();
        assertThat(mapper.getCountOfTicketsByFilter(anyStatus)).isEqualTo(2);
    }

    /**
     * Only tickets of this organization with this external id may match, whatever their status,
     * with the newest first.
     */
    @Test
    void externalTicketIdFindsTheOrganizationsTicketsNewestFirst() {
        String org = UUID.randomUUID().toString();
        String older = data.ticket(org, "TCK-1", "First", "COMPLETED", null, "JIRA-7", 1_000_000L);
        String newer = data.ticket(org, "TCK-2", "Second", "IN_DEVELOPMENT", null, "JIRA-7", 2_000_000L);
        // Decoys: JIRA-8 in the same organization, and JIRA-7 in another organization.
        data.ticket(org, "TCK-3", "Other", "IN_DEVELOPMENT", null, "JIRA-8", 3_000_000L);
        data.ticket(UUID.randomUUID().toString(), "TCK-1", "Foreign", "IN_DEVELOPMENT", null, "JIRA-7", 4_000_000L);
        TicketMapper mapper = RunningProgram.bean(TicketMapper.class);

        TicketSearchCriteria criteria = TicketSearchCriteria.builder(org).externalTicketIds(List.of("JIRA-7")).build();
        assertThat(mapper.searchByCriteria(criteria)).extracting(Ticket::getId).containsExactly(newer, older);
        // A status filter narrows the external-id match, and neither JIRA-7 ticket is
        // IN_TRANSPORT.
        criteria.setTicketStatuses(List.of(TicketStatus.IN_TRANSPORT));
        assertThat(mapper.searchByCriteria(criteria)).isEmpty();
        // The lookup takes either form: the technical id TCK-2 finds newer, and older's row id
        // finds TCK-1.
        assertThat(mapper.getByIdOrTechnicalIdAndOrganizationId("TCK-2", org).getId()).isEqualTo(newer);
        assertThat(mapper.getByIdOrTechnicalIdAndOrganizationId(older, org).getTechnicalTicketId()).isEqualTo("TCK-1");
    }

    @Test
    void nextTicketNumberFollowsTheHighestNumberOfThePrefix() {
        String org = UUID.randomUUID().toString();
        data.ticket(org, "TCK-9", "Nine", "IN_DEVELOPMENT", null, null, 1_000_000L);
        data.ticket(org, "TCK-10", "Ten", "IN_DEVELOPMENT", null, null, 2_000_000L);
        // Neither a suffix that isn't a number nor another prefix may raise the result.
        data.ticket(org, "TCK-1a", "Not a number", "IN_DEVELOPMENT", null, null, 3_000_000L);
        data.ticket(org, "TCKX-50", "Other prefix", "IN_DEVELOPMENT", null, null, 4_000_000L);
        data.ticket(UUID.randomUUID().toString(), "TCK-99", "Foreign", "IN_DEVELOPMENT", null, null, 5_000_000L);
        TicketMapper mapper = RunningProgram.bean(TicketMapper.class);

        // The third argument is the prefix length plus one, here 4 + 1. The result 10 rather than
        // 9 shows the suffixes are compared as numbers, since "9" sorts after "10" as text. TCK-99
        // belongs to another organization and is ignored.
        assertThat(mapper.getMaxTicketNumberByOrganizationIdAndPrefix(org, "TCK-", 5)).isEqualTo(10);
        assertThat(mapper.getMaxTicketNumberByOrganizationIdAndPrefix(org, "TCKX-", 6)).isEqualTo(50);
        // An organization without tickets gives null, not zero.
        assertThat(mapper.getMaxTicketNumberByOrganizationIdAndPrefix(UUID.randomUUID().toString(), "TCK-", 5)).isNull();
    }
}
