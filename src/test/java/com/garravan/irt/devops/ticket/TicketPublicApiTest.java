/*
 * Calls the public ticket controllers directly as beans, inside a security context that
 * asApiClient builds, and checks scope refusals, search and view, refused creation and next-ticket
 * creation, resolve and cancel, lookup errors, and the checks before import, transport start and
 * transport configuration update. Rows are seeded in the seeded organization through
 * TicketTestData, with RUN in their names and ids so they can't collide with other rows, and are
 * deleted after all tests. One test goes instead through real HTTP with an OAuth client and a
 * bearer token. After most refusals, an SQL query confirms that no ticket row or status changed.
 */
package com.garravan.irt.devops.ticket;

import static com.garravan.irt.RunningProgram.SEEDED_ORGANIZATION_ID;
import static com.garravan.irt.devops.ticket.TicketTestData.jdbc;
import static com.garravan.irt.devops.ticket.TicketTestData.JSON;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.MissingRequestParametersException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.TicketControllerV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.TransportConfigurationControllerV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateNextTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ImportTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ResolveTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ResolveTicketResponseV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.StartTransportRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketsSearchRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.UpdateTransportConfigurationWithStaticValuesRequestV1;
import com.garravan.irt.shared.auth.AccessTokensService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

import tools.jackson.databind.JsonNode;

/**
 * The public ticket API (/api/v1/ticket, /api/v1/transport-configuration): its scope checks and
 * its jobs, with the public-API services behind them, as the controller beans run them for an API
 * caller of the seeded organization.
 */
class TicketPublicApiTest {

    /**
     * The seeded organization is used because asApiClient acts as the seeded administrator, whose
     * organization the controllers see.
     */
    private static final String ORG = SEEDED_ORGANIZATION_ID;
    private static final TicketTestData data = new TicketTestData();
    /**
     * The first eight characters of a random UUID, added to names and ids to keep this run's rows
     * apart.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Separated by single spaces, because asApiClient splits on them and grants each scope as an
     * authority.
     */
    private static final String TICKET_SCOPES = "ticket:read ticket:create ticket:import ticket:resolve transport:prepare";

    @AfterAll
    static void cleanUp() {
        data.cleanUp();
    }

    @Test
    void callerWithoutTheTicketScopesIsRefused() {
        // Each call lacks the scope its endpoint needs: agent:read for search, and ticket:read
        // alone for resolve and create.
        assertThatThrownBy(() -> asApiClient("agent:read", () -> controller().searchTickets(new TicketsSearchRequestV1())))
            .isInstanceOf(AccessDeniedException.class);
        assertThatThrownBy(() -> asApiClient("ticket:read", () -> controller().resolveTicket(new ResolveTicketRequestV1())))
            .isInstanceOf(AccessDeniedException.class);
        assertThatThrownBy(() -> asApiClient("ticket:read", () -> controller().createTicket(new CreateTicketRequestV1())))
            .isInstanceOf(AccessDeniedException.class);
    }

    @Test
    void searchAndViewShowTicketsAsTheyArePublished() throws Exception {
        String landscapeId = data.landscape(ORG, "Public landscape " + RUN, null);
        String ticketId = data.ticket(ORG, "PUB" + RUN + "-1", "Public " + RUN, "IN_DEVELOPMENT", landscapeId, "EXT-P-" + RUN, 1_000_000L);

        // The request is read from JSON as a client would send it, searching by technical ticket
        // id.
        List<TicketV1> found = asApiClient(TICKET_SCOPES, () -> controller().searchTickets(
            JSON.readValue("{\"technicalTicketIds\":[\"PUB" + RUN + "-1\"]}", TicketsSearchRequestV1.class)));
        TicketV1 viewed = asApiClient(TICKET_SCOPES, () -> controller().getTicketById("PUB" + RUN + "-1"));

        assertThat(found).extracting(TicketV1::getId).containsExactly(ticketId);
        assertThat(found.get(0).getExternalTicketId()).isEqualTo("EXT-P-" + RUN);
        assertThat(viewed.getId()).isEqualTo(ticketId);
        assertThat(viewed.getStatus()).isEqualTo("IN_DEVELOPMENT");
        assertThat(viewed.getLandscapeId()).isEqualTo(landscapeId);
    }

    @Test
    void ticketCreationIsRefusedWithoutLicence() throws Exception {
        String landscapeId = data.landscape(ORG, "Public licence landscape " + RUN, null);
        String name = "Public unlicensed " + RUN;

        // The test database has no licence, so creation fails; the query below shows that no
        // ticket with this name was written.
        assertThatThrownBy(() -> asApiClient(TICKET_SCOPES, () -> controller().createTicket(
            JSON.readValue("{\"name\":\"" + name + "\",\"landscapeId\":\"" + landscapeId + "\"}", CreateTicketRequestV1.class))))
            .isInstanceOf(LicenseException.class);
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM ticket WHERE name = ?", Integer.class, name)).isZero();
    }

    @Test
    void nextTicketNeedsTheLatestVersionWorkflowAndATransport() throws Exception {
        // Each landscape is first in a composite of its own; both start as LATEST_VERSION, and
        // locked is then switched to LOCKED_VERSION.
        String latest = chainLandscape("Chain latest " + RUN, UUID.randomUUID().toString(), 1);
        String locked = chainLandscape("Chain locked " + RUN, UUID.randomUUID().toString(), 1);
        jdbc().update("UPDATE landscape SET transport_workflow = 'LOCKED_VERSION' WHERE id = ?", locked);
        data.ticket(ORG, "NXT" + RUN + "-1", "Chain " + RUN, "IN_TRANSPORT", latest, "EXT-N-" + RUN, 2_000_000L);
        data.ticket(ORG, "NXT" + RUN + "-2", "Chain " + RUN + " locked", "IN_TRANSPORT", locked, null, 2_000_001L);

        // The external id finds NXT-1, which has no linked transports. Its workflow is the latest
        // version, so it is refused for the transports.
        assertThatThrownBy(() -> asApiClient(TICKET_SCOPES, () -> controller().createNextTicket(JSON.readValue(
            "{\"externalTicketId\":\"EXT-N-" + RUN + "\",\"nextTicketName\":\"Next " + RUN + "\"}", CreateNextTicketRequestV1.class))))
            .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("doesn't have transports");
        // NXT-2 also has no transports, yet the workflow message comes, so the workflow is checked
        // before the transports.
        assertThatThrownBy(() -> asApiClient(TICKET_SCOPES, () -> controller().createNextTicket(JSON.readValue(
            "{\"ticketIdOrTechnicalTicketId\":\"NXT" + RUN + "-2\",\"nextTicketName\":\"Next " + RUN + "\"}", CreateNextTicketRequestV1.class))))
            .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("Only Latest Version workflow");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM ticket WHERE name = ?", Integer.class, "Next " + RUN)).isZero();
    }

    @Test
    void nextTicketOfAnApiClientIsCheckedUpToTheLicence() throws Exception {
        // Two landscapes share one composite at orders 1 and 2, so a ticket on the first has a
        // next landscape.
        String compositeLandscapeId = UUID.randomUUID().toString();
        String first = chainLandscape("Client chain " + RUN, compositeLandscapeId, 1);
        chainLandscape("Client chain next " + RUN, compositeLandscapeId, 2);
        String ticketId = data.ticket(ORG, "CLI" + RUN + "-1", "Client " + RUN, "IN_TRANSPORT", first, "EXT-C-" + RUN, 6_000_000L);
        String transportId = UUID.randomUUID().toString();
        // An active transport linked to the ticket lets the transport check pass. It goes through
        // cleanUpWith because TicketTestData records only tickets and landscapes.
        jdbc().update("INSERT INTO transport (id, organization_id, landscape_id, name, technical_transport_id, status, transport_type, active, creation_date, additional_data) "
            + "VALUES (?, ?, ?, 'Client', ?, 'CREATED', 'WEB_SERVICE', TRUE, ?, '{}')", transportId, ORG, first, "TRN-C" + RUN, new Timestamp(6_000_000L));
        jdbc().update("INSERT INTO transport_to_ticket_link (transport_id, ticket_id) VALUES (?, ?)", transportId, ticketId);
        data.cleanUpWith("DELETE FROM transport WHERE id = '" + transportId + "'");
        // The program's own endpoint creates an OAuth client with only the ticket:create scope;
        // the response's data carries clientId and clientSecret.
        JsonNode client = JSON.readTree(RunningProgram.post("/api/irt-oauth-client",
            "{\"clientName\":\"ticket client " + RUN + "\",\"scopes\":[\"ticket:create\"]}").body()).path("data");
        data.cleanUpWith("DELETE FROM irt_oauth_client WHERE client_id = '" + client.path("clientId").asString() + "'");
        HttpClient http = HttpClient.newHttpClient();
        // local.server.port holds the port the embedded server actually bound.
        String baseUrl = "http://127.0.0.1:" + RunningProgram.context().getEnvironment().getProperty("local.server.port");
        // A client-credentials grant, authenticated with HTTP Basic over the Base64 of the UTF-8
        // bytes of clientId:clientSecret, returns the bearer access_token.
        String token = JSON.readTree(http.send(HttpRequest.newBuilder(URI.create(baseUrl + "/oauth/token"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (client.path("clientId").asString() + ":" + client.path("clientSecret").asString()).getBytes(StandardCharsets.UTF_8)))
            .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")).build(), HttpResponse.BodyHandlers.ofString()).body())
            .path("access_token").asString();

        // The client is read inside the creation's batch transaction; the creation then stops at the licence.
        HttpResponse<String> next = http.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/v1/ticket/next-ticket"))
            .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"externalTicketId\":\"EXT-C-" + RUN + "\",\"nextTicketName\":\"Next client " + RUN + "\"}"))
            .build(), HttpResponse.BodyHandlers.ofString());

        // The refusal is read from the message field of the JSON error body.
        assertThat(JSON.readTree(next.body()).path("message").asString()).isEqualTo("Your organization has no license for DEVOPS, please upload a license");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM ticket WHERE name = ?", Integer.class, "Next client " + RUN)).isZero();
    }

    @Test
    void resolveTakesTheLatestTicketWithTheExternalId() throws Exception {
        // A composite landscape at order 1 with the latest-version workflow, which resolve needs.
        String landscapeId = chainLandscape("Resolve landscape " + RUN, UUID.randomUUID().toString(), 1);
        String older = data.ticket(ORG, "RES" + RUN + "-1", "Resolve " + RUN, "IN_TRANSPORT", landscapeId, "EXT-R-" + RUN, 3_000_000L);
        String newer = data.ticket(ORG, "RES" + RUN + "-2", "Resolve " + RUN, "IN_TRANSPORT", landscapeId, "EXT-R-" + RUN, 3_000_001L);

        // Resolve by external id picks newer (3_000_001 against 3_000_000) and completes it. Older
        // is then canceled by technical id with operation CANCEL.
        ResolveTicketResponseV1 resolved = asApiClient(TICKET_SCOPES, () -> controller().resolveTicket(
            JSON.readValue("{\"externalTicketId\":\"EXT-R-" + RUN + "\"}", ResolveTicketRequestV1.class)));
        ResolveTicketResponseV1 canceled = asApiClient(TICKET_SCOPES, () -> controller().resolveTicket(
            JSON.readValue("{\"ticketIdOrTechnicalTicketId\":\"RES" + RUN + "-1\",\"operation\":\"CANCEL\"}", ResolveTicketRequestV1.class)));

        assertThat(resolved.getMessage()).isEqualTo("Ticket is resolved");
        assertThat(data.status(newer)).isEqualTo("COMPLETED");
        assertThat(canceled.getMessage()).isEqualTo("Ticket is canceled");
        assertThat(data.status(older)).isEqualTo("CANCELED");
    }

    @Test
    void lookupRefusesTicketsOutsideTheSupportedCases() throws Exception {
        String plainLandscape = data.landscape(ORG, "Plain landscape " + RUN, null);
        // The plain landscape has no composite, so this ticket is found but can't be resolved.
        data.ticket(ORG, "LKP" + RUN + "-1", "Lookup " + RUN, "IN_TRANSPORT", plainLandscape, "EXT-L-" + RUN, 4_000_000L);

        // A request naming no ticket at all is refused before any lookup.
        assertThatThrownBy(() -> asApiClient(TICKET_SCOPES, () -> controller().resolveTicket(JSON.readValue("{}", ResolveTicketRequestV1.class))))
            .isInstanceOf(MissingRequestParametersException.class);
        // An unknown external id together with a target label is not found, and the message names
        // both.
        assertThatThrownBy(() -> asApiClient(TICKET_SCOPES, () -> controller().resolveTicket(
            JSON.readValue("{\"externalTicketId\":\"EXT-none-" + RUN + "\",\"targetLandscapeItemLabel\":\"Quality\"}", ResolveTicketRequestV1.class))))
            .isInstanceOf(ObjectNotFoundException.class)
            .hasMessage("Ticket with external id 'EXT-none-" + RUN + "' and target landscape item label 'Quality' wasn't found");
        assertThatThrownBy(() -> asApiClient(TICKET_SCOPES, () -> controller().resolveTicket(
            JSON.readValue("{\"externalTicketId\":\"EXT-L-" + RUN + "\"}", ResolveTicketRequestV1.class))))
            .hasMessageContaining("Only composite landscapes are supported");
        // None of the refusals above changed the ticket's status.
        assertThat(jdbc().queryForObject("SELECT status FROM ticket WHERE technical_ticket_id = ?", String.class, "LKP" + RUN + "-1"))
            .isEqualTo("IN_TRANSPORT");
    }

    @Test
    void importAndTransportStartCheckTheTicketFirst() throws Exception {
        String landscapeId = chainLandscape("Import landscape " + RUN, UUID.randomUUID().toString(), 1);
        // IMP-1 is in transport but has no transport rows, so import finds 0 active transports
        // where 1 is expected.
        data.ticket(ORG, "IMP" + RUN + "-1", "Import " + RUN, "IN_TRANSPORT", landscapeId, null, 5_000_000L);
        String developed = data.ticket(ORG, "IMP" + RUN + "-2", "Start " + RUN, "IN_DEVELOPMENT", landscapeId, null, 5_000_001L);

        assertThatThrownBy(() -> asApiClient(TICKET_SCOPES, () -> controller().importObjects(
            JSON.readValue("{\"ticketIdOrTechnicalTicketId\":\"IMP" + RUN + "-1\"}", ImportTicketRequestV1.class))))
            .isInstanceOf(IllegalArgumentException.class)
            .hasMessageContaining("Ticket is not ready for import")
            .hasMessageContaining("Ticket has 0 active transports but 1 was expected");
        // IMP-2 has no tracked objects linked, so the transport start is refused and its status
        // stays IN_DEVELOPMENT.
        assertThatThrownBy(() -> asApiClient(TICKET_SCOPES, () -> controller().startTransport(
            JSON.readValue("{\"ticketIdOrTechnicalTicketId\":\"IMP" + RUN + "-2\"}", StartTransportRequestV1.class))))
            .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("has no attached tracked objects");
        assertThat(data.status(developed)).isEqualTo("IN_DEVELOPMENT");
        // A random id matches no transport process.
        assertThatThrownBy(() -> asApiClient(TICKET_SCOPES, () -> controller().getImportResult(UUID.randomUUID().toString())))
            .isInstanceOf(ApplicationException.class).hasMessageStartingWith("Can't find transport process by id");
    }

    @Test
    void transportConfigurationUpdateNeedsAKnownLandscape() {
        // The update names its landscape, and an unknown name gives ObjectNotFoundException with
        // that name in its message.
        assertThatThrownBy(() -> asApiClient(TICKET_SCOPES, () -> RunningProgram.bean(TransportConfigurationControllerV1.class)
            .updateTransportConfigurationWithStaticValues(JSON.readValue(
                "{\"landscapeName\":\"No such landscape " + RUN + "\",\"objectName\":\"OrderFlow\",\"parameterNameToStaticValue\":{\"host\":\"a\"}}",
                UpdateTransportConfigurationWithStaticValuesRequestV1.class))))
            .isInstanceOf(ObjectNotFoundException.class).hasMessageContaining("No such landscape " + RUN);
    }

    /**
     * Fetched from the running context on each call.
     */
    private static TicketControllerV1 controller() {
        return RunningProgram.bean(TicketControllerV1.class);
    }

    /**
     * Runs the call as the public API controllers see an API client of the seeded organization:
     * the seeded administrator's principal with the given scopes granted. (A client-credentials
     * principal is not used: the user search finds no organization for it.)
     */
    private static <T> T asApiClient(String scopes, Callable<T> call) throws Exception {
        // The administrator's access token resolves to its Authentication, whose principal and
        // authorities are reused.
        Authentication administrator = RunningProgram.bean(AccessTokensService.class).retrieveAuthentication(RunningProgram.adminToken());
        // Copied into a new list so that the scopes can be added on top of the administrator's
        // authorities.
        List<GrantedAuthority> authorities = new ArrayList<>(administrator.getAuthorities());
        for (String scope : scopes.split(" ")) {
            authorities.add(new SimpleGrantedAuthority(scope));
        }
        // A token built with authorities counts as authenticated; no credentials are needed for
        // direct bean calls.
        SecurityContextHolder.getContext().setAuthentication(
            new UsernamePasswordAuthenticationToken(administrator.getPrincipal(), null, authorities));
        try {
            return call.call();
        } finally {
            // Cleared in finally so that a failing call doesn't leave this identity on the thread
            // for the next test.
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * Puts a landscape into the given composite at the given order with the latest-version
     * workflow, which the next-ticket, resolve and import tests rely on.
     */
    private static String chainLandscape(String name, String compositeLandscapeId, int orderNumber) {
        String id = data.landscape(ORG, name, compositeLandscapeId);
        jdbc().update("UPDATE landscape SET order_num = ?, transport_workflow = 'LATEST_VERSION' WHERE id = ?", orderNumber, id);
        return id;
    }

}
