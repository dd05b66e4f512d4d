/*
 * Inserts landscapes with their items, and tickets, straight through the running program's
 * JdbcTemplate, records each id, and deletes them again in cleanUp. One instance serves a test
 * class and gathers rows across its tests, so cleanUp runs once at the end. Delete statements
 * registered with cleanUpWith run first, then the ticket rows with their links, then the
 * landscapes with their items. The static JSON mapper is shared by the tests to read requests and
 * responses.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.RunningProgram;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Rows the ticket tests put in with SQL (ticket creation itself needs a licence, which the test
 * database has none of), remembered so that each test class removes them again.
 */
final class TicketTestData {

    /**
     * One Jackson mapper, used by the tests to build request objects and to read response bodies.
     */
    static final JsonMapper JSON = JsonMapper.builder().build();

    private final List<String> ticketIds = new ArrayList<>();
    private final List<String> landscapeIds = new ArrayList<>();
    private final List<String> otherRows = new ArrayList<>();

    static JdbcTemplate jdbc() {
        return RunningProgram.jdbc();
    }

    static JsonNode json(String body) {
        return JSON.readTree(body);
    }

    /**
     * compositeLandscapeId may be null for a landscape that stands alone; each landscape is a CPI,
     * binary and not archived.
     */
    String landscape(String organizationId, String name, String compositeLandscapeId) {
        String id = UUID.randomUUID().toString();
        jdbc().update(
            "INSERT INTO landscape (id, name, organization_id, composite_landscape_id, platform, binary_landscape, archived) VALUES (?, ?, ?, ?, 'CPI', TRUE, FALSE)",
            id, name, organizationId, compositeLandscapeId
        );
        // a landscape has its source system first, then its targets
        for (int orderNumber = 0; orderNumber < 2; orderNumber++) {
            // Items get order 0 and 1, descriptions Development and Quality, and agent system ids
            // DEV- or QAS- plus the first eight characters of the landscape id; an id starting
            // 3f2a9c1b gives DEV-3f2a9c1b and QAS-3f2a9c1b.
            jdbc().update(
                "INSERT INTO landscape_item (id, landscape_id, agent_system_id, system_description, order_num, virtual, require_approval) VALUES (?, ?, ?, ?, ?, FALSE, FALSE)",
                UUID.randomUUID().toString(), id, (orderNumber == 0 ? "DEV-" : "QAS-") + id.substring(0, 8),
                orderNumber == 0 ? "Development" : "Quality", orderNumber
            );
        }
        landscapeIds.add(id);
        return id;
    }

    /**
     * A development ticket of the landscape (as its target), in the given status.
     */
    String ticket(String organizationId, String technicalTicketId, String name, String status, String landscapeId,
                  String externalTicketId, long creationMillis) {
        String id = UUID.randomUUID().toString();
        // created_by is fixed and ready_for_import is FALSE; landscapeId and externalTicketId may
        // be null, as the mapper tests pass them.
        jdbc().update(
            "INSERT INTO ticket (id, organization_id, name, ticket_type, status, creation_date, created_by, technical_ticket_id, "
                + "external_ticket_id, target_landscape_id, main_landscape_name, ready_for_import) "
                + "VALUES (?, ?, ?, 'DEVELOPMENT', ?, ?, 'admin@irt.local', ?, ?, ?, 'Ticket test landscape', FALSE)",
            id, organizationId, name, status, new Timestamp(creationMillis), technicalTicketId, externalTicketId, landscapeId
        );
        ticketIds.add(id);
        return id;
    }

    String status(String ticketId) {
        // queryForObject expects exactly one row, so an id with no ticket throws instead of
        // returning null.
        return jdbc().queryForObject("SELECT status FROM ticket WHERE id = ?", String.class, ticketId);
    }

    /**
     * Remembers SQL that removes a row the test added outside tickets and landscapes.
     */
    void cleanUpWith(String deleteStatement) {
        otherRows.add(deleteStatement);
    }

    void cleanUp() {
        JdbcTemplate jdbc = jdbc();
        // The registered statements run before tickets and landscapes are removed.
        otherRows.forEach(jdbc::update);
        for (String ticketId : ticketIds) {
            // The ticket's links, and the ticket reports whose additional_data contains its id,
            // are deleted before the ticket row itself.
            jdbc.update("DELETE FROM ticket_to_tracked_object_link WHERE ticket_id = ?", ticketId);
            jdbc.update("DELETE FROM transport_to_ticket_link WHERE ticket_id = ?", ticketId);
            jdbc.update("DELETE FROM blob_store_entry WHERE entry_type = 'TICKET_REPORT' AND additional_data LIKE ?", "%" + ticketId + "%");
            jdbc.update("DELETE FROM ticket WHERE id = ?", ticketId);
        }
        for (String landscapeId : landscapeIds) {
            // Items are deleted before their landscape.
            jdbc.update("DELETE FROM landscape_item WHERE landscape_id = ?", landscapeId);
            jdbc.update("DELETE FROM landscape WHERE id = ?", landscapeId);
        }
    }
}
