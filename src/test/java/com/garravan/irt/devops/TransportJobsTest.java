package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.UpdateTransportConfigurationWithStaticValuesRequestV1;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transports of a tracked object between the two systems of a binary CPI landscape: the creation
 * process started for a landscape and its objects (asynchronous, followed by its request id), and
 * the licence check that refuses a transport of a development ticket without a DevOps licence, and
 * the static values set in the stored transport configuration of an object.
 */
class TransportJobsTest {

    private static final String ORG = RunningProgram.SEEDED_ORGANIZATION_ID;
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    private static Agent dev;
    private static Agent qas;
    private static String landscapeId;
    private static TrackedObject iflow;
    private static final List<String> ticketIds = new ArrayList<>();

    @BeforeAll
    static void landscapeAndObject() throws Exception {
        // The key of stored agent secrets (README, IRT_CIPHER_SECRET): the import builds the request context of the target system.
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "transport-test-secret");
        }
        dev = LandscapeJobsTest.insertAgent("TDEV_" + RUN);
        qas = LandscapeJobsTest.insertAgent("TQAS_" + RUN);
        landscapeId = LandscapeJobsTest.createLandscape("transports " + RUN, true, dev, qas);
        iflow = new TrackedObject();
        iflow.setOrganizationId(ORG);
        iflow.setAgentId(dev.getId());
        iflow.setGroupId(UUID.randomUUID().toString());
        iflow.setName("Orders_" + RUN);
        iflow.setSwcName("Orders_package_" + RUN);
        iflow.setObjectType(TrackedObjectType.CPI_IFLOW);
        iflow.setCreationDate(new Date());
        iflow.setLastChangeDate(new Date());
        RunningProgram.bean(TrackedObjectDao.class).insert(iflow, false);
    }

    @AfterAll
    static void cleanUp() {
        List<String> transportIds = RunningProgram.jdbc().queryForList("SELECT id FROM transport WHERE landscape_id = ?", String.class, landscapeId);
        for (String transportId : transportIds) {
            RunningProgram.jdbc().update("DELETE FROM transport_to_ticket_link WHERE transport_id = ?", transportId);
            RunningProgram.jdbc().update("DELETE FROM transport_item WHERE transport_id = ?", transportId);
            RunningProgram.jdbc().update("DELETE FROM transport WHERE id = ?", transportId);
        }
        RunningProgram.jdbc().update("DELETE FROM transport_configuration WHERE landscape_id = ?", landscapeId);
        for (String ticketId : ticketIds) {
            RunningProgram.jdbc().update("DELETE FROM ticket WHERE id = ?", ticketId);
        }
        RunningProgram.bean(TrackedObjectDao.class).deleteByIds(List.of(iflow.getId()), false);
        RunningProgram.jdbc().update("DELETE FROM landscape_item WHERE landscape_id = ?", landscapeId);
        RunningProgram.jdbc().update("DELETE FROM landscape WHERE id = ?", landscapeId);
        RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(dev.getId(), ORG, false);
        RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(qas.getId(), ORG, false);
    }

    @Test
    void transportOfTheTrackedObjectIsCreatedWithAnItemForEachSystem() throws Exception {
        StartTransportsResult result = createTransport(iflow.getId());
        assertThat(result.getStage()).as(String.valueOf(result.getErrorMessage())).isEqualTo(StartTransportsResult.Stage.STARTED_SUCCESSFULLY);
        assertThat(result.getCreatedTransportIds()).hasSize(1);
        String transportId = result.getCreatedTransportIds().getFirst();

        Transport transport = RunningProgram.bean(TransportSearchService.class).findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportId, ORG, false);
        assertThat(transport.getLandscapeId()).isEqualTo(landscapeId);
        assertThat(transport.getStatus()).isEqualTo(TransportStatus.CREATED);
        assertThat(transport.getTransportType()).isEqualTo(TransportType.WEB_SERVICE);
        List<String> landscapeItemIds = RunningProgram.jdbc().queryForList(
            "SELECT id FROM landscape_item WHERE landscape_id = ? ORDER BY order_num", String.class, landscapeId);
        // the object leaves the source system and waits for its import into the target system
        List<Map<String, Object>> items = RunningProgram.jdbc().queryForList(
            "SELECT * FROM transport_item WHERE transport_id = ? ORDER BY source_transport_item DESC", transportId);
        assertThat(items).hasSize(2);
        assertThat(items.get(0)).containsEntry("landscape_item_id", landscapeItemIds.get(0)).containsEntry("tracked_object_id", iflow.getId())
            .containsEntry("status", "SOURCE").containsEntry("object_name", iflow.getName());
        assertThat(items.get(1)).containsEntry("landscape_item_id", landscapeItemIds.get(1)).containsEntry("status", "NOT_IMPORTED_YET")
            .containsEntry("source_transport_item_id", items.get(0).get("id")).containsEntry("prev_transport_item_id", items.get(0).get("id"));
    }

    @Test
    void importOfTheTransportGoesToTheTenantOfTheTargetSystem() throws Exception {
        createTransport(iflow.getId());
        String transportId = RunningProgram.jdbc().queryForList("SELECT id FROM transport WHERE landscape_id = ?", String.class, landscapeId).getFirst();

        String processId = RunningProgram.bean(StartTransportProcessApi.class).importTransport(
            ImportRequest.create(transportId, false, false, "Administrator", "admin@irt.local", ORG, false)).getRegisteredTransportProcessId();
        TransportProcessManager processes = RunningProgram.bean(TransportProcessManager.class);
        long deadline = System.currentTimeMillis() + 30_000;
        TransportProcess process = processes.getTransportProcess(processId).orElseThrow();
        while (process.getStage() != TransportProcessStage.FINISHED && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            process = processes.getTransportProcess(processId).orElseThrow();
        }

        // the agent of the target system is known, so the import fails only at its tenant, which no test plays here
        assertThat(String.join("\n", process.getProgressLog())).contains("GET http://127.0.0.1").doesNotContain("targetAgent");
        // the failed import has ended, so the transport isn't left "being processed"
        assertThat(RunningProgram.bean(TransportSearchService.class).findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportId, ORG, false)
            .getDeserializedAdditionalData().getImportProcessInfo().getEndDate()).isNotNull();
    }

    @Test
    void transportOfAnUnknownTrackedObjectFails() throws Exception {
        String unknownId = UUID.randomUUID().toString();
        StartTransportsResult result = createTransport(unknownId);
        assertThat(result.getStage()).isEqualTo(StartTransportsResult.Stage.FAILED);
        assertThat(result.getErrorMessage()).contains("Tracked object " + unknownId + " is not found");
        assertThat(RunningProgram.jdbc().queryForObject(
            "SELECT count(*) FROM transport t JOIN transport_item i ON i.transport_id = t.id WHERE t.landscape_id = ? AND i.tracked_object_id = ?",
            Integer.class, landscapeId, unknownId)).isZero();
    }

    @Test
    void transportOfADevelopmentTicketIsRefusedWithoutLicence() {
        Ticket ticket = new Ticket();
        ticket.setOrganizationId(ORG);
        ticket.setName("Orders change " + RUN);
        ticket.setTicketType(TicketType.DEVELOPMENT);
        ticket.setSourceLandscapeId(landscapeId);
        ticket.setCreationDate(new Date());
        RunningProgram.bean(TicketDao.class).insert(ticket, false);
        ticketIds.add(ticket.getId());
        CreateTransportRequest request = new CreateTransportRequest();
        request.setLandscapeId(landscapeId);
        request.setTicketIds(List.of(ticket.getId()));
        request.setTrackedObjectIds(List.of(iflow.getId()));
        int transportsBefore = RunningProgram.jdbc().queryForObject("SELECT count(*) FROM transport WHERE landscape_id = ?", Integer.class, landscapeId);

        assertThatThrownBy(() -> RunningProgram.bean(CreateTransportsProcessApi.class)
            .createTransports(List.of(request), ORG, "Administrator", "admin@irt.local"))
            .rootCause().isInstanceOf(LicenseException.class).hasMessageContaining("no license for DEVOPS");
        assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM transport WHERE landscape_id = ?", Integer.class, landscapeId))
            .isEqualTo(transportsBefore);
    }

    @Test
    void staticValuesAreSetAndResetInTheStoredTransportConfigurationOfTheTargetSystem() {
        String targetItemId = RunningProgram.jdbc().queryForObject(
            "SELECT id FROM landscape_item WHERE landscape_id = ? AND order_num = 1", String.class, landscapeId);
        TransportConfiguration configuration = new TransportConfiguration();
        configuration.setLandscapeId(landscapeId);
        configuration.setTrackedObjectGroupId(iflow.getGroupId());
        configuration.setTrackedObjectId(iflow.getId());
        CpiIflowTransportConfigurationData data = new CpiIflowTransportConfigurationData();
        data.setExternalConfigurationParameters(List.of(parameter("Address", targetItemId, null), parameter("Timeout", targetItemId, "60000")));
        configuration.setAdditionalData(TransportConfiguration.serializeAdditionalData(new TransportConfiguration.AdditionalData(data)));
        TransportConfigurationDao dao = RunningProgram.bean(TransportConfigurationDao.class);
        dao.insert(configuration, false);

        UpdateTransportConfigurationWithStaticValuesRequestV1 request = new UpdateTransportConfigurationWithStaticValuesRequestV1();
        request.setLandscapeName("transports " + RUN);
        request.setObjectName(iflow.getName());
        request.setParameterNameToStaticValue(Map.of("Address", "https://qas.example/orders"));
        request.setParameterNamesToReset(List.of("Timeout"));
        TransportConfigurationSimpleService service = RunningProgram.bean(TransportConfigurationSimpleService.class);
        service.updateTransportConfigurationWithStaticValues(request, ORG, "Administrator");

        assertThat(storedValues(dao)).containsExactly(Map.of(targetItemId, "https://qas.example/orders"), Map.of());

        // an unknown parameter changes nothing
        request.setParameterNameToStaticValue(Map.of("Address", "https://other.example", "Missing", "x"));
        request.setParameterNamesToReset(null);
        assertThatThrownBy(() -> service.updateTransportConfigurationWithStaticValues(request, ORG, "Administrator"))
            .isInstanceOf(ObjectNotFoundException.class).hasMessage("Transport configuration has no parameter Missing");
        assertThat(storedValues(dao)).containsExactly(Map.of(targetItemId, "https://qas.example/orders"), Map.of());
    }

    private static TransportConfigurationParameterData parameter(String name, String landscapeItemId, String value) {
        TransportConfigurationParameterData parameter = new TransportConfigurationParameterData();
        parameter.setTransportConfigurationParameterMetadata(new CpiIflowTransportConfigurationParameterMetadata(name));
        if (value != null) {
            parameter.getLandscapeItemIdToValue().put(landscapeItemId, value);
        }
        return parameter;
    }

    private List<Map<String, String>> storedValues(TransportConfigurationDao dao) {
        TransportConfiguration stored = dao.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
            landscapeId, List.of(iflow.getGroupId()), false).getFirst();
        return ((CpiIflowTransportConfigurationData) stored.getDeserializedAdditionalData().getTransportConfigurationData())
            .getExternalConfigurationParameters().stream().map(TransportConfigurationParameterData::getLandscapeItemIdToValue).toList();
    }

    private static StartTransportsResult createTransport(String trackedObjectId) throws Exception {
        CreateTransportsProcessApi api = RunningProgram.bean(CreateTransportsProcessApi.class);
        CreateTransportRequest request = new CreateTransportRequest();
        request.setLandscapeId(landscapeId);
        request.setTrackedObjectIds(List.of(trackedObjectId));
        String requestId = api.createTransports(List.of(request), ORG, "Administrator", "admin@irt.local");
        long deadline = System.currentTimeMillis() + 30_000;
        StartTransportsResult result = api.getProcessResult(requestId, ORG);
        while (result.getStage() == StartTransportsResult.Stage.START_TRANSPORT_IN_PROGRESS && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            result = api.getProcessResult(requestId, ORG);
        }
        return result;
    }
}
