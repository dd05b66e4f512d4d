package com.garravan.irt.b2b;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.agreement.AgreementCreationRequest;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.changetracking.SynchronizationBehindLicenceCheck;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BScenario;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.testingtool.dto.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.rest.publicapi.v1.dto.b2bscenario.B2BScenarioSearchRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.b2bscenario.B2BScenarioV1;
import com.garravan.irt.service.agreement.api.dto.AgreementAction;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;
import com.garravan.irt.service.agreement.execution.AgreementActionManagementService;
import com.garravan.irt.service.agreement.process.AgreementActionProcessManager;
import com.garravan.irt.service.agreementcreation.api.dto.AgreementCreationProcessRequest;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessContext;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessStage;
import com.garravan.irt.service.agreementcreation.execution.AgreementCreationService;
import com.garravan.irt.service.b2b.businessentities.CommunicationEndpointResolver;
import com.garravan.irt.service.b2b.businessentities.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.businessentities.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.api.DeleteBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.domain.BusinessEntityProcessStage;
import com.garravan.irt.service.b2b.businessentities.domain.CreateCommunicationsProcessContext;
import com.garravan.irt.service.b2b.businessentities.domain.DeleteBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.dto.CommunicationsParametersDto;
import com.garravan.irt.service.b2b.businessentities.dto.GetBusinessEntitiesCommunicationsRequest;
import com.garravan.irt.service.b2b.businessentities.execution.BusinessEntityClient;
import com.garravan.irt.service.b2b.businessentities.execution.BusinessEntityDeletionService;
import com.garravan.irt.service.b2b.businessentities.execution.CommunicationsCreationService;
import com.garravan.irt.service.b2b.businessentities.process.BusinessEntityProcessStarter;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * The synchronization of the Cloud TPM objects of a CPI agent against the tenant stand-in's TPM,
 * from the step after the licence check of the synchronization route (which refuses without a
 * licence, see AgentJobsTest), as SynchronizationBehindLicenceCheck runs it. The B2B jobs on the synchronized objects (searches, partner profile deletion, business
 * entity creation, agreement creation, activation and deactivation) start at their step after the B2B licence check (which
 * refuses, see B2BJobsTest).
 */
class CloudTpmSynchronizationJobsTest {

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
    void cloudTpmObjectsAreStoredWithTheirVersions() throws Exception {
        Agent agent = RunningProgram.bean(AgentDao.class).getById(client.cpiAgent(RunningProgram.standIns().getCpiTenant().port(), null));
        RequestContext requestContext = RunningProgram.bean(RequestContextCreationService.class).createRequestContext(agent);
        String run = UUID.randomUUID().toString().substring(0, 8);
        List<String> partnerIds = new ArrayList<>();
        for (String name : List.of("ACME " + run, "Globex " + run)) {
            CreateBusinessEntityRequest partner = new CreateBusinessEntityRequest("TRADING_PARTNER");
            partner.setName(name);
            partner.setShortName(name.substring(0, 4));
            partner.setWebURL("https://" + name.substring(0, 4).toLowerCase() + ".example");
            partnerIds.add(RunningProgram.bean(TradingPartnerClient.class).createPartnerProfile(requestContext, partner).getId());
        }
        CreateBusinessEntityRequest subsidiary = new CreateBusinessEntityRequest("SUBSIDIARY");
        subsidiary.setName("Plant " + run);
        subsidiary.setShortName("PL");
        String subsidiaryId = RunningProgram.bean(CompanyProfileClient.class).createSubsidiary(requestContext, "myCompany", subsidiary).getId();
        AgreementCreationRequest agreement = new AgreementCreationRequest();
        agreement.setDisplayName("Orders from ACME " + run);
        agreement.setAgreementTemplateId("at-orders");
        agreement.setCompanyId("myCompany");
        agreement.setTradingPartnerId(partnerIds.get(0));
        String agreementId = RunningProgram.bean(AgreementClient.class).createAgreementAndGetId(requestContext, agreement);

        synchronizeBehindLicenceCheck(agent);

        List<String> stored = RunningProgram.jdbc().queryForList("SELECT object_type || ' ' || name || ' ' || COALESCE(external_version_id, '-') || ' ' || COALESCE(version, '-') "
            + "FROM tracked_object WHERE agent_id = ? AND NOT deleted", String.class, agent.getId());
        // the stand-in holds the objects other tests made too
        assertThat(stored).contains(
            "CLOUD_COMPANY_PROFILE myCompany - -",
            "CLOUD_SUBSIDIARY " + subsidiaryId + " - -",
            "CLOUD_TRADING_PARTNER " + partnerIds.get(0) + " - -",
            "CLOUD_TRADING_PARTNER " + partnerIds.get(1) + " - -",
            "CLOUD_AGREEMENT_TEMPLATE at-orders at-orders 1.0",
            "CLOUD_AGREEMENT " + agreementId + " " + agreementId + " 1.0",
            "CLOUD_B2B_SCENARIO " + agreementId + "|bt-orders " + agreementId + "|bt-orders 1.0",
            "CLOUD_MIG mig-orders migv-orders-1 1.0",
            "CLOUD_MAG mag-orders magv-orders-1 1.0");

        // the partner profile search as it runs after its licence check
        TrackedObjectSearchCriteria partnerProfiles = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        partnerProfiles.setAgentId(agent.getId());
        partnerProfiles.setObjectTypes(List.of(TrackedObjectType.CLOUD_TRADING_PARTNER, TrackedObjectType.CLOUD_COMMUNICATION_PARTNER));
        partnerProfiles.useAliveActualVersion();
        assertThat(RunningProgram.bean(TrackedObjectSearchService.class).searchByCriteria(partnerProfiles, false, false))
            .extracting(TrackedObject::getDisplayedName, partner -> partner.getDeserializedAdditionalData().getTpmBusinessEntityShortName())
            .contains(tuple("ACME " + run, "ACME"), tuple("Globex " + run, "Glob"));
        // the B2B scenario search and read as they run after their licence check
        B2BScenarioSearchRequestV1 search = new B2BScenarioSearchRequestV1();
        search.setAgentId(agent.getId());
        assertThat(searchB2BScenarios(agent, search)).extracting(B2BScenarioV1::getAgreementId, B2BScenarioV1::getTradingPartnerName)
            .contains(tuple(agreementId, "ACME " + run));
        assertThat(RunningProgram.jdbc().queryForList("SELECT agreement_template_name || ', ' || trading_partner_name || ', ' || company_or_subsidiary_name "
            + "FROM b2b_scenario_object_data WHERE agreement_id = ?", String.class, agreementId)).containsExactly("EDIFACT orders, ACME " + run + ", Garravan Test Company");
        // the search by the scenario's trading partner finds it (with its count), by another partner none
        search.setTradingPartnerName("acme " + run);
        GetIntegrationObjectsByFilterResponse byPartner = RunningProgram.bean(IntegrationObjectSearchService.class)
            .getIntegrationObjectsByFilter(search.toIntegrationObjectFilter(agent.getOrganizationId()));
        assertThat(byPartner.getIntegrationObjects()).extracting(IntegrationObject::getTitle).containsExactly(agreementId + "|bt-orders");
        assertThat(byPartner.getTotalCountOfIntegrationObjects()).isEqualTo(1);
        search.setTradingPartnerName("Globex " + run);
        GetIntegrationObjectsByFilterResponse byOtherPartner = RunningProgram.bean(IntegrationObjectSearchService.class)
            .getIntegrationObjectsByFilter(search.toIntegrationObjectFilter(agent.getOrganizationId()));
        assertThat(byOtherPartner.getIntegrationObjects()).isEmpty();
        assertThat(byOtherPartner.getTotalCountOfIntegrationObjects()).isZero();

        // the deletion of partner profiles as it runs after its licence check: the company is no partner profile and is left
        DeleteBusinessEntityRequest deletion = new DeleteBusinessEntityRequest();
        deletion.setOrganizationId(agent.getOrganizationId());
        deletion.setAgentId(agent.getId());
        deletion.setPartnerProfileIds(List.of(trackedObjectColumn("id", agent, partnerIds.get(1)), trackedObjectColumn("id", agent, "myCompany")));
        DeleteBusinessEntityProcessContext deletionContext = new DeleteBusinessEntityProcessContext(UUID.randomUUID().toString(), agent.getOrganizationId(),
            BusinessEntityProcessStage.DELETE_BUSINESS_ENTITY, requestContext, deletion);
        RunningProgram.bean(BusinessEntityDeletionService.class).deleteBusinessEntity(deletionContext);
        assertThat(deletionContext.getDeletedTrackedObjects()).extracting(TrackedObjectShortInfo::getName).containsExactly(partnerIds.get(1));
        assertThat(RunningProgram.bean(TradingPartnerClient.class).getAllMetadata(requestContext)).extracting(TpmBusinessEntity::getObjectId)
            .contains(partnerIds.get(0)).doesNotContain(partnerIds.get(1));
    }

    @Test
    void agreementCreatedFromTheSynchronizedTemplateIsActivatedAndDeactivated() throws Exception {
        Agent agent = RunningProgram.bean(AgentDao.class).getById(client.cpiAgent(RunningProgram.standIns().getCpiTenant().port(), null));
        RequestContext requestContext = RunningProgram.bean(RequestContextCreationService.class).createRequestContext(agent);
        String run = UUID.randomUUID().toString().substring(0, 8);
        CreateBusinessEntityRequest partner = new CreateBusinessEntityRequest("TRADING_PARTNER");
        partner.setName("Initech " + run);
        String partnerId = RunningProgram.bean(TradingPartnerClient.class).createPartnerProfile(requestContext, partner).getId();
        synchronizeBehindLicenceCheck(agent);

        // the creation process after its licence check, from the synchronized template, company and partner
        CreateAgreementRequest createAgreementRequest = new CreateAgreementRequest();
        createAgreementRequest.setSelectedAgreementTemplateId(trackedObjectColumn("id", agent, "at-orders"));
        createAgreementRequest.setSelectedCompanyOrSubsidiaryGroupId(trackedObjectColumn("group_id", agent, "myCompany"));
        createAgreementRequest.setSelectedPartnerProfileGroupId(trackedObjectColumn("group_id", agent, partnerId));
        B2BScenario b2bScenario = new B2BScenario();
        b2bScenario.setObjectId("bt-orders");
        b2bScenario.setName("Orders inbound");
        b2bScenario.setDirection(B2BScenarioInAgreementTemplate.Direction.INBOUND);
        createAgreementRequest.setSelectedB2BScenario(b2bScenario);
        AgreementCreationProcessRequest creationRequest = new AgreementCreationProcessRequest();
        creationRequest.setOrganizationId(agent.getOrganizationId());
        creationRequest.setAgentId(agent.getId());
        creationRequest.setAgreementName("Orders from Initech " + run);
        creationRequest.setCreateAgreementRequest(createAgreementRequest);
        AgreementCreationProcessContext creation = new AgreementCreationProcessContext(UUID.randomUUID().toString(), agent.getOrganizationId(),
            AgreementCreationProcessStage.CREATE_AGREEMENT, requestContext, creationRequest);
        RunningProgram.bean(AgreementCreationService.class).validateAgreementCreationUniqueness(creation);
        String agreementId = RunningProgram.bean(AgreementCreationService.class).createAgreement(creation);

        AgreementClient agreements = RunningProgram.bean(AgreementClient.class);
        assertThat(agreements.getSingleVersion(requestContext, agreementId, agreementId).getDisplayedName()).isEqualTo("Orders from Initech " + run);
        assertThat(RunningProgram.bean(B2BScenarioClient.class).getB2BScenariosForAgreement(requestContext, agreements.getSingleVersion(requestContext, agreementId, agreementId)))
            .extracting(B2BScenarioMetadata::getDisplayedName).containsExactly("Orders inbound");
        synchronizeBehindLicenceCheck(agent);

        assertThat(runAgreementAction(agent, requestContext, agreementId, AgreementAction.ACTIVATE)).noneMatch(log -> log.contains("skipped"));
        assertThat(agreements.getSingleVersion(requestContext, agreementId, agreementId).getAgreementLifeCycleMetadata().isActivated()).isTrue();
        synchronizeBehindLicenceCheck(agent);
        // the synchronization sees the scenario activated: the search for activated scenarios finds it
        B2BScenarioSearchRequestV1 activated = new B2BScenarioSearchRequestV1();
        activated.setAgentId(agent.getId());
        activated.setAgreementName("Orders from Initech " + run);
        activated.setActivated(true);
        assertThat(searchB2BScenarios(agent, activated)).extracting(B2BScenarioV1::getAgreementId, B2BScenarioV1::isActivated)
            .containsExactly(tuple(agreementId, true));

        assertThat(runAgreementAction(agent, requestContext, agreementId, AgreementAction.DEACTIVATE)).noneMatch(log -> log.contains("skipped"));
        assertThat(agreements.getSingleVersion(requestContext, agreementId, agreementId).getAgreementLifeCycleMetadata().isActivated()).isFalse();
    }

    @Test
    void communicationsCreatedForAPartnerAreReadWithTheirEndpoints() throws Exception {
        Agent agent = RunningProgram.bean(AgentDao.class).getById(client.cpiAgent(RunningProgram.standIns().getCpiTenant().port(), null));
        RequestContext requestContext = RunningProgram.bean(RequestContextCreationService.class).createRequestContext(agent);
        String run = UUID.randomUUID().toString().substring(0, 8);
        CreateBusinessEntityRequest partner = new CreateBusinessEntityRequest("TRADING_PARTNER");
        partner.setName("Hooli " + run);
        partner.setShortName("HOOL");
        String partnerId = RunningProgram.bean(TradingPartnerClient.class).createPartnerProfile(requestContext, partner).getId();
        CreateSystemRequest erp = new CreateSystemRequest();
        erp.setName("ERP");
        erp.setAlias("ERP");
        erp.setSystemType("st-s4hana");
        erp.setPurpose("Prod");
        String systemId = RunningProgram.bean(TradingPartnerClient.class).createSystem(requestContext, partnerId, erp).getId();

        // the communications creation after its licence check: an SFTP sender and a ProcessDirect receiver
        CommunicationsParametersDto parameters = new CommunicationsParametersDto();
        parameters.setSenderAdapterType("SFTP");
        parameters.setSenderCommunicationName("Orders in");
        parameters.setSenderCommunicationAliasPrefix("Hooli");
        parameters.setReceiverAdapterType("Process_Direct");
        parameters.setReceiverCommunicationName("Orders out");
        parameters.setReceiverCommunicationAliasPrefix("Hooli");
        parameters.setReceiverProcessDirectUrl("/hooli/orders");
        CreateCommunicationsBusinessEntityRequest creation = new CreateCommunicationsBusinessEntityRequest();
        creation.setOrganizationId(agent.getOrganizationId());
        creation.setAgentId(agent.getId());
        creation.setTrackedObjectType(TrackedObjectType.CLOUD_TRADING_PARTNER);
        creation.setBusinessEntityId(partnerId);
        creation.setSystemIds(List.of(systemId));
        creation.setCommunicationsParameters(parameters);
        RunningProgram.bean(CommunicationsCreationService.class).createCommunications(new CreateCommunicationsProcessContext(UUID.randomUUID().toString(),
            agent.getOrganizationId(), BusinessEntityProcessStage.CREATE_COMMUNICATIONS, requestContext, creation));

        // the communications read: refused by its licence check, then its channels read and resolved as after the check
        String read = "{\"agentId\":\"" + agent.getId() + "\",\"trackedObjectType\":\"CLOUD_TRADING_PARTNER\",\"businessEntityId\":\"" + partnerId + "\"}";
        RunningProgram.assertRefused(RunningProgram.post("/api/business-entities/communications", read),
            "Your organization has no license for B2B, please upload a license");
        GetBusinessEntitiesCommunicationsRequest request = B2BApiClient.JSON.readValue(read, GetBusinessEntitiesCommunicationsRequest.class);
        List<Channel> channels = RunningProgram.bean(BusinessEntityClient.class).getAggregatedTpmObject(requestContext, request).getSystemIdToChannels().get(systemId);
        assertThat(channels).extracting(Channel::getAlias, CommunicationEndpointResolver::resolveEndpoint)
            .containsExactlyInAnyOrder(tuple("Hooli SFTP Sender", null), tuple("Hooli Process_Direct Receiver", "/hooli/orders"));
    }

    @Test
    void businessEntityIsCreatedThroughToItsEndWithItsSapIdentifiers() throws Exception {
        Agent agent = RunningProgram.bean(AgentDao.class).getById(client.cpiAgent(RunningProgram.standIns().getCpiTenant().port(),
            "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"authenticationType\":\"BASIC\",\"enableB2bFunctions\":true}"));
        String run = UUID.randomUUID().toString().substring(0, 8);
        String create = "{\"agentId\":\"" + agent.getId() + "\",\"trackedObjectType\":\"CLOUD_TRADING_PARTNER\",\"name\":\"Wonka " + run
            + "\",\"shortName\":\"W" + run + "\",\"countryCode\":\"DE\",\"countryName\":\"Germany\","
            + "\"systemType\":{\"id\":\"st-s4hana\",\"name\":\"SAP S/4HANA\",\"deploymentType\":\"ON_PREMISE\",\"sapProduct\":\"prod-s4hana\"},"
            + "\"typeSystem\":{\"id\":\"UNEDIFACT\",\"acronym\":\"UN/EDIFACT\"},\"typeSystemVersions\":[{\"id\":\"D.96A\",\"displayId\":\"D.96A S3\"}],"
            + "\"communicationsParameters\":{\"senderAdapterType\":\"SFTP\",\"senderCommunicationName\":\"Orders in\",\"senderCommunicationAliasPrefix\":\"Wonka\","
            + "\"receiverAdapterType\":\"Process_Direct\",\"receiverCommunicationName\":\"Orders out\",\"receiverCommunicationAliasPrefix\":\"Wonka\","
            + "\"receiverProcessDirectUrl\":\"/wonka/orders\"}}";

        // the creation is refused by its licence check, then its process is registered and sent to its route after the check
        RunningProgram.assertRefused(RunningProgram.post("/api/business-entities", create), "Your organization has no license for B2B, please upload a license");
        CreateBusinessEntityWithComponentsRequest request = B2BApiClient.JSON.readValue(create, CreateBusinessEntityWithComponentsRequest.class);
        request.setOrganizationId(agent.getOrganizationId());
        String processId = RunningProgram.bean(BusinessEntityProcessStarter.class).createBusinessEntityAfterLicenceCheck(request);

        // the synchronization the route asks for is refused by its licence check, and its finished event ends the process
        JsonNode process = finishedProcess(processId);
        String partnerId = process.path("createdBusinessEntityId").asString();
        assertThat(process.path("stage").asString()).isEqualTo("FINISHED");
        String synchronizationId = process.path("errorMessage").asString().replaceAll("(?s).*Cause: Synchronization (\\S+) failed\\..*", "$1");
        CttSynchronizationResult refused = SynchronizationBehindLicenceCheck.refused(synchronizationId);
        RequestContext requestContext = RunningProgram.bean(RequestContextCreationService.class).createRequestContext(agent);
        AggregatedTpmObject partner = RunningProgram.bean(TradingPartnerClient.class).getAggregatedPartnerProfile(requestContext, partnerId);
        assertThat(partner.getSystems()).extracting("name").containsExactly("ON_PREMISE S4HANA SAP S/4HANA Dev", "ON_PREMISE S4HANA SAP S/4HANA Test",
            "ON_PREMISE S4HANA SAP S/4HANA Prod");
        assertThat(partner.getIdentifiers()).extracting(identifier -> new JSONObject(identifier.getRawPayload()).getString("typeSystemId"))
            .containsExactly("UNEDIFACT", "UNEDIFACT", "UNEDIFACT", "SAP_IDoc", "SAP_S4HANA_Cloud_SOA", "SAP_S4HANA_OnPremise_SOA");
        // the new version is recorded as made by the program
        assertThat(RunningProgram.jdbc().queryForList("SELECT object_type || ' ' || object_name FROM object_version_changed_by_garravan WHERE agent_id = ?",
            String.class, agent.getId())).containsExactly("CLOUD_TRADING_PARTNER " + partnerId);

        // from the step after its check: the synchronization runs without failures and tracks the new partner
        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(SynchronizationBehindLicenceCheck.runAfterLicenceCheck(refused));
        assertThat(trackedObjectColumn("object_type", agent, partnerId)).isEqualTo("CLOUD_TRADING_PARTNER");
    }

    @Test
    void agreementEditedInTpmIsUpdatedWithItsEditedB2BScenario() throws Exception {
        Agent agent = RunningProgram.bean(AgentDao.class).getById(client.cpiAgent(RunningProgram.standIns().getCpiTenant().port(), null));
        RequestContext requestContext = RunningProgram.bean(RequestContextCreationService.class).createRequestContext(agent);
        String run = UUID.randomUUID().toString().substring(0, 8);
        CreateBusinessEntityRequest partner = new CreateBusinessEntityRequest("TRADING_PARTNER");
        partner.setName("Umbrella " + run);
        AgreementCreationRequest agreement = new AgreementCreationRequest();
        agreement.setDisplayName("Orders from Umbrella " + run);
        agreement.setAgreementTemplateId("at-orders");
        agreement.setCompanyId("myCompany");
        agreement.setTradingPartnerId(RunningProgram.bean(TradingPartnerClient.class).createPartnerProfile(requestContext, partner).getId());
        AgreementClient agreements = RunningProgram.bean(AgreementClient.class);
        String agreementId = agreements.createAgreementAndGetId(requestContext, agreement);
        synchronizeBehindLicenceCheck(agent);
        runAgreementAction(agent, requestContext, agreementId, AgreementAction.ACTIVATE);
        synchronizeBehindLicenceCheck(agent);

        // a TPM user edits the B2B scenario of the active agreement
        B2BScenarioClient scenarios = RunningProgram.bean(B2BScenarioClient.class);
        JSONObject details = scenarios.getB2BScenariosForAgreementAsJsonObject(requestContext, agreementId);
        details.getJSONArray("BusinessTransactions").getJSONObject(0).getJSONObject("TransactionProperties").getJSONObject("Properties").put("Description", "with delivery dates");
        scenarios.updateB2BScenario(requestContext, agreementId, details.getString("b2bScenarioDetailsId"), details.toString());
        synchronizeBehindLicenceCheck(agent);

        assertThat(runAgreementAction(agent, requestContext, agreementId, AgreementAction.UPDATE))
            .anyMatch(log -> log.endsWith("Agreement 'Orders from Umbrella " + run + "' updated with 1 B2B Scenario: 'Orders'"));
        assertThat(agreements.getSingleVersion(requestContext, agreementId, agreementId).getAgreementLifeCycleMetadata().getUpdatedStatus()).isEqualTo("DEPLOYED");
        assertThat(scenarios.getB2BScenariosForAgreement(requestContext, agreements.getSingleVersion(requestContext, agreementId, agreementId)))
            .extracting(B2BScenarioMetadata::getUpdateStatus).containsExactly("DEPLOYED");
    }

    /**
     * The v1 B2B scenario search: refused by its licence check, then the page after the check
     * mapped as its endpoint answers it.
     */
    private List<B2BScenarioV1> searchB2BScenarios(Agent agent, B2BScenarioSearchRequestV1 search) throws Exception {
        HttpResponse<String> refused = B2BApiClient.json(client.clientToken("b2b-scenario:read"), "POST", "/api/v1/b2b-scenario/search",
            B2BApiClient.JSON.writeValueAsString(search));
        assertThat(B2BApiClient.JSON.readTree(refused.body()).path("errorType").asString()).isEqualTo("LicenseException");
        return RunningProgram.bean(IntegrationObjectSearchService.class).getIntegrationObjectsByFilter(search.toIntegrationObjectFilter(agent.getOrganizationId()))
            .getIntegrationObjects().stream().map(B2BScenarioV1::fromIntegrationObject).toList();
    }

    /**
     * The agreement action process after its licence check, without its synchronizations (they
     * stop at the synchronization's licence check): its progress log.
     */
    private static List<String> runAgreementAction(Agent agent, RequestContext requestContext, String agreementId, AgreementAction action) {
        AgreementActionProcessRequest request = new AgreementActionProcessRequest();
        request.setOrganizationId(agent.getOrganizationId());
        request.setAgentId(agent.getId());
        request.setAgreementIds(Set.of(agreementId));
        request.setAgreementAction(action);
        request.setSkipInitialSynchronization(true);
        if (action == AgreementAction.UPDATE) {
            request.setAgreementIdToB2BScenarioTrackedObjectGroupIds(Map.of(agreementId, RunningProgram.jdbc().queryForList(
                "SELECT DISTINCT group_id FROM tracked_object WHERE agent_id = ? AND object_type = 'CLOUD_B2B_SCENARIO' AND name LIKE ?", String.class, agent.getId(), agreementId + "|%")));
        }
        AgreementActionProcessContext context = RunningProgram.bean(AgreementActionProcessManager.class).registerAgreementActionProcessContextNewProcess(
            new AgreementActionProcessContext(UUID.randomUUID().toString(), agent.getOrganizationId(), AgreementActionProcessStage.ACTIVATE_AGREEMENT, requestContext, request));
        assertThat(RunningProgram.bean(AgreementActionManagementService.class).performAgreementAction(context)).as(context.getProgressLogs().toString()).isTrue();
        return context.getProgressLogs();
    }

    /**
     * The business entity process as /api/business-entities/result answers it, once it is finished.
     */
    private static JsonNode finishedProcess(String processId) throws Exception {
        JsonNode process = null;
        for (int attempt = 0; attempt < 100 && !(process != null && process.path("finished").asBoolean()); attempt++) {
            Thread.sleep(200);
            process = B2BApiClient.JSON.readTree(RunningProgram.get("/api/business-entities/result/" + processId).body()).path("data");
        }
        assertThat(process.path("finished").asBoolean()).as(process.toString()).isTrue();
        return process;
    }

    private static String trackedObjectColumn(String column, Agent agent, String name) {
        return RunningProgram.jdbc().queryForObject("SELECT " + column + " FROM tracked_object WHERE agent_id = ? AND name = ? AND NOT deleted", String.class, agent.getId(), name);
    }

    /**
     * The synchronization of the Cloud TPM objects, refused by the licence check and run from the
     * step after it; no object type of it fails.
     */
    static void synchronizeBehindLicenceCheck(Agent agent) throws Exception {
        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(SynchronizationBehindLicenceCheck.runAfterLicenceCheck(
            SynchronizationBehindLicenceCheck.start(agent.getId(), "{\"registryTypes\":[\"CLOUD_TPM\"]}")));
    }
}
