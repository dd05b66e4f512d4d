/*
 * Supplies transport configuration support for sender agreement tracked objects, building on the
 * shared abstract base service it extends. A sender agreement can come from two places: the
 * stored, compressed payload of a tracked object, or a live read from the agent system through the
 * directory client. Either result can then be passed to
 * fetchActualTransportConfigurationParameters, which turns it into name-derived parameters plus
 * one description parameter, using the caller's metadata creator. A directory failure and a
 * missing agreement on the agent system both surface as ApplicationException.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.ScenarioMappingSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.ChildObjectNameMappingInitializationService;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

@Slf4j
@Service
public class ProSenderAgreementTransportConfigurationService extends ProIcoOrSaOrRaAbstractTransportConfigurationService {

    /**
     * Directory client used only by getObjectWhichContainsParametersFromAgentSystem for live
     * reads; every other dependency is handed to the base class.
     */
    private final SenderAgreementClient senderAgreementClient;

    /**
     * Every dependency except the sender agreement client goes unchanged to the base constructor.
     * The report URL and the trim flag come from Spring properties, and the trim flag is true when
     * its property is unset.
     */
    public ProSenderAgreementTransportConfigurationService(
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper")
        ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        ScenarioMappingSearchService scenarioMappingSearchService,
        ProBusinessComponentTransportConfigurationService proBusinessComponentTransportConfigurationService,
        ProBusinessSystemTransportConfigurationService proBusinessSystemTransportConfigurationService,
        TrackedObjectDao trackedObjectDao,
        TrackedObjectSearchService trackedObjectSearchService,
        TrackedObjectModelInitializationService trackedObjectModelInitializationService,
        ChildObjectNameMappingInitializationService childObjectNameMappingInitializationService,
        SenderAgreementClient senderAgreementClient
    ) {
        super(
            blobStoreEntryDao,
            transportConfigurationDao,
            trackedObjectNameMappingDao,
            agentDao,
            landscapeSearchService,
            jsonObjectMapper,
            serverUrl,
            trimParametersInTransportConfiguration,
            scenarioMappingSearchService,
            proBusinessComponentTransportConfigurationService,
            proBusinessSystemTransportConfigurationService,
            trackedObjectDao,
            trackedObjectSearchService,
            trackedObjectModelInitializationService,
            childObjectNameMappingInitializationService
        );
        this.senderAgreementClient = senderAgreementClient;
    }

    /**
     * This service handles exactly one tracked object type, sender agreements.
     */
    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Collections.singletonList(TrackedObjectType.SENDER_AGREEMENT);
    }

    /**
     * Name-derived parameters come first and the description parameter comes last. A null input
     * yields an empty list rather than null, and the result is a new ArrayList that the caller may
     * modify.
     */
    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }
        // The cast expects an object of the type the two getters below return; any other type
        // fails here with ClassCastException.
        SenderAgreement senderAgreement = (SenderAgreement) objectWhichContainsParameters;
        // The inherited helper expands the agreement ID into name parameters, building each one's
        // metadata through the supplied creator.
        transportConfigurationParameters.addAll(
            prepareTransportConfigurationParametersForIcoOrSaOrRaNameProperties(
                senderAgreement.getSenderAgreementID(),
                parameterMetadataCreator
            )
        );

        // Exactly one description parameter is appended after the name parameters.
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForDescription(
                senderAgreement.getDescription(),
                parameterMetadataCreator
            )
        );
        return transportConfigurationParameters;
    }

    /**
     * Loads the tracked object's payload blob by payload ID within the object's organization,
     * honouring the batch flag, then decompresses it and deserializes it into a SenderAgreement;
     * no remote call is made.
     */
    @Override
    public SenderAgreement getObjectWhichContainsParameters(TrackedObject saTrackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(saTrackedObject.getPayloadId(), saTrackedObject.getOrganizationId(), batchMode);
        return IntegrationDirectoryUtils.deserializeSenderAgreement(payloadEntry.getDecompressedPayload());
    }

    @Override
    public SenderAgreement getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        try {
            // Connection details come from the agent. The tracked object name is reduced to a
            // message header ID, which is the key used to query the directory client.
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            // The query asks for a single ID, so only the first result is used. An empty result
            // raises ApplicationException naming the agreement and the agent's system ID.
            return senderAgreementClient.read(
                connectionProperties,
                Collections.singletonList(TrackedObject.getMessageHeaderIdFromName(objectName))
            ).stream()
            .findFirst()
            .orElseThrow(
                () -> new ApplicationException(String.format("Couldn't find SA %s on agent system %s", objectName, agent.getSystemId()))
            );
        } catch (DirectoryOperationException ex) {
            // Only DirectoryOperationException is translated here. ExceptionHandler builds the
            // message from the exception plus context naming the agreement and the agent system.
            throw new ApplicationException(
                ExceptionHandler.handleDirectoryOperationException(
                    ex,
                    String.format("Cannot fetch sender agreement %s. Agent system id: %s:", objectName, agent.getSystemId())
                )
            );
        }
    }
}
