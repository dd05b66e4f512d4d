/*
 * Tests of the B2B jobs, built on a B2BApiClient whose clients, tokens and agents are removed
 * after each test. The cipher secret is ensured once before all tests because every agent insert
 * encrypts a password. Agents on port 1 serve requests that are expected to be refused before the
 * agent is contacted. Agents on tenantPort() point at the tenant server of RunningProgram, so
 * calls that do reach Trading Partner Management get answers. Public v1 calls carry client tokens,
 * while internal calls go through the RunningProgram helpers as the seeded administrator.
 */
package com.garravan.irt.b2b;

import static com.garravan.irt.b2b.B2BApiClient.JSON;
import static com.garravan.irt.b2b.B2BApiClient.json;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.entity.trading.Product;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * The B2B jobs: the public v1 API (business entities, B2B scenarios, agreements, with their own
 * exception handler) called with client tokens holding the scopes the controllers ask for, and the
 * internal API (/api/business-entities, /api/agreements, /api/external-integration) called as the
 * seeded administrator. The seeded organization holds no B2B licence, so the licensed jobs are
 * checked to refuse with the licence error; where a job calls Cloud Integration TPM without a licence
 * check, the agent points at the tenant stand-in of stubs/ (its TPM API).
 */
class B2BJobsTest {

    /**
     * Read and execute scopes for partner profiles, companies and subsidiaries, and B2B scenarios,
     * space-separated as a single scope value.
     */
    private static final String B2B_SCOPES = "b2b.partner-profile:read b2b.partner-profile:execute "
        + "b2b.company-and-subsidiary:read b2b.company-and-subsidiary:execute b2b-scenario:read b2b-scenario:execute";

    private final B2BApiClient client = new B2BApiClient();

    @BeforeAll
    static void setUpCipher() {
        B2BApiClient.ensureCipherSecret();
    }

    @AfterEach
    void cleanUp() {
        client.cleanUp();
    }

    @Test
    void licensedPublicJobsAreRefusedWithLicenceErrorWithoutB2BLicence() throws Exception {
        String token = client.clientToken(B2B_SCOPES);
        // An agent on port 1, since these jobs are expected to refuse on the licence before
        // contacting it.
        String agentId = client.cpiAgent(1, null);

        // Seven jobs that span searches, communications, deletion, scenario search and lookup, and
        // agreement activation.
        List<HttpResponse<String>> responses = List.of(
            json(token, "POST", "/api/v1/b2b/partner-profiles/search", "{\"agentId\":\"" + agentId + "\"}"),
            json(token, "POST", "/api/v1/b2b/company-and-subsidiaries/search", "{\"agentId\":\"" + agentId + "\"}"),
            json(token, "POST", "/api/v1/b2b/company-and-subsidiaries/communications",
                "{\"trackedObjectType\":\"CLOUD_SUBSIDIARY\",\"agentId\":\"" + agentId + "\",\"businessEntityId\":\"sub-1\",\"parentCompanyId\":\"c-1\"}"),
            json(token, "DELETE", "/api/v1/b2b/partner-profiles", "{\"agentId\":\"" + agentId + "\",\"partnerProfileIds\":[\"tp-1\"]}"),
            json(token, "POST", "/api/v1/b2b-scenario/search", "{\"agentId\":\"" + agentId + "\",\"limit\":10}"),
            json(token, "GET", "/api/v1/b2b-scenario/" + UUID.randomUUID(), null),
            json(token, "POST", "/api/v1/agreement/activate", "{\"agentId\":\"" + agentId + "\",\"agreementIds\":[\"agr-1\"]}"));

        for (HttpResponse<String> response : responses) {
            // The request URI labels each failure, so a broken job is named in the report.
            assertThat(response.statusCode()).as(response.uri().toString()).isEqualTo(403);
            assertThat(JSON.readTree(response.body()).path("errorType").asString()).isEqualTo("LicenseException");
        }
    }

    @Test
    void publicApiAnswersRequestMistakesWithBadRequestBeforeAnyLookup() throws Exception {
        String token = client.clientToken(B2B_SCOPES);
        // Requests use a real agent id, so any refusal comes from validating the request itself.
        String agentId = client.cpiAgent(1, null);

        // a company type sent to the partner-profile endpoint, and the other way round
        HttpResponse<String> wrongType = json(token, "POST", "/api/v1/b2b/partner-profiles/communications",
            "{\"trackedObjectType\":\"CLOUD_COMPANY_PROFILE\",\"agentId\":\"" + agentId + "\",\"businessEntityId\":\"c-1\"}");
        HttpResponse<String> wrongCreateType = json(token, "POST", "/api/v1/b2b/company-and-subsidiaries/create-communications",
            "{\"trackedObjectType\":\"CLOUD_TRADING_PARTNER\",\"agentId\":\"" + agentId + "\"}");
        HttpResponse<String> subsidiaryWithoutParent = json(token, "POST", "/api/v1/b2b/company-and-subsidiaries/communications",
            "{\"trackedObjectType\":\"CLOUD_SUBSIDIARY\",\"agentId\":\"" + agentId + "\",\"businessEntityId\":\"sub-1\"}");
        // A limit of -1 is out of range for the scenario search.
        HttpResponse<String> negativeLimit = json(token, "POST", "/api/v1/b2b-scenario/search", "{\"agentId\":\"" + agentId + "\",\"limit\":-1}");
        HttpResponse<String> noAgreements = json(token, "POST", "/api/v1/agreement/deactivate", "{\"agentId\":\"" + agentId + "\"}");
        // The body is cut off after "agentId":, so it cannot be parsed at all.
        HttpResponse<String> malformed = json(token, "POST", "/api/v1/b2b/partner-profiles/search", "{\"agentId\":");

        // The malformed body is left out of this loop; its status and message prefix are checked
        // on their own below.
        for (HttpResponse<String> response : List.of(wrongType, wrongCreateType, subsidiaryWithoutParent, negativeLimit, noAgreements)) {
            assertThat(response.statusCode()).as(response.uri().toString()).isEqualTo(400);
            assertThat(JSON.readTree(response.body()).path("errorType").asString()).isEqualTo("IllegalArgumentException");
        }
        assertThat(JSON.readTree(wrongType.body()).path("message").asString()).contains("partner profile type");
        assertThat(JSON.readTree(subsidiaryWithoutParent.body()).path("message").asString()).contains("parentCompanyId is required");
        assertThat(JSON.readTree(noAgreements.body()).path("message").asString()).contains("agreementIds must be defined");
        assertThat(malformed.statusCode()).isEqualTo(400);
        assertThat(JSON.readTree(malformed.body()).path("message").asString()).startsWith("Request body is missing or malformed");
    }

    @Test
    void publicApiNeedsTheScopeOfEachJob() throws Exception {
        // This token lacks every execute scope and any company-and-subsidiary scope.
        String readOnly = client.clientToken("b2b.partner-profile:read b2b-scenario:read");

        // The agent id "a" does not exist, so a 403 here can only come from the scope check, which
        // runs before any lookup.
        assertThat(json(readOnly, "DELETE", "/api/v1/b2b/partner-profiles", "{\"agentId\":\"a\",\"partnerProfileIds\":[\"tp\"]}").statusCode()).isEqualTo(403);
        assertThat(json(readOnly, "POST", "/api/v1/b2b/company-and-subsidiaries/search", "{\"agentId\":\"a\"}").statusCode()).isEqualTo(403);
        assertThat(json(readOnly, "POST", "/api/v1/agreement/update", "{}").statusCode()).isEqualTo(403);
        // Even reading a B2B process result needs more than these two read scopes.
        assertThat(json(readOnly, "GET", "/api/v1/b2b/result/" + UUID.randomUUID(), null).statusCode()).isEqualTo(403);
    }

    @Test
    void processResultsOfUnknownProcessesAreNotFound() throws Exception {
        String token = client.clientToken(B2B_SCOPES);

        // Maps each result path to the subject its not-found message names; the v1 paths need a
        // client token and the others use the administrator session.
        Map<String, String> processes = Map.of("/api/v1/b2b/result/", "Business entity", "/api/v1/agreement/result/", "Agreement action",
            "/api/business-entities/result/", "Business entity", "/api/agreements/result/", "Agreement action", "/api/agreements/create/result/", "Agreement creation");
        for (Map.Entry<String, String> process : processes.entrySet()) {
            String id = UUID.randomUUID().toString();
            HttpResponse<String> response = process.getKey().startsWith("/api/v1")
                ? json(token, "GET", process.getKey() + id, null)
                : RunningProgram.get(process.getKey() + id);
            // For example "Agreement action process with id '<id>' was not found", with the random
            // id inserted.
            RunningProgram.assertRefused(response, process.getValue() + " process with id '" + id + "' was not found");
        }
    }

    @Test
    void internalLicensedJobsAreRefused() throws Exception {
        // Port 1 again: these internal jobs should refuse on the licence before contacting the
        // agent.
        String agentId = client.cpiAgent(1, null);

        List<HttpResponse<String>> responses = List.of(
            RunningProgram.post("/api/business-entities/partner-profiles/search", "{\"agentId\":\"" + agentId + "\"}"),
            RunningProgram.delete("/api/business-entities", "{\"agentId\":\"" + agentId + "\",\"partnerProfileIds\":[\"tp-1\"]}"),
            RunningProgram.get("/api/business-entities/agent/" + agentId + "/infrastructure-data"),
            RunningProgram.get("/api/business-entities/b2b-protected-api-auth-settings"),
            RunningProgram.post("/api/agreements/activate", "{\"agentId\":\"" + agentId + "\",\"agreementIds\":[\"agr-1\"],\"agreementAction\":\"ACTIVATE\"}"));

        for (HttpResponse<String> response : responses) {
            // the internal API has no handler for the licence error: it ends as a server error
            RunningProgram.assertRefused(response, "Your organization has no license for B2B, please upload a license");
        }
    }

    @Test
    void systemTypesAreReadFromTheAgentsTradingPartnerManagement() throws Exception {
        // This job makes no licence check, so the agent points at the tenant server.
        String agentId = client.cpiAgent(tenantPort(), null);

        HttpResponse<String> response = RunningProgram.get("/api/business-entities/agent/" + agentId + "/system-types");

        assertThat(response.statusCode()).isEqualTo(200);
        // Among the returned types, at least one must have id st-s4hana with an ON_PREMISE
        // deployment.
        assertThat(JSON.readTree(response.body()).path("data").values()).anyMatch(type -> type.path("id").asString().equals("st-s4hana")
            && type.path("deploymentType").asString().equals("ON_PREMISE"));
    }

    @Test
    void typeSystemVersionsAreReadAndSystemTypeIsCreatedInTradingPartnerManagement() throws Exception {
        String agentId = client.cpiAgent(tenantPort(), null);
        // A random name lets the created system type be found among earlier ones.
        String name = "Legacy ERP " + UUID.randomUUID();

        HttpResponse<String> versions = RunningProgram.get("/api/business-entities/agent/" + agentId + "/type-system-versions/UNEDIFACT");
        HttpResponse<String> unknownTypeSystem = RunningProgram.get("/api/business-entities/agent/" + agentId + "/type-system-versions/NO-SUCH-TYPES");
        HttpResponse<String> created = RunningProgram.post("/api/business-entities/system-type", "{\"agentId\":\"" + agentId
            + "\",\"name\":\"" + name + "\",\"deploymentType\":\"ON_PREMISE\",\"description\":\"old one\",\"metadataId\":\"prod-legacy-erp\"}");

        assertThat(versions.statusCode()).isEqualTo(200);
        // The first returned version of UNEDIFACT carries displayId "D.96A S3".
        assertThat(JSON.readTree(versions.body()).path("data").get(0).path("displayId").asString()).isEqualTo("D.96A S3");
        // The URL is rebuilt here so the refusal message can be compared from its first character.
        String typeSystemUrl = "http://127.0.0.1:" + tenantPort() + "/api/1.0/typesystems/NO-SUCH-TYPES/versions";
        // the refusal quotes the host's answer after its own words
        assertThat(unknownTypeSystem.statusCode()).isEqualTo(500);
        assertThat(JSON.readTree(unknownTypeSystem.body()).path("message").asString())
            .startsWith("GET " + typeSystemUrl + " failed: 404 Not Found on GET request for \"" + typeSystemUrl + "\"");
        assertThat(created.statusCode()).isEqualTo(200);
        // The new system type's id is returned in data and then looked up in a fresh listing.
        String systemTypeId = JSON.readTree(created.body()).path("data").asString();
        JsonNode systemTypes = JSON.readTree(RunningProgram.get("/api/business-entities/agent/" + agentId + "/system-types").body()).path("data");
        // metadataId sent on creation comes back as sapProduct.
        assertThat(systemTypes.values()).anyMatch(type -> type.path("id").asString().equals(systemTypeId)
            && type.path("name").asString().equals(name) && type.path("sapProduct").asString().equals("prod-legacy-erp"));
    }

    @Test
    void productsWithoutThirdPartyValueAreRead() {
        // GET .../infrastructure-data reads the products this way once a B2B licence admits it
        String agentId = client.cpiAgent(tenantPort(), null);
        // The request context is built directly from the agent row, which needs the cipher to read
        // the stored password.
        RequestContext requestContext = RunningProgram.bean(RequestContextCreationService.class)
            .createRequestContext(RunningProgram.bean(AgentDao.class).getById(agentId));

        // The TPM client is called as a bean, bypassing the licence check of the HTTP endpoint.
        List<Product> products = RunningProgram.bean(TpmInfrastructureClient.class).getAllProducts(requestContext);

        // Each product is reduced to its name and third-party flag, and both expected products
        // must be first-party.
        assertThat(products).extracting(Product::getName, Product::isThirdParty).contains(tuple("S4HANA", false), tuple("LegacyERP", false));
    }

    @Test
    void b2bObjectsDataOfAgentWithoutTrackedObjectsHoldsOnlyTheTypeSystems() throws Exception {
        // The new agent has no tracked objects, so only the type systems read from the tenant can
        // fill the answer.
        String agentId = client.cpiAgent(tenantPort(), null);

        HttpResponse<String> response = RunningProgram.get("/api/agreements/b2b-objects-data/" + agentId);

        assertThat(response.statusCode()).isEqualTo(200);
        JsonNode data = JSON.readTree(response.body()).path("data");
        assertThat(data.path("companiesAndSubsidiaries").isEmpty()).isTrue();
        assertThat(data.path("partnerProfiles").isEmpty()).isTrue();
        assertThat(data.path("agreementTemplateGroupIdToPossibleAgreementTemplates").isEmpty()).isTrue();
        // At least UNEDIFACT and ASC_X12 must be among the type system ids.
        assertThat(data.path("typeSystems").values()).extracting(typeSystem -> typeSystem.path("id").asString()).contains("UNEDIFACT", "ASC_X12");
    }

    @Test
    void externalIntegrationIsCreatedListedUpdatedKeepingItsPasswordAndDeleted() throws Exception {
        String name = "B2B test hook " + UUID.randomUUID();
        // The name is sent with a leading and trailing space; the lookup below uses the bare name,
        // so it only succeeds if the stored name is trimmed.
        HttpResponse<String> created = RunningProgram.post("/api/external-integration",
            "{\"name\":\" " + name + " \",\"integrationType\":\"HTTP\",\"url\":\"http://127.0.0.1:1/hook\",\"basicAuth\":true,\"username\":\"u\",\"password\":\"p1\"}");
        assertThat(created.statusCode()).isEqualTo(200);
        String id = RunningProgram.jdbc().queryForObject("SELECT id FROM external_integration WHERE name = ?", String.class, name);
        try {
            // The stored password must not be the plain "p1" the request sent.
            String storedPassword = passwordOf(id);
            assertThat(storedPassword).isNotBlank().isNotEqualTo("p1");

            assertThat(RunningProgram.get("/api/external-integration/http").body()).contains(id);
            assertThat(RunningProgram.get("/api/external-integration").body()).contains(id);

            // Sending "SECURED" as the password must keep the stored value unchanged while the URL
            // changes.
            HttpResponse<String> updated = RunningProgram.put("/api/external-integration/" + id,
                "{\"name\":\"" + name + "\",\"integrationType\":\"HTTP\",\"url\":\"http://127.0.0.1:2/hook\",\"basicAuth\":true,\"username\":\"u\",\"password\":\"SECURED\"}");
            assertThat(updated.statusCode()).isEqualTo(200);
            assertThat(passwordOf(id)).isEqualTo(storedPassword);

            // An update without a URL is refused.
            HttpResponse<String> noUrl = RunningProgram.put("/api/external-integration/" + id, "{\"name\":\"" + name + "\",\"integrationType\":\"HTTP\"}");
            RunningProgram.assertRefused(noUrl, "URL of the integration must be defined");

            // The first delete succeeds and removes the row, and a second delete of the same id is
            // refused as not found.
            assertThat(RunningProgram.delete("/api/external-integration/" + id, null).statusCode()).isEqualTo(200);
            assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM external_integration WHERE id = ?", Integer.class, id)).isZero();
            RunningProgram.assertRefused(RunningProgram.delete("/api/external-integration/" + id, null), "Integration " + id + " not found");
        } finally {
            // Removes the row if an assertion stopped the test before the delete; it deletes
            // nothing when the row is already gone.
            RunningProgram.jdbc().update("DELETE FROM external_integration WHERE id = ?", id);
        }
    }

    private static int tenantPort() {
        // The port of the tenant server that RunningProgram runs for Cloud Integration calls.
        return RunningProgram.standIns().getCpiTenant().port();
    }

    private static String passwordOf(String id) throws Exception {
        // The password is kept inside the additional_data JSON of the integration row.
        String additionalData = RunningProgram.jdbc().queryForObject("SELECT additional_data FROM external_integration WHERE id = ?", String.class, id);
        return JSON.readTree(additionalData).path("password").asString();
    }
}
