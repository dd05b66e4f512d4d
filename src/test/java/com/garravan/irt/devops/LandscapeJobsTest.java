/*
 * Runs landscape scenarios against the live program, checking each HTTP answer and then reading
 * the database directly through JDBC to confirm what was stored. Three CPI agents are inserted
 * once, before any test, and every test builds its landscapes from them in DEV, QAS, PRD order.
 * Helpers record each created landscape and tracked object in static lists, and the after-all step
 * deletes those rows, the name mappings and the agents. Every name carries the run suffix, so rows
 * from this run can be told apart and found again at clean-up.
 */
package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.dto.request.LookupTrackedObjectsAcrossLandscapeRequest;
import com.garravan.irt.common.facade.TrackedObjectsLookupAcrossLandscapeServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Landscapes of the seeded organization through /api/landscape: creation, reading, archiving and
 * deletion, binary landscape links, and the lookup of tracked objects across the systems of a
 * landscape (by name, and through the name mappings of the landscape items).
 */
class LandscapeJobsTest {

    /**
     * Shared by all tests and helpers to parse response bodies into trees.
     */
    static final JsonMapper JSON = JsonMapper.builder().build();
    private static final String ORG = RunningProgram.SEEDED_ORGANIZATION_ID;
    /**
     * The first eight characters of a random UUID, appended to every name and system id this run
     * creates, so the LIKE clean-up and name checks only touch this run's rows.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Set once in agents() and shared by every test; landscapes list them as source first, then
     * targets.
     */
    private static Agent dev;
    private static Agent qas;
    private static Agent prd;
    /**
     * Filled only by createLandscape and insertTrackedObject, and read by cleanUp; ids are added
     * only after a successful insert or a 200 answer.
     */
    private static final List<String> landscapeIds = new ArrayList<>();
    private static final List<String> trackedObjectIds = new ArrayList<>();

    @BeforeAll
    static void agents() {
        dev = insertAgent("LDEV_" + RUN);
        qas = insertAgent("LQAS_" + RUN);
        prd = insertAgent("LPRD_" + RUN);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Items are removed before their landscape row. Landscapes already deleted by a test
        // simply match no rows here.
        for (String landscapeId : landscapeIds) {
            RunningProgram.jdbc().update("DELETE FROM landscape_item WHERE landscape_id = ?", landscapeId);
            RunningProgram.jdbc().update("DELETE FROM landscape WHERE id = ?", landscapeId);
        }
        // The leading wildcard matches any mapping name ending in the suffix, such as
        // "Invoice_DEV_" followed by RUN.
        RunningProgram.jdbc().update("DELETE FROM tracked_object_name_mapping WHERE object_name LIKE ?", "%" + RUN);
        RunningProgram.bean(TrackedObjectDao.class).deleteByIds(trackedObjectIds, false);
        // The extra agent made in the lookup test is not here; that test removes it itself.
        for (Agent agent : List.of(dev, qas, prd)) {
            RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(agent.getId(), ORG, false);
        }
    }

    @Test
    void landscapeIsCreatedReadArchivedAndDeleted() throws Exception {
        String id = createLandscape("DEV-QAS-PRD " + RUN, false, dev, qas, prd);

        JsonNode landscape = data(RunningProgram.get("/api/landscape/" + id));
        assertThat(landscape.path("name").asString()).isEqualTo("DEV-QAS-PRD " + RUN);
        assertThat(landscape.path("platform").asString()).isEqualTo("CPI");
        // Items must come back in the order they were posted.
        assertThat(landscape.path("landscapeItems").valueStream().map(item -> item.path("agentId").asString()).toList())
            .containsExactly(dev.getId(), qas.getId(), prd.getId());
        assertThat(overviewSystemIds(id)).containsExactly(dev.getSystemId(), qas.getSystemId(), prd.getSystemId());
        HttpResponse<String> all = RunningProgram.get("/api/landscape");
        assertThat(all.statusCode()).isEqualTo(200);
        assertThat(all.body()).contains(id);

        // Archiving takes no body, so null is sent.
        HttpResponse<String> archived = RunningProgram.put("/api/landscape/archive/" + id, null);
        assertThat(archived.statusCode()).as(archived.body()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForObject("SELECT archived FROM landscape WHERE id = ?", Boolean.class, id)).isTrue();
        // archived landscapes are left out unless asked for, and can't be archived twice
        assertThat(RunningProgram.get("/api/landscape").body()).doesNotContain(id);
        assertThat(RunningProgram.get("/api/landscape?includeArchivedLandscapes=true").body()).contains(id);
        // A second archive is refused with a message naming the landscape.
        RunningProgram.assertRefused(RunningProgram.put("/api/landscape/archive/" + id, null), "Landscape DEV-QAS-PRD " + RUN + " is already archived");

        // Deleting a landscape must also remove its items, checked by the two counts below.
        assertThat(RunningProgram.delete("/api/landscape/" + id, null).statusCode()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM landscape WHERE id = ?", Integer.class, id)).isZero();
        assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM landscape_item WHERE landscape_id = ?", Integer.class, id)).isZero();
    }

    @Test
    void landscapeWithoutTargetSystemOrBinaryWithThreeSystemsIsRefused() throws Exception {
        String name = "refused " + RUN;
        // One agent yields a source but no target; the binary request below has one target too
        // many.
        RunningProgram.assertRefused(RunningProgram.post("/api/landscape", landscapeJson(name, false, dev)), "Landscape must have a source and at least one target system");
        RunningProgram.assertRefused(RunningProgram.post("/api/landscape", landscapeJson(name, true, dev, qas, prd)), "Binary landscape must have exactly one source and one target system");
        // Neither refused request may have stored a landscape under this name.
        assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM landscape WHERE name = ?", Integer.class, name)).isZero();
    }

    @Test
    void binaryLandscapesAreLinkedWhenTheTargetOfOneIsTheSourceOfTheNext() throws Exception {
        // Three binary landscapes: DEV to QAS, QAS to PRD and DEV to PRD; only the first two
        // chain.
        String devToQas = createLandscape("DEV-QAS " + RUN, true, dev, qas);
        String qasToPrd = createLandscape("QAS-PRD " + RUN, true, qas, prd);
        String devToPrd = createLandscape("DEV-PRD " + RUN, true, dev, prd);

        // DEV-PRD starts at DEV, not at QAS, the target of DEV-QAS
        RunningProgram.assertRefused(RunningProgram.post("/api/landscape/add-binary-landscape-links",
            "[{\"predecessorLandscapeId\":\"" + devToQas + "\",\"successorLandscapeId\":\"" + devToPrd + "\"}]"), "Source system of landscape DEV-PRD " + RUN + " must be the target system of landscape DEV-QAS " + RUN);

        // Valid link: QAS is both the target of DEV-QAS and the source of QAS-PRD.
        HttpResponse<String> linked = RunningProgram.post("/api/landscape/add-binary-landscape-links",
            "[{\"predecessorLandscapeId\":\"" + devToQas + "\",\"successorLandscapeId\":\"" + qasToPrd + "\"}]");
        assertThat(linked.statusCode()).isEqualTo(200);
        // Linking stamps both the predecessor and the successor with the predecessor's id as their
        // composite landscape id.
        assertThat(RunningProgram.jdbc().queryForList("SELECT composite_landscape_id FROM landscape WHERE id IN (?, ?)", String.class, devToQas, qasToPrd))
            .containsOnly(devToQas);
        // The landscape left out of the link stays without a composite id.
        assertThat(RunningProgram.jdbc().queryForObject("SELECT composite_landscape_id FROM landscape WHERE id = ?", String.class, devToPrd)).isNull();
        // The overview entry of the predecessor spans the whole chain, listing QAS once rather
        // than once per landscape.
        assertThat(overviewSystemIds(devToQas)).containsExactly(dev.getSystemId(), qas.getSystemId(), prd.getSystemId());
        // the list shows DEV-QAS with its successor QAS-PRD and that one's items
        assertThat(data(RunningProgram.get("/api/landscape")).toString()).contains(qasToPrd);

        // Unlinking takes the same pair as a JSON body on a DELETE.
        HttpResponse<String> unlinked = RunningProgram.delete("/api/landscape/delete-binary-landscape-link",
            "{\"predecessorLandscapeId\":\"" + devToQas + "\",\"successorLandscapeId\":\"" + qasToPrd + "\"}");
        assertThat(unlinked.statusCode()).isEqualTo(200);
        // Only the successor's composite id is checked to be cleared.
        assertThat(RunningProgram.jdbc().queryForObject("SELECT composite_landscape_id FROM landscape WHERE id = ?", String.class, qasToPrd)).isNull();
    }

    @Test
    void trackedObjectsAreLookedUpInEverySystemOfTheLandscape() throws Exception {
        String id = createLandscape("lookup " + RUN, false, dev, qas, prd);
        // An agent outside the landscape, holding an object with the same name, checks that lookup
        // stays within the landscape's systems.
        Agent outside = insertAgent("LOUT_" + RUN);
        try {
            String name = "OrderFlow_" + RUN;
            TrackedObject onDev = insertTrackedObject(dev, name);
            TrackedObject onQas = insertTrackedObject(qas, name);
            insertTrackedObject(outside, name);
            // PRD holds only a differently named object, so it contributes no match.
            insertTrackedObject(prd, "OtherFlow_" + RUN);

            HttpResponse<String> response = RunningProgram.post("/api/landscape/" + id + "/tracked_objects/lookup",
                "{\"objectType\":\"CPI_IFLOW\",\"objectNames\":[\"" + name + "\"]}");
            assertThat(response.statusCode()).isEqualTo(200);
            // Expected order follows the landscape items: the DEV match, then the QAS match.
            assertThat(JSON.readTree(response.body()).path("data").valueStream().map(object -> object.path("id").asString()).toList())
                .containsExactly(onDev.getId(), onQas.getId());
        } finally {
            // Runs even if an assertion fails; the outside agent's tracked object is still listed
            // for cleanUp.
            RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(outside.getId(), ORG, false);
        }
    }

    @Test
    void nameMappingOfTheLandscapeGivesTheNameOfTheObjectInTheTargetSystem() throws Exception {
        String id = createLandscape("mapping " + RUN, false, dev, qas);
        // Ordered by order_num so index 0 is the DEV item and index 1 the QAS item, matching the
        // order they were posted in.
        List<String> itemIds = RunningProgram.jdbc().queryForList(
            "SELECT id FROM landscape_item WHERE landscape_id = ? ORDER BY order_num", String.class, id);
        String devName = "Invoice_DEV_" + RUN;
        String qasName = "Invoice_QAS_" + RUN;
        TrackedObject onDev = insertTrackedObject(dev, devName);
        TrackedObject onQas = insertTrackedObject(qas, qasName);
        // The same global correlation id ties the two mappings together; the DEV mapping is
        // flagged as the source object.
        String globalCorrelationId = UUID.randomUUID().toString();
        insertNameMapping(itemIds.get(0), devName, true, globalCorrelationId);
        insertNameMapping(itemIds.get(1), qasName, false, globalCorrelationId);

        LookupTrackedObjectsAcrossLandscapeRequest request = new LookupTrackedObjectsAcrossLandscapeRequest();
        request.setTrackedObjectIds(List.of(onDev.getId()));
        TrackedObjectsLookupAcrossLandscapeServiceFacade lookup = RunningProgram.bean(TrackedObjectsLookupAcrossLandscapeServiceFacade.class);

        // The fourth argument switches the name mapping on, so the DEV object leads to the
        // differently named QAS object.
        assertThat(lookup.lookupTrackedObjectsAcrossLandscape(id, request, ORG, true, false))
            .extracting(TrackedObject::getId).containsExactly(onDev.getId(), onQas.getId());
        // without the mapping only the same name is looked for
        assertThat(lookup.lookupTrackedObjectsAcrossLandscape(id, request, ORG, false, false))
            .extracting(TrackedObject::getId).containsExactly(onDev.getId());
    }

    /**
     * Builds a CPI agent on the loopback host with basic authentication data and inserts it;
     * callers rely on getId being set after the insert.
     */
    static Agent insertAgent(String systemId) {
        Agent agent = new Agent();
        agent.setOrganizationId(ORG);
        agent.setSystemId(systemId);
        agent.setPlatform(Platform.CPI);
        agent.setProtocol(Protocol.http);
        agent.setHost("127.0.0.1");
        agent.setAdditionalData("{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"authenticationType\":\"BASIC\"}");
        RunningProgram.bean(AgentDao.class).insert(agent, false);
        return agent;
    }

    /**
     * Builds the request body by plain concatenation, so the name must hold no characters that
     * JSON needs escaped; with dev and qas it yields "landscapeItems":[{"agentId":"<dev
     * id>"},{"agentId":"<qas id>"}].
     */
    static String landscapeJson(String name, boolean binary, Agent... agents) {
        StringBuilder items = new StringBuilder();
        for (Agent agent : agents) {
            // A comma goes before every item except the first.
            items.append(items.isEmpty() ? "" : ",").append("{\"agentId\":\"").append(agent.getId()).append("\"}");
        }
        return "{\"name\":\"" + name + "\",\"platform\":\"CPI\",\"binary\":" + binary + ",\"landscapeItems\":[" + items + "]}";
    }

    /**
     * Posts the landscape, fails with the body as message unless the answer is 200, and records
     * the returned id, taken from the data field, for clean-up.
     */
    static String createLandscape(String name, boolean binary, Agent... agents) throws Exception {
        HttpResponse<String> response = RunningProgram.post("/api/landscape", landscapeJson(name, binary, agents));
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        String id = JSON.readTree(response.body()).path("data").asString();
        landscapeIds.add(id);
        return id;
    }

    /**
     * Each object gets its own random group id and the current time as both creation and last
     * change date, and is recorded for clean-up.
     */
    private static TrackedObject insertTrackedObject(Agent agent, String name) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORG);
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setName(name);
        trackedObject.setObjectType(TrackedObjectType.CPI_IFLOW);
        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(new Date());
        RunningProgram.bean(TrackedObjectDao.class).insert(trackedObject, false);
        trackedObjectIds.add(trackedObject.getId());
        return trackedObject;
    }

    /**
     * Each mapping gets fresh random ids for its own id and its correlation id, and is marked as
     * having no deleted related object.
     */
    private static void insertNameMapping(String landscapeItemId, String objectName, boolean source, String globalCorrelationId) {
        RunningProgram.jdbc().update(
            "INSERT INTO tracked_object_name_mapping (id, organization_id, object_name, object_type, landscape_item_id, source_tracked_object, "
                + "correlation_id, global_correlation_id, related_object_deleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, FALSE)",
            UUID.randomUUID().toString(), ORG, objectName, "CPI_IFLOW", landscapeItemId, source, UUID.randomUUID().toString(), globalCorrelationId);
    }

    /**
     * The systems of the landscape (or composite landscape) in the overview, named by the system ids of their agents.
     */
    private static List<String> overviewSystemIds(String id) throws Exception {
        // Fails with orElseThrow when the overview has no entry whose id matches.
        return data(RunningProgram.get("/api/landscape/overview")).valueStream().filter(info -> id.equals(info.path("id").asString()))
            .findFirst().orElseThrow().path("landscapeItemList").valueStream().map(item -> item.path("agentSystemId").asString()).toList();
    }

    /**
     * Asserts a 200 answer, showing the body on failure, then returns the data node; a body
     * without data yields Jackson's missing node rather than null.
     */
    private static JsonNode data(HttpResponse<String> response) {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JSON.readTree(response.body()).path("data");
    }
}
