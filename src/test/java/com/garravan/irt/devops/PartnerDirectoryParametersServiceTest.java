/*
 * Runs the PartnerDirectoryParametersService bean of the running program against the tenant that
 * CpiTenantContent serves, and checks three things: what lands on the tenant, what the service
 * reads back, and which rows it writes to object_version_changed_by_garravan. All tests share one
 * agent. createAgent creates it and points its port, user and encrypted password at that tenant,
 * and removeAgent deletes it together with its change rows. Each test names its parameters with
 * the per-run suffix, so repeated runs against the same tenant work on separate entries.
 */
package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterMetadata;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.PartnerDirectoryParametersService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * The Partner Directory parameters service of the running program against the Cloud Integration
 * tenant stand-in: what it writes there (read back through the tenant's API), what it reads back,
 * and the changes it credits to the user.
 */
class PartnerDirectoryParametersServiceTest {

    private static final String ORG = RunningProgram.SEEDED_ORGANIZATION_ID;
    /**
     * First eight characters of a random UUID, for example 3f2a9c1e. It is appended to the agent
     * and Pid names so each run has its own rows and tenant entries.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    private static Agent agent;
    private static PartnerDirectoryParametersService service;

    /**
     * True only when createAgent set the cipher property itself, so removeAgent clears only a
     * value this class added.
     */
    private static boolean cipherSecretSet;

    @BeforeAll
    static void createAgent() throws Exception {
        // the request context of an agent is built with the cipher of the stored secrets (README, "Start")
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv("IRT_CIPHER_SECRET") == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "partner-directory-test-secret");
            cipherSecretSet = true;
        }
        agent = LandscapeJobsTest.insertAgent("PD_" + RUN);
        agent.setPort(CpiTenantContent.port());
        agent.setUsername(CpiTenantContent.USER);
        // The password is encrypted with the cipher secret, so the property above must be in place
        // before this line. update(agent, false) then writes the tenant's port and credentials
        // onto the agent row that LandscapeJobsTest created.
        agent.setPassword(GarravanCipher.create().encrypt(CpiTenantContent.PASSWORD));
        RunningProgram.bean(AgentDao.class).update(agent, false);
        service = RunningProgram.bean(PartnerDirectoryParametersService.class);
    }

    @AfterAll
    static void removeAgent() {
        if (cipherSecretSet) {
            System.clearProperty(GarravanCipher.SECRET_PROPERTY);
        }
        // Removes the change rows credited to this agent before the agent row itself is deleted.
        RunningProgram.jdbc().update("DELETE FROM object_version_changed_by_garravan WHERE agent_id = ?", agent.getId());
        RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(agent.getId(), ORG, false);
    }

    @Test
    void stringParameterIsCreatedUpdatedAndCreditedToTheUser() throws Exception {
        String pid = "SenderA_" + RUN;
        // The last two arguments are the user to credit and a flag. The credit row is keyed by
        // object_name Pid|Id, which here is SenderA_ plus the suffix, then |Url, as the query
        // below expects.
        PartnerDirectoryParameter stored = service.createPartnerDirectoryParameter(
            request(TrackedObjectType.STRING_PARAMETER, pid, "Url", null, "https://a.example/orders"), agent, "dev@irt.local", false);

        assertThat(stored.getValue()).isEqualTo("https://a.example/orders");
        assertThat(tenantEntity("StringParameters", pid, "Url").path("Value").asString()).isEqualTo("https://a.example/orders");
        assertThat(RunningProgram.jdbc().queryForList(
            "SELECT executed_by FROM object_version_changed_by_garravan WHERE agent_id = ? AND object_type = 'STRING_PARAMETER' AND object_name = ?",
            String.class, agent.getId(), pid + "|Url")).containsExactly("dev@irt.local");

        // The update uses the same request shape. retrieveStringParameter takes the Id before the
        // Pid, the reverse of the request helper's order.
        service.updatePartnerDirectoryParameter(
            request(TrackedObjectType.STRING_PARAMETER, pid, "Url", null, "https://b.example/orders"), agent, "dev@irt.local", false);
        assertThat(service.retrieveStringParameter("Url", pid, agent)).get()
            .extracting(PartnerDirectoryParameter::getValue).isEqualTo("https://b.example/orders");
    }

    @Test
    void binaryParameterIsSentAsBase64ExceptForContentTypesKeptAsText() throws Exception {
        String pid = "SenderB_" + RUN;
        byte[] xslt = "<xsl:stylesheet/>".getBytes(StandardCharsets.UTF_8);
        // No user is passed, and the value is the UTF-8 bytes of an XSLT with content type xsl.
        // The tenant's Value comes out as the Base64 of those bytes.
        service.createPartnerDirectoryParameter(request(TrackedObjectType.BINARY_PARAMETER, pid, "Map", "xsl", null, xslt), agent, null, false);
        JsonNode created = tenantEntity("BinaryParameters", pid, "Map");
        assertThat(created.path("ContentType").asString()).isEqualTo("xsl");
        assertThat(created.path("Value").asString()).isEqualTo(Base64.getEncoder().encodeToString(xslt));

        // For the zip update, the given bytes are already Base64 text. The tenant's Value equals
        // that text, not a second Base64 encoding of it.
        String zipAsBase64 = Base64.getEncoder().encodeToString(new byte[]{80, 75, 3, 4});
        service.updatePartnerDirectoryParameter(request(TrackedObjectType.BINARY_PARAMETER, pid, "Map", "zip", null,
            zipAsBase64.getBytes(StandardCharsets.UTF_8)), agent, null, false);
        JsonNode updated = tenantEntity("BinaryParameters", pid, "Map");
        assertThat(updated.path("ContentType").asString()).isEqualTo("zip");
        assertThat(updated.path("Value").asString()).isEqualTo(zipAsBase64);
        // no user given: nothing is credited
        assertThat(RunningProgram.jdbc().queryForObject(
            "SELECT count(*) FROM object_version_changed_by_garravan WHERE agent_id = ? AND object_name = ?", Integer.class, agent.getId(), pid + "|Map"))
            .isZero();
    }

    @Test
    void missingParameterIsEmptyAndDeletingGoneEntriesIsSkipped() throws Exception {
        String pid = "SenderC_" + RUN;
        // Lookups of a Pid and Id that were never written give an empty Optional rather than an
        // exception.
        assertThat(service.retrieveStringParameter("Nothing", "Nobody", agent)).isEmpty();
        assertThat(service.retrieveAlternativePartner("Agency", "Scheme", "Nobody", agent)).isEmpty();

        // The Gone entry is written straight through the tenant API, so the service only meets it
        // in the delete call.
        CpiTenantContent.call("POST", "/api/v1/StringParameters", "{\"Pid\":\"" + pid + "\",\"Id\":\"Gone\",\"Value\":\"x\"}");
        PartnerDirectoryParameterKey stringKey = new PartnerDirectoryParameterKey();
        stringKey.setType(TrackedObjectType.STRING_PARAMETER);
        stringKey.setPid(pid);
        stringKey.setId("Gone");
        // An alternative partner key is addressed by agency, scheme and id, with no Pid.
        PartnerDirectoryParameterKey partnerKey = new PartnerDirectoryParameterKey();
        partnerKey.setType(TrackedObjectType.ALTERNATIVE_PARTNER);
        partnerKey.setAgency("GS1");
        partnerKey.setScheme("GLN");
        partnerKey.setId("4000001000005");
        // the alternative partner is not on the tenant (404) and is skipped
        service.deletePartnerDirectoryParameters(List.of(stringKey, partnerKey), agent.getId(), ORG, false);

        // The entry that did exist is deleted, even though the other key in the same list answered
        // 404.
        assertThat(CpiTenantContent.call("GET", "/api/v1/StringParameters(Pid='" + pid + "',Id='Gone')", null).statusCode()).isEqualTo(404);
    }

    /**
     * Reads one entity by its Pid and Id key, for example
     * StringParameters(Pid='SenderA_…',Id='Url'). The OData answer wraps the entity in d.
     */
    private static JsonNode tenantEntity(String entitySet, String pid, String id) throws Exception {
        return CpiTenantContent.json("/api/v1/" + entitySet + "(Pid='" + pid + "',Id='" + id + "')").path("d");
    }

    /**
     * For requests that carry only a text value; valueBytes stays null.
     */
    private static PartnerDirectoryParameterRequest request(TrackedObjectType type, String pid, String id, String contentType, String value) {
        return request(type, pid, id, contentType, value, null);
    }

    private static PartnerDirectoryParameterRequest request(TrackedObjectType type, String pid, String id, String contentType, String value,
                                                            byte[] valueBytes) {
        PartnerDirectoryParameterRequest request = new PartnerDirectoryParameterRequest();
        // The metadata carries Pid, Id, content type, type and the shared agent's id, and the last
        // three constructor arguments stay null. This reads agent, so createAgent must have run
        // first.
        request.setPartnerDirectoryParameterMetadata(new PartnerDirectoryParameterMetadata(pid, id, contentType, type, agent.getId(), null, null, null));
        request.setValue(value);
        request.setValueBytes(valueBytes);
        return request;
    }
}
