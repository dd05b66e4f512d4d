package com.garravan.irt.devops.ticket;

import static com.garravan.irt.RunningProgram.SEEDED_ORGANIZATION_ID;
import static com.garravan.irt.devops.ticket.TicketTestData.jdbc;
import static com.garravan.irt.devops.ticket.TicketTestData.json;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * The ticket jobs of the UI API (/api/ticket) as the seeded administrator runs them.
 */
class TicketControllerTest {

    private static final String ORG = SEEDED_ORGANIZATION_ID;
    private static final TicketTestData data = new TicketTestData();
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    @AfterAll
    static void cleanUp() {
        data.cleanUp();
    }

    @Test
    void ticketCreationIsRefusedWithoutLicence() throws Exception {
        String landscapeId = data.landscape(ORG, "Licence landscape " + RUN, null);
        String name = "Unlicensed ticket " + RUN;

        HttpResponse<String> single = RunningProgram.post("/api/ticket",
            "{\"name\":\"" + name + "\",\"mainLandscapeId\":\"" + landscapeId + "\"}");
        HttpResponse<String> perLandscape = RunningProgram.post("/api/ticket/create-development-tickets",
            "{\"name\":\"" + name + "\",\"landscapeIds\":[\"" + landscapeId + "\"]}");

        RunningProgram.assertRefused(single, "Your organization has no license for DEVOPS, please upload a license");
        RunningProgram.assertRefused(perLandscape, "Your organization has no license for DEVOPS, please upload a license");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM ticket WHERE name = ?", Integer.class, name)).isZero();
    }

    @Test
    void filterSelectsSortsAndPages() throws Exception {
        String landscapeId = data.landscape(ORG, "Filter landscape " + RUN, null);
        data.ticket(ORG, "FLT" + RUN + "-1", "Filter " + RUN + " a", "IN_DEVELOPMENT", landscapeId, null, 1_000_000L);
        data.ticket(ORG, "FLT" + RUN + "-2", "Filter " + RUN + " b", "COMPLETED", landscapeId, null, 2_000_000L);
        data.ticket(ORG, "FLT" + RUN + "-3", "Filter " + RUN + " c", "IN_TRANSPORT", landscapeId, null, 3_000_000L);

        JsonNode firstPage = json(RunningProgram.post("/api/ticket/filter",
            "{\"title\":\"filter " + RUN + "\",\"countOfObjectsOnPage\":2,"
                + "\"sortEntities\":[{\"columnName\":\"NAME\",\"sortDirection\":\"DESC\"}]}").body()).path("data");
        JsonNode pending = json(RunningProgram.post("/api/ticket/filter",
            "{\"title\":\"filter " + RUN + "\",\"showOnlyPending\":true}").body()).path("data");

        assertThat(firstPage.path("countOfTicketsByFilter").asInt()).isEqualTo(3);
        assertThat(firstPage.path("tickets")).extracting(ticket -> ticket.path("name").asString())
            .containsExactly("Filter " + RUN + " c", "Filter " + RUN + " b");
        assertThat(pending.path("tickets")).extracting(ticket -> ticket.path("name").asString())
            .containsExactlyInAnyOrder("Filter " + RUN + " a", "Filter " + RUN + " c");
    }

    @Test
    void searchAndFullViewShowTheTicket() throws Exception {
        String landscapeId = data.landscape(ORG, "View landscape " + RUN, null);
        String ticketId = data.ticket(ORG, "VIEW" + RUN + "-1", "View " + RUN, "IN_DEVELOPMENT", landscapeId, "EXT-V-" + RUN, 5_000_000L);
        // an object of the organization that the ticket has no link to
        String objectId = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO tracked_object (id, organization_id, group_id, name, object_type, deleted) VALUES (?, ?, ?, 'Unlinked', 'CPI_IFLOW', FALSE)",
            objectId, ORG, objectId);
        data.cleanUpWith("DELETE FROM tracked_object WHERE id = '" + objectId + "'");

        // an empty list in the request leaves its field open
        HttpResponse<String> search = RunningProgram.post("/api/ticket/search",
            "{\"externalTicketIds\":[\"EXT-V-" + RUN + "\"],\"ticketStatuses\":[],\"landscapeIds\":[]}");
        HttpResponse<String> view = RunningProgram.get("/api/ticket/" + "VIEW" + RUN + "-1");

        assertThat(search.statusCode()).isEqualTo(200);
        assertThat(json(search.body()).path("data")).hasSize(1);
        assertThat(json(search.body()).path("data").get(0).path("id").asString()).isEqualTo(ticketId);
        assertThat(view.statusCode()).as(view.body()).isEqualTo(200);
        assertThat(json(view.body()).path("data").path("id").asString()).isEqualTo(ticketId);
        assertThat(json(view.body()).path("data").path("name").asString()).isEqualTo("View " + RUN);
        assertThat(json(view.body()).path("data").path("cttProObjects")).isEmpty();
    }

    @Test
    void updateChangesOnlyTheEditableFields() throws Exception {
        String landscapeId = data.landscape(ORG, "Update landscape " + RUN, null);
        String ticketId = data.ticket(ORG, "UPD" + RUN + "-1", "Before " + RUN, "IN_DEVELOPMENT", landscapeId, null, 6_000_000L);

        HttpResponse<String> update = RunningProgram.put("/api/ticket",
            "{\"ticket\":{\"id\":\"" + ticketId + "\",\"name\":\"After " + RUN + "\",\"externalTicketId\":\"JIRA-1\",\"status\":\"COMPLETED\"}}");
        HttpResponse<String> blankName = RunningProgram.put("/api/ticket", "{\"ticket\":{\"id\":\"" + ticketId + "\",\"name\":\" \"}}");

        assertThat(update.statusCode()).as(update.body()).isEqualTo(200);
        RunningProgram.assertRefused(blankName, "Ticket name must be defined");
        assertThat(jdbc().queryForMap("SELECT name, external_ticket_id, status FROM ticket WHERE id = ?", ticketId))
            .containsEntry("name", "After " + RUN).containsEntry("external_ticket_id", "JIRA-1").containsEntry("status", "IN_DEVELOPMENT");
    }

    @Test
    void stageMovesAndCancelFollowTheWorkflow() throws Exception {
        String landscapeId = data.landscape(ORG, "Stage landscape " + RUN, null);
        String ticketId = data.ticket(ORG, "STG" + RUN + "-1", "Stage " + RUN, "IN_DEVELOPMENT", landscapeId, null, 7_000_000L);

        RunningProgram.assertRefused(RunningProgram.post("/api/ticket/" + ticketId + "/move-to-prev-stage", "{}"), "Ticket STG" + RUN + "-1 in status IN_DEVELOPMENT can't be moved to the previous stage");
        assertThat(data.status(ticketId)).isEqualTo("IN_DEVELOPMENT");
        assertThat(RunningProgram.post("/api/ticket/" + ticketId + "/move-to-next-stage", "{}").statusCode()).isEqualTo(200);
        assertThat(data.status(ticketId)).isEqualTo("IN_TRANSPORT");
        assertThat(RunningProgram.post("/api/ticket/" + ticketId + "/move-to-prev-stage", "{}").statusCode()).isEqualTo(200);
        assertThat(data.status(ticketId)).isEqualTo("IN_DEVELOPMENT");
        assertThat(RunningProgram.post("/api/ticket/" + ticketId + "/cancel", "{}").statusCode()).isEqualTo(200);
        assertThat(data.status(ticketId)).isEqualTo("CANCELED");
        RunningProgram.assertRefused(RunningProgram.post("/api/ticket/" + ticketId + "/cancel", "{}"), "Ticket STG" + RUN + "-1 is already Canceled");
        RunningProgram.assertRefused(RunningProgram.post("/api/ticket/" + ticketId + "/move-to-next-stage", "{}"), "Ticket STG" + RUN + "-1 in status CANCELED can't be moved to the next stage");
        assertThat(data.status(ticketId)).isEqualTo("CANCELED");
    }

    @Test
    void batchTransitionsMoveEveryChosenTicket() throws Exception {
        String landscapeId = data.landscape(ORG, "Batch landscape " + RUN, null);
        String first = data.ticket(ORG, "BAT" + RUN + "-1", "Batch " + RUN + " 1", "IN_TRANSPORT", landscapeId, null, 8_000_000L);
        String second = data.ticket(ORG, "BAT" + RUN + "-2", "Batch " + RUN + " 2", "IN_TRANSPORT", landscapeId, null, 8_000_001L);
        String missing = UUID.randomUUID().toString();

        HttpResponse<String> resolve = RunningProgram.post("/api/ticket/resolve-tickets",
            "{\"items\":[{\"ticketId\":\"" + first + "\",\"ticketTransition\":\"RESOLVE\"},"
                + "{\"ticketId\":\"" + second + "\",\"ticketTransition\":\"TO_DEVELOPMENT\"},"
                + "{\"ticketId\":\"" + missing + "\",\"ticketTransition\":\"RESOLVE\"}]}");
        HttpResponse<String> toDevelopmentAgain = RunningProgram.post("/api/ticket/move-to-development", "[\"" + second + "\"]");
        HttpResponse<String> completedToDevelopment = RunningProgram.post("/api/ticket/move-to-development", "[\"" + first + "\"]");

        assertThat(resolve.statusCode()).as(resolve.body()).isEqualTo(200);
        assertThat(json(resolve.body()).path("message").asString())
            .isEqualTo("2 ticket(s) were successfully resolved. 1 ticket(s) of the selection do not exist any more and were left out");
        assertThat(json(resolve.body()).path("data").path("notFoundTicketIds").toString()).contains(missing);
        assertThat(data.status(first)).isEqualTo("COMPLETED");
        assertThat(data.status(second)).isEqualTo("IN_DEVELOPMENT");
        assertThat(toDevelopmentAgain.statusCode()).isEqualTo(200);
        RunningProgram.assertRefused(completedToDevelopment, "Ticket BAT" + RUN + "-1 in status COMPLETED can't be moved to development");
        assertThat(data.status(first)).isEqualTo("COMPLETED");
    }

    @Test
    void aSkippedTicketOfABatchTransitionKeepsItsStatusAndIsNotCounted() throws Exception {
        String landscapeId = data.landscape(ORG, "Skip landscape " + RUN, null);
        String resolved = data.ticket(ORG, "SKP" + RUN + "-1", "Skip " + RUN + " 1", "IN_TRANSPORT", landscapeId, null, 8_500_000L);
        String skipped = data.ticket(ORG, "SKP" + RUN + "-2", "Skip " + RUN + " 2", "IN_TRANSPORT", landscapeId, null, 8_500_001L);

        HttpResponse<String> resolve = RunningProgram.post("/api/ticket/resolve-tickets",
            "{\"items\":[{\"ticketId\":\"" + resolved + "\",\"ticketTransition\":\"RESOLVE\"},"
                + "{\"ticketId\":\"" + skipped + "\",\"ticketTransition\":\"SKIP\"}]}");

        assertThat(resolve.statusCode()).as(resolve.body()).isEqualTo(200);
        assertThat(json(resolve.body()).path("message").asString()).isEqualTo("1 ticket(s) were successfully resolved");
        assertThat(json(resolve.body()).path("data").path("resolvedTicketIds").toString()).doesNotContain(skipped);
        assertThat(data.status(skipped)).isEqualTo("IN_TRANSPORT");
    }

    @Test
    void trackedObjectLinksAreFoundDetachedAndDeleted() throws Exception {
        String landscapeId = data.landscape(ORG, "Link landscape " + RUN, null);
        String ticketId = data.ticket(ORG, "LNK" + RUN + "-1", "Links " + RUN, "IN_DEVELOPMENT", landscapeId, null, 9_000_000L);
        String inTransport = data.ticket(ORG, "LNK" + RUN + "-2", "Links " + RUN + " moving", "IN_TRANSPORT", landscapeId, null, 9_000_001L);
        String objectId = UUID.randomUUID().toString();
        String groupId = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO tracked_object (id, group_id, name, object_type, organization_id, creation_date, deleted) VALUES (?, ?, ?, 'CPI_IFLOW', ?, ?, FALSE)",
            objectId, groupId, "LinkedFlow" + RUN, ORG, new Timestamp(System.currentTimeMillis()));
        data.cleanUpWith("DELETE FROM tracked_object WHERE id = '" + objectId + "'");
        jdbc().update("INSERT INTO ticket_to_tracked_object_link (ticket_id, tracked_object_id, group_id, attached, attached_at, organization_id) VALUES (?, ?, ?, TRUE, ?, ?)",
            ticketId, objectId, groupId, new Timestamp(System.currentTimeMillis()), ORG);

        HttpResponse<String> byObject = RunningProgram.get("/api/ticket/tracked-object-id/" + objectId);
        HttpResponse<String> refused = RunningProgram.post("/api/ticket/attach-tracked-objects",
            "{\"ticketId\":\"" + inTransport + "\",\"trackedObjectIds\":[\"" + objectId + "\"]}");
        // attaching checks the object licence of the landscape, which no organization here has
        HttpResponse<String> unlicensed = RunningProgram.post("/api/ticket/attach-tracked-objects",
            "{\"ticketId\":\"" + ticketId + "\",\"trackedObjectIds\":[\"" + objectId + "\"]}");
        HttpResponse<String> lastVersions = RunningProgram.post("/api/ticket/" + ticketId + "/attach-last-versions", "[\"" + objectId + "\"]");
        HttpResponse<String> detach = RunningProgram.delete("/api/ticket/" + ticketId + "/detach-tracked-objects", "[\"" + objectId + "\"]");
        Boolean attachedAfterDetach = jdbc().queryForObject(
            "SELECT attached FROM ticket_to_tracked_object_link WHERE ticket_id = ? AND tracked_object_id = ?", Boolean.class, ticketId, objectId);
        HttpResponse<String> deleteLinks = RunningProgram.delete("/api/ticket/" + ticketId + "/delete-links-on-tracked-objects", "[\"" + objectId + "\"]");

        assertThat(json(byObject.body()).path("data")).extracting(node -> node.path("id").asString()).containsExactly(ticketId);
        RunningProgram.assertRefused(refused, "Tracked objects of ticket LNK" + RUN + "-2 can be changed only in status Prepared or In development, but the ticket is In transport");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM ticket_to_tracked_object_link WHERE ticket_id = ?", Integer.class, inTransport)).isZero();
        RunningProgram.assertRefused(unlicensed, "Your organization has no license for DEVOPS, please upload a license");
        RunningProgram.assertRefused(lastVersions, "Your organization has no license for DEVOPS, please upload a license");
        assertThat(detach.statusCode()).as(detach.body()).isEqualTo(200);
        assertThat(attachedAfterDetach).isFalse();
        assertThat(deleteLinks.statusCode()).as(deleteLinks.body()).isEqualTo(200);
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM ticket_to_tracked_object_link WHERE ticket_id = ?", Integer.class, ticketId)).isZero();
    }

    @Test
    void testCasesAreLinkedAndUnlinkedThroughTheTicketsSuite() throws Exception {
        String landscapeId = data.landscape(ORG, "Suite landscape " + RUN, null);
        String ticketId = data.ticket(ORG, "TST" + RUN + "-1", "Suite " + RUN, "IN_DEVELOPMENT", landscapeId, null, 10_000_000L);
        String suiteId = UUID.randomUUID().toString();
        String testCaseId = UUID.randomUUID().toString();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        jdbc().update("INSERT INTO testing_template (id, organization_id, title, creation_date) VALUES (?, ?, ?, ?)", suiteId, ORG, "Suite " + RUN, now);
        jdbc().update("INSERT INTO test_case (id, organization_id, title, creation_date) VALUES (?, ?, ?, ?)", testCaseId, ORG, "Case " + RUN, now);
        jdbc().update("UPDATE ticket SET test_template_id = ? WHERE id = ?", suiteId, ticketId);
        data.cleanUpWith("DELETE FROM testing_template_to_test_case_link WHERE test_template_id = '" + suiteId + "'");
        data.cleanUpWith("DELETE FROM test_case WHERE id = '" + testCaseId + "'");
        data.cleanUpWith("DELETE FROM testing_template WHERE id = '" + suiteId + "'");
        String countLinks = "SELECT COUNT(*) FROM testing_template_to_test_case_link WHERE test_template_id = '" + suiteId + "' AND test_case_id = '" + testCaseId + "'";

        HttpResponse<String> link = RunningProgram.post("/api/ticket/" + ticketId + "/change-links", "{\"linkedTestCaseIds\":[\"" + testCaseId + "\"]}");
        Integer linked = jdbc().queryForObject(countLinks, Integer.class);
        HttpResponse<String> unlink = RunningProgram.post("/api/ticket/" + ticketId + "/change-links", "{\"unlinkedTestCaseIds\":[\"" + testCaseId + "\"]}");

        assertThat(link.statusCode()).as(link.body()).isEqualTo(200);
        assertThat(linked).isEqualTo(1);
        assertThat(unlink.statusCode()).isEqualTo(200);
        assertThat(jdbc().queryForObject(countLinks, Integer.class)).isZero();
    }

    @Test
    void reportIsBuiltDownloadedAndDeleted() throws Exception {
        String landscapeId = data.landscape(ORG, "Report landscape " + RUN, null);
        String ticketId = data.ticket(ORG, "REP" + RUN + "-1", "Report " + RUN, "IN_DEVELOPMENT", landscapeId, null, 11_000_000L);

        HttpResponse<String> build = RunningProgram.post("/api/ticket/" + ticketId + "/build-report", null);
        JsonNode reports = json(RunningProgram.get("/api/ticket/" + ticketId + "/reports").body()).path("data");
        for (int attempt = 0; attempt < 100 && reports.isEmpty(); attempt++) {
            Thread.sleep(100);
            reports = json(RunningProgram.get("/api/ticket/" + ticketId + "/reports").body()).path("data");
        }
        assertThat(build.statusCode()).as(build.body()).isEqualTo(200);
        assertThat(reports).hasSize(1);
        String reportId = reports.get(0).path("id").asString();

        HttpResponse<byte[]> download = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(baseUrl() + "/api/ticket/report/" + reportId))
                .header("Authorization", "Bearer " + RunningProgram.adminToken()).GET().build(),
            HttpResponse.BodyHandlers.ofByteArray());
        assertThat(download.statusCode()).isEqualTo(200);
        assertThat(download.headers().firstValue("Content-Disposition").orElseThrow()).contains("REP" + RUN + "-1_report_").endsWith(".xlsx\"");
        assertThat(new String(download.body(), 0, 2)).isEqualTo("PK");

        HttpResponse<String> delete = RunningProgram.delete("/api/ticket/report/" + reportId + "/delete", null);
        assertThat(delete.statusCode()).as(delete.body()).isEqualTo(200);
        assertThat(json(RunningProgram.get("/api/ticket/" + ticketId + "/reports").body()).path("data")).isEmpty();
    }

    @Test
    void reportWithCorruptStoredBytesIsRefusedRatherThanDownloadedEmpty() throws Exception {
        String reportId = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO blob_store_entry (id, entry_type, compressed, payload_size, creation_date, organization_id, additional_data, payload) "
            + "VALUES (?, 'TICKET_REPORT', TRUE, 7, ?, ?, ?, ?)", reportId, new Timestamp(14_000_000L), ORG, "{\"name\":\"Corrupt " + RUN + "\"}",
            "corrupt".getBytes());
        data.cleanUpWith("DELETE FROM blob_store_entry WHERE id = '" + reportId + "'");

        HttpResponse<byte[]> download = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(baseUrl() + "/api/ticket/report/" + reportId))
                .header("Authorization", "Bearer " + RunningProgram.adminToken()).GET().build(),
            HttpResponse.BodyHandlers.ofByteArray());

        assertThat(download.statusCode()).as(new String(download.body())).isEqualTo(500);
    }

    @Test
    void ticketsOfTheNextLandscapeInDevelopmentAreOfferedForReuse() throws Exception {
        String compositeId = UUID.randomUUID().toString();
        String first = data.landscape(ORG, "Reuse first " + RUN, compositeId);
        String second = data.landscape(ORG, "Reuse second " + RUN, compositeId);
        jdbc().update("UPDATE landscape SET order_num = 1 WHERE id = ?", first);
        jdbc().update("UPDATE landscape SET order_num = 2 WHERE id = ?", second);
        String current = data.ticket(ORG, "REU" + RUN + "-1", "Reuse " + RUN, "IN_TRANSPORT", first, null, 13_000_000L);
        String candidate = data.ticket(ORG, "REU" + RUN + "-2", "Reuse " + RUN + " open", "IN_DEVELOPMENT", second, null, 13_000_001L);
        data.ticket(ORG, "REU" + RUN + "-3", "Reuse " + RUN + " done", "COMPLETED", second, null, 13_000_002L);
        String carrying = data.ticket(ORG, "REU" + RUN + "-4", "Reuse " + RUN + " carrying", "IN_DEVELOPMENT", second, null, 13_000_003L);
        String transportId = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO transport_to_ticket_link (transport_id, ticket_id) VALUES (?, ?)", transportId, carrying);

        HttpResponse<String> offered = RunningProgram.get("/api/ticket/landscapes/" + first + "/tickets/" + current
            + "/transports/" + transportId + "/available-next-tickets-for-reuse");
        HttpResponse<String> afterLast = RunningProgram.get("/api/ticket/landscapes/" + second + "/tickets/" + candidate
            + "/transports/" + transportId + "/available-next-tickets-for-reuse");

        assertThat(offered.statusCode()).as(offered.body()).isEqualTo(200);
        assertThat(json(offered.body()).path("data")).extracting(ticket -> ticket.path("id").asString()).containsExactly(candidate);
        RunningProgram.assertRefused(afterLast, "It's not possible to perform next ticket creation because landscape Reuse second " + RUN + " is the last in the chain");
    }

    @Test
    void deleteRemovesTicketsOfTheOwnOrganizationOnly() throws Exception {
        String otherOrganization = UUID.randomUUID().toString();
        String own = data.ticket(ORG, "DEL" + RUN + "-1", "Delete " + RUN, "IN_DEVELOPMENT",
            data.landscape(ORG, "Delete landscape " + RUN, null), null, 12_000_000L);
        String foreign = data.ticket(otherOrganization, "DEL" + RUN + "-2", "Delete " + RUN, "IN_DEVELOPMENT",
            data.landscape(otherOrganization, "Delete landscape " + RUN, null), null, 12_000_000L);

        HttpResponse<String> delete = RunningProgram.delete("/api/ticket", "[\"" + own + "\",\"" + foreign + "\"]");

        assertThat(delete.statusCode()).as(delete.body()).isEqualTo(200);
        assertThat(json(delete.body()).path("message").asString()).isEqualTo("1 ticket(s) was/were successfully deleted");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM ticket WHERE id IN (?, ?)", Integer.class, own, foreign)).isEqualTo(1);
    }

    static String baseUrl() {
        return "http://127.0.0.1:" + RunningProgram.context().getEnvironment().getProperty("local.server.port");
    }
}
