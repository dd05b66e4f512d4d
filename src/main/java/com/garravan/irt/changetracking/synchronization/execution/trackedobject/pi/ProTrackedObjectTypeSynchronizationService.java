package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.DirectoryBaseClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.InterfaceDeterminationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.ReceiverDeterminationClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.ejbclient.ObjectAccessBeanClient;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.service.agent.AgentFieldsEncryptor;
import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.guid.GUID;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;

/**
 * First step of the synchronization of one object type of a PI/PO agent: reads the objects of the
 * type from the Integration Directory (its web services) or the Enterprise Services Repository
 * (the simple query, the payloads through the object access EJB) and pairs each with its latest
 * registered version. Changed and new objects carry their payloads.
 */
@Slf4j
@Service
public class ProTrackedObjectTypeSynchronizationService {

    /**
     * The object types of the repository by their name in the simple query.
     */
    private static final Map<TrackedObjectType, String> REPOSITORY_QUERY_TYPES = Map.ofEntries(
        Map.entry(TrackedObjectType.CONTEXT_OBJECTS, "ifmcontobj"),
        Map.entry(TrackedObjectType.DATA_TYPE, "ifmtypedef"),
        Map.entry(TrackedObjectType.DATA_TYPE_ENCHANCEMENT, "ifmtypeenh"),
        Map.entry(TrackedObjectType.EXTERNAL_DEFINITION, "ifmextdef"),
        Map.entry(TrackedObjectType.FOLDER, "ifmfolder"),
        Map.entry(TrackedObjectType.FUNCTION_LIBRARY, "FUNC_LIB"),
        Map.entry(TrackedObjectType.FUNCTION_MODULE, "rfc"),
        Map.entry(TrackedObjectType.IDOC, "idoc"),
        Map.entry(TrackedObjectType.IMPORTED_ARCHIVE, "TRAFO_JAR"),
        Map.entry(TrackedObjectType.MAPPING_TEMPLATE, "MAPPING_TEMPLATE"),
        Map.entry(TrackedObjectType.MESSAGE_MAPPING, "XI_TRAFO"),
        Map.entry(TrackedObjectType.OPERATION_MAPPING, "MAPPING"),
        Map.entry(TrackedObjectType.SERVICE_INTERFACE, "ifmmessif"),
        Map.entry(TrackedObjectType.MESSAGE_TYPE, "ifmmessage")
    );
    /**
     * The id elements of the directory objects keyed by a message header.
     */
    private static final Map<TrackedObjectType, String> MESSAGE_HEADER_ID_ELEMENTS = Map.of(
        TrackedObjectType.ICO, "IntegratedConfigurationID",
        TrackedObjectType.SENDER_AGREEMENT, "SenderAgreementID",
        TrackedObjectType.RECEIVER_AGREEMENT, "ReceiverAgreementID",
        TrackedObjectType.RECEIVER_DETERMINATION, "ReceiverDeterminationID",
        TrackedObjectType.INTERFACE_DETERMINATION, "InterfaceDeterminationID"
    );
    private static final List<String> REPOSITORY_QUERY_COLUMNS = List.of("OBJECTID", "VERSIONID", "NAME", "NAMESPACE", "WS_NAME", "MODIFYUSER", "MODIFYDATE");

    private final Map<TrackedObjectType, DirectoryBaseClient> directoryClients;
    private final ProSimpleQueryClient proSimpleQueryClient;
    private final ObjectAccessBeanClient objectAccessBeanClient;
    private final TrackedObjectDao trackedObjectDao;
    private final Jaxb2Marshaller integrationDirectoryMarshaller;

    public ProTrackedObjectTypeSynchronizationService(
        CommunicationChannelClient communicationChannelClient,
        IntegratedConfiguration750Client integratedConfigurationClient,
        SenderAgreementClient senderAgreementClient,
        ReceiverAgreementClient receiverAgreementClient,
        ReceiverDeterminationClient receiverDeterminationClient,
        InterfaceDeterminationClient interfaceDeterminationClient,
        CommunicationPartyClient communicationPartyClient,
        BusinessComponentClient businessComponentClient,
        BusinessSystemClient businessSystemClient,
        ConfigurationScenarioClient configurationScenarioClient,
        ProSimpleQueryClient proSimpleQueryClient,
        ObjectAccessBeanClient objectAccessBeanClient,
        TrackedObjectDao trackedObjectDao,
        @Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        this.directoryClients = Map.of(
            TrackedObjectType.CHANNEL, communicationChannelClient,
            TrackedObjectType.ICO, integratedConfigurationClient,
            TrackedObjectType.SENDER_AGREEMENT, senderAgreementClient,
            TrackedObjectType.RECEIVER_AGREEMENT, receiverAgreementClient,
            TrackedObjectType.RECEIVER_DETERMINATION, receiverDeterminationClient,
            TrackedObjectType.INTERFACE_DETERMINATION, interfaceDeterminationClient,
            TrackedObjectType.PARTY, communicationPartyClient,
            TrackedObjectType.COMPONENT, businessComponentClient,
            TrackedObjectType.SYSTEM, businessSystemClient,
            TrackedObjectType.SCENARIO, configurationScenarioClient
        );
        this.proSimpleQueryClient = proSimpleQueryClient;
        this.objectAccessBeanClient = objectAccessBeanClient;
        this.trackedObjectDao = trackedObjectDao;
        this.integrationDirectoryMarshaller = integrationDirectoryMarshaller;
    }

    /**
     * The pairs of the objects of the type (only those the filter names, when it names any);
     * registered objects no longer found become deletions. A type that no service of the system
     * lists is refused.
     */
    public List<ObjectVersionsPair> prepareProObjectsForSync(
        Agent agent,
        RegistryType registryType,
        TrackedObjectType objectType,
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter
    ) {
        log.debug("#prepareProObjectsForSync: agent={}, registry={}, objectType={}", agent.getSystemId(), registryType, objectType);
        boolean directory = registryType == RegistryType.INTEGRATION_DIRECTORY;
        if (directory ? !directoryClients.containsKey(objectType) : !REPOSITORY_QUERY_TYPES.containsKey(objectType)) {
            throw new UnsupportedOperationException(String.format(
                "Synchronization of %s objects (%s registry) is not available in this build", objectType.getTitle(), registryType.getTitle()
            ));
        }
        Set<String> objectNamesToSynchronize = new HashSet<>();
        if (trackedObjectsSynchronizationFilter != null) {
            if (trackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(objectType)) {
                return new ArrayList<>();
            }
            objectNamesToSynchronize.addAll(trackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
        }
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        List<TrackedObject> objects = directory
            ? readDirectoryObjects(agent, objectType, connectionProperties)
            : readRepositoryObjects(agent, objectType, connectionProperties);
        Map<String, TrackedObject> lastRegisteredVersionsMap = trackedObjectDao
            .searchByCriteria(
                TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
                    objectType,
                    objectNamesToSynchronize,
                    agent.getId(),
                    agent.getOrganizationId()
                ),
                false
            )
            .stream()
            .collect(Collectors.toMap(TrackedObject::getName, Function.identity(), (first, second) -> first));

        // the object access EJB logs on with the password as given, not as stored
        Agent agentWithPassword = directory ? null : SerializationUtils.clone(agent);
        if (agentWithPassword != null) {
            AgentFieldsEncryptor.decryptPasswords(agentWithPassword);
        }
        List<ObjectVersionsPair> objectVersionsPairs = new ArrayList<>();
        for (TrackedObject object : objects) {
            if (!objectNamesToSynchronize.isEmpty() && !objectNamesToSynchronize.contains(object.getName())) {
                continue;
            }
            ObjectVersionsPair objectVersionsPair = ObjectVersionsPairFactory.buildObjectVersionsPair(lastRegisteredVersionsMap, object);
            TrackedObject lastRegisteredVersion = objectVersionsPair.getOldVersionObject();
            // a repository object has a new version when its version id differs
            if (!directory && lastRegisteredVersion != null && !lastRegisteredVersion.isDeleted()) {
                objectVersionsPair.setType(Objects.equals(lastRegisteredVersion.getExternalVersionId(), object.getExternalVersionId())
                    ? ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED
                    : ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
            if (!directory && objectVersionsPair.getType() != ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED) {
                try {
                    ProTrackedObjectsFactory.setPayload(object, readRepositoryPayload(agentWithPassword, object), "xml");
                } catch (RuntimeException ex) {
                    log.error("Couldn't read the payload of {} {} from agent {}", objectType.getTitle(), object.getName(), agent.getSystemId(), ex);
                    objectVersionsPair.setErrorMessage(ExceptionUtils.getRootCauseMessage(ex));
                }
            }
            objectVersionsPairs.add(objectVersionsPair);
        }
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(objectVersionsPairs, lastRegisteredVersionsMap);
        return objectVersionsPairs;
    }

    /**
     * The directory objects of the type, each with its XML as payload, named by its key, with the
     * version id the directory reads with it (VersionID) and dated by its last change.
     */
    private List<TrackedObject> readDirectoryObjects(Agent agent, TrackedObjectType objectType, ConnectionProperties connectionProperties) {
        List<TrackedObject> objects = new ArrayList<>();
        for (DirectoryBaseClient.DirectoryObject directoryObject : directoryClients.get(objectType).readAll(connectionProperties)) {
            JsonNode tree = directoryObject.tree();
            String name = buildDirectoryObjectName(objectType, tree);
            JsonNode administrativeData = tree.path("AdministrativeData");
            String lastChangeDateTime = text(administrativeData, "LastChangeDateTime");
            TrackedObject object = ProTrackedObjectsFactory.createNewObject(
                agent,
                objectType,
                name,
                name,
                text(tree, "VersionID"),
                text(administrativeData, "LastChangeUserAccountID"),
                StringUtils.isBlank(lastChangeDateTime) ? null : Date.from(Instant.parse(lastChangeDateTime))
            );
            ProTrackedObjectsFactory.setPayload(object, payload(objectType, directoryObject), "xml");
            objects.add(object);
        }
        return objects;
    }

    /**
     * The payload of a directory object: a channel or integrated configuration is the object the
     * directory's web service gives, written as the transports read it back
     * (IntegrationDirectoryUtils); any other object its XML.
     */
    private byte[] payload(TrackedObjectType objectType, DirectoryBaseClient.DirectoryObject directoryObject) {
        return switch (objectType) {
            case CHANNEL -> IntegrationDirectoryUtils.serializeDirectoryObject(directoryObject.as(CommunicationChannel.class), integrationDirectoryMarshaller);
            case ICO -> IntegrationDirectoryUtils.serializeDirectoryObject(
                new CommonIntegratedConfiguration(directoryObject.as(IntegratedConfiguration750.class)), integrationDirectoryMarshaller);
            default -> directoryObject.xml().getBytes(StandardCharsets.UTF_8);
        };
    }

    /**
     * The repository objects of the type as the simple query lists them: named
     * "name|namespace|software component version id", identified by their object and version ids.
     */
    private List<TrackedObject> readRepositoryObjects(Agent agent, TrackedObjectType objectType, ConnectionProperties connectionProperties) {
        List<TrackedObject> objects = new ArrayList<>();
        for (Map<String, String> row : proSimpleQueryClient.queryObjects(connectionProperties, REPOSITORY_QUERY_TYPES.get(objectType), REPOSITORY_QUERY_COLUMNS)) {
            String swcId = StringUtils.remove(row.get("RA_WORKSPACE_ID"), '-');
            String modifyDate = row.get("MODIFYDATE");
            TrackedObject object = ProTrackedObjectsFactory.createNewObject(
                agent,
                objectType,
                String.join("|", StringUtils.defaultString(row.get("NAME")), StringUtils.defaultString(row.get("NAMESPACE")), StringUtils.defaultString(swcId)),
                row.get("OBJECTID"),
                row.get("VERSIONID"),
                row.get("MODIFYUSER"),
                StringUtils.isBlank(modifyDate) ? null : Date.from(Instant.parse(modifyDate))
            );
            object.setSwcId(swcId);
            object.setSwcName(row.get("WS_NAME"));
            objects.add(object);
        }
        return objects;
    }

    /**
     * The content of the object's version, read through the object access EJB.
     */
    private byte[] readRepositoryPayload(Agent agent, TrackedObject object) {
        XiKey xiKey = objectAccessBeanClient.getXiKey(object.getExternalId(), object.getObjectType(), agent);
        return objectAccessBeanClient.read(new XiReference(xiKey, GUID.parseHexGUID(object.getExternalVersionId())), RegistryType.REPOSITORY, agent)
            .xiObject()
            .content()
            .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The key of a directory object as the names of PI/PO objects write it: the parts of its id
     * joined with "|" (a party or scenario by its own id).
     */
    private static String buildDirectoryObjectName(TrackedObjectType objectType, JsonNode tree) {
        return switch (objectType) {
            case PARTY -> text(tree, "PartyID");
            case SCENARIO -> text(tree, "ConfigurationScenarioID");
            case CHANNEL -> {
                JsonNode id = tree.path("CommunicationChannelID");
                yield TrackedObject.extractName(new CommunicationChannelID(text(id, "PartyID"), text(id, "ComponentID"), text(id, "ChannelID")));
            }
            case COMPONENT, SYSTEM -> {
                JsonNode id = tree.path(objectType == TrackedObjectType.SYSTEM ? "BusinessSystemID" : "BusinessComponentID");
                yield TrackedObject.extractName(CommunicationComponentID.builder().partyID(text(id, "PartyID")).componentID(text(id, "ComponentID")).build());
            }
            default -> {
                JsonNode id = tree.path(MESSAGE_HEADER_ID_ELEMENTS.get(objectType));
                yield TrackedObject.extractName(MessageHeaderID.builder()
                    .senderPartyID(text(id, "SenderPartyID"))
                    .senderComponentID(text(id, "SenderComponentID"))
                    .interfaceName(text(id, "InterfaceName"))
                    .interfaceNamespace(text(id, "InterfaceNamespace"))
                    .receiverPartyID(text(id, "ReceiverPartyID"))
                    .receiverComponentID(text(id, "ReceiverComponentID"))
                    .build());
            }
        };
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isValueNode() ? value.asString() : "";
    }
}
