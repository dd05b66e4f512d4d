/*
 * Turns the receiver side of an integrated configuration into the closing part of an integration
 * flow graph, adding components after the parent vertex handed in by the earlier stage. handle()
 * decides the case: pipeline inbound processing and conversion profiles get only an end event.
 * Every other profile grows a chain in a fixed order: channel-specific content modifiers, request
 * mapping, module replacements, an optional request-reply with response mapping, message
 * transformation, profile-specific steps and finally an end event. Each helper takes the current
 * tail vertex and returns the new tail, which is threaded through as parentVertex. All components
 * and edges are written into the shared MainProcessConversionResult, so its component counts drive
 * the numbering of new element names.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.receivercommunication;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ModulesReplacementHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.ArchiveProgramHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.B2BFormatterHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.MappingParametersHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.MessageMappingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.OperationMappingHandler;
import com.garravan.irt.devops.pitocpimigration.dto.GroovyScriptForModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRequestReplyComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless apart from the two sub-handlers below, which are built once per instance and reused by
 * every handle() call.
 */
@Slf4j
public class ReceiverCommunicationHandler extends ConversionHandler {

    /**
     * One operation-mapping handler built from message-mapping, archive-program and B2B-formatter
     * handlers; it adds request and response mapping programs and the components placed before and
     * after them.
     */
    private final OperationMappingHandler operationMappingHandler = new OperationMappingHandler(
        new MessageMappingHandler(),
        new ArchiveProgramHandler(),
        new B2BFormatterHandler()
    );
    /**
     * Adds a content modifier carrying the receiver rule's mapping parameters when there are any.
     */
    private final MappingParametersHandler mappingParametersHandler = new MappingParametersHandler();

    /**
     * Mutates resultFromPreviousStage in place and returns an empty list on every path, so no
     * further input items come from this stage. ConversionException is thrown for a synchronous
     * pipeline outbound scenario, or for an operation mapping without mapping programs.
     */
    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData) {
        log.debug("#handle(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData): {}, {}", resultFromPreviousStage, conversionInputData);

        // The current tail of the flow. Each step below replaces it with the component it
        // appended, so later steps attach after earlier ones.
        CPIFlowComponent parentVertex = conversionInputData.getParentVertex();

        ProfileType profileType = conversionInputData.getMigrationOptions().getProfileType();

        // pipeline inbound processing and conversion profiles only get a plain end event
        if (ProfileType.isPipelineInboundProcessingOrConversionProfile(profileType)) {
            // Numbers the new end event by counting existing end message events; with two already
            // present this yields "End Event 3" and element index 3.
            int endEventIndex = resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.END_MESSAGE_EVENT) + 1;
            CPIFlowComponent endEventComponent = new CpiEndEventComponent(
                CPIComponentType.END_MESSAGE_EVENT,
                "End Event " + endEventIndex
            );
            endEventComponent.setElementIndex(endEventIndex);
            resultFromPreviousStage.addVertex(endEventComponent);
            resultFromPreviousStage.addEdge(parentVertex, endEventComponent, new SequenceFlowEdge());
            // Early exit: no receiver info, mapping or message flow edge is created for these
            // profiles.
            return Collections.emptyList();
        }

        IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule = conversionInputData.getReceiverInterfaceRule();
        // Computed once and passed to every component added below, except the request-reply, which
        // recomputes it.
        RoutingInfo routingInfo = conversionInputData.calculateRoutingInfo();

        // handling of content modifiers in case receiver channel has IDoc adapter
        CommunicationChannelID communicationChannelID = findCommunicationChannelID(conversionInputData);
        // Null when the receiver channel is not in the map; the IDoc content modifier step
        // tolerates that and leaves the tail unchanged.
        ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);
        // Runs before the parameter content modifier and the mappings, so the SapMessageID header
        // is set before any mapping program executes.
        parentVertex = addSapMessageIdContentModifierIfNecessary(resultFromPreviousStage, parentVertex, routingInfo, channelData);

        // handling of content modifiers with parameters
        parentVertex = mappingParametersHandler.addContentModifierWithParametersIfNecessary(
            resultFromPreviousStage,
            conversionInputData.getReceiverInterfaceRule().getMappingParameters(),
            parentVertex,
            routingInfo
        );

        // Null when the rule has no mapping, or when the referenced entity cannot be found (a
        // warning is logged); all mapping steps below are then skipped.
        OperationMappingEntity operationMappingEntity = getOperationMappingEntity(
            conversionInputData,
            receiverInterfaceRule.getMapping()
        );

        // REQUEST MAPPING
        if (operationMappingEntity != null) {
            // B2B formatting must come first so the mapping programs receive the formatted
            // message.
            if (ProfileType.B2B_SCENARIO.equals(profileType)) {
                parentVertex = operationMappingHandler.addB2BFormattingBeforeMappingPrograms(
                    resultFromPreviousStage,
                    conversionInputData.getMessageMappingNameToB2BMessageMappingDataMap(),
                    parentVertex,
                    operationMappingEntity,
                    routingInfo,
                    conversionInputData.getMigrationLogData()
                );
            }
            parentVertex = operationMappingHandler.addAdditionalComponentBeforeMappingPrograms(
                resultFromPreviousStage,
                parentVertex,
                operationMappingEntity,
                routingInfo
            );
            // Request mapping programs end up between the "before" components and the module
            // replacements, which come before the request-reply.
            parentVertex = operationMappingHandler.addRequestMappingPrograms(
                resultFromPreviousStage,
                conversionInputData,
                parentVertex,
                operationMappingEntity,
                routingInfo
            );
        }

        // Created per call because it binds the module replacements, log data, this result and
        // routing info; it is used for the receiver channel on both sides of the request-reply and
        // for the sender channel.
        ModulesReplacementHandler modulesReplacementHandler = new ModulesReplacementHandler(conversionInputData.getModuleReplacements(), conversionInputData.getMigrationLogData(), resultFromPreviousStage, routingInfo);

        // Groovy scripts replacing the receiver channel's custom modules of the
        // BEFORE_DEFAULT_MODULES position, placed on the request side.
        parentVertex = modulesReplacementHandler.replaceCustomModulesWithGroovyScripts(
            channelData,
            parentVertex,
            GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES
        );

        // REQUEST REPLY FOR SYNC INTERFACES
        boolean syncInterface = operationMappingEntity != null && OperationMappingEntity.OperationMappingType.SYNC.equals(operationMappingEntity.getOperationMappingType())
                ||
                operationMappingEntity == null && ProcessingType.BEST_EFFORT.equals(conversionInputData.getIcoParameters().getScenarioProcessingType());

        // Together these decide whether a custom end event is needed for local processes; the
        // second turns true whenever any step after the request-reply appends a component.
        boolean requestReplyElementWasCreated = false;
        boolean hasElementsAfterRequestReply = false;
        if (syncInterface) {
            // Checked before anything is added for the synchronous part, so the graph gets no
            // request-reply for this profile.
            if (ProfileType.PIPELINE_OUTBOUND.equals(profileType)) {
                throw new ConversionException("Pipeline Outbound profile is not allowed for synchronous scenarios");
            }
            parentVertex = addRequestReplyElement(
                resultFromPreviousStage,
                conversionInputData,
                parentVertex
            );
            // Kept so its id can be compared with the tail after the response-side module
            // replacements.
            CPIFlowComponent requestReplyElement = parentVertex;
            requestReplyElementWasCreated = true;

            // AFTER_DEFAULT_MODULES scripts of the receiver channel belong to the response path,
            // so they follow the request-reply.
            parentVertex = modulesReplacementHandler.replaceCustomModulesWithGroovyScripts(
                channelData,
                parentVertex,
                GroovyScriptForModuleReplacement.Position.AFTER_DEFAULT_MODULES
            );

            // Different ids mean the replacement appended at least one component after the
            // request-reply.
            if (!requestReplyElement.getId().equals(parentVertex.getId())) {
                hasElementsAfterRequestReply = true;
            }
        }

        // RESPONSE MAPPING AND COMPONENTS AFTER MAPPING PROGRAMS
        boolean hasSplitter = false;
        if (operationMappingEntity != null) {
            // Each snapshot-and-compare below detects whether the following call appended
            // something. The flag is only raised when a request-reply exists, because asynchronous
            // flows have nothing to follow.
            CPIFlowComponent previousCpiFlowComponent = parentVertex;
            parentVertex = operationMappingHandler.addResponseMappingPrograms(
                resultFromPreviousStage,
                conversionInputData,
                parentVertex,
                operationMappingEntity,
                routingInfo
            );
            if (requestReplyElementWasCreated && !previousCpiFlowComponent.getId().equals(parentVertex.getId())){
                hasElementsAfterRequestReply = true;
            }

            previousCpiFlowComponent = parentVertex;
            parentVertex = operationMappingHandler.addAdditionalComponentAfterMappingPrograms(
                resultFromPreviousStage,
                parentVertex,
                operationMappingEntity,
                routingInfo
            );
            if (requestReplyElementWasCreated && !previousCpiFlowComponent.getId().equals(parentVertex.getId())){
                hasElementsAfterRequestReply = true;
            }

            // Only read later, by the pipeline outbound unique-ID step, to decide whether the
            // split index is part of the ID.
            hasSplitter = operationMappingEntity.getAdditionalComponents().getSplitter().isPresent();
            if (ProfileType.B2B_SCENARIO.equals(profileType)) {
                previousCpiFlowComponent = parentVertex;
                // B2B formatting after mapping mirrors the one before, applied to the mapped
                // output.
                parentVertex = operationMappingHandler.addB2BFormattingAfterMappingPrograms(
                    resultFromPreviousStage,
                    conversionInputData.getMessageMappingNameToB2BMessageMappingDataMap(),
                    parentVertex,
                    operationMappingEntity,
                    routingInfo,
                    conversionInputData.getMigrationLogData()
                );
                if (requestReplyElementWasCreated && !previousCpiFlowComponent.getId().equals(parentVertex.getId())){
                    hasElementsAfterRequestReply = true;
                }
            }
        }

        if (syncInterface) {
            InboundProcessing inboundProcessing = conversionInputData.getIntegratedConfiguration().getInboundProcessing();
            // Only runs inside the synchronous branch, where a request-reply has already been
            // added, so no requestReplyElementWasCreated check is needed here.
            if (hasSenderChannel(conversionInputData.getIntegratedConfiguration())) {
                CPIFlowComponent previousCpiFlowComponent = parentVertex;
                // The sender channel is looked up by the channel of the configuration's inbound
                // processing; its AFTER_DEFAULT_MODULES scripts are applied to the response
                // returned to the sender.
                ChannelData senderChannelData = conversionInputData.getChannelsMap().get(inboundProcessing.getCommunicationChannel());
                parentVertex = modulesReplacementHandler.replaceCustomModulesWithGroovyScripts(
                    senderChannelData,
                    parentVertex,
                    GroovyScriptForModuleReplacement.Position.AFTER_DEFAULT_MODULES
                );
                if (!previousCpiFlowComponent.getId().equals(parentVertex.getId())) {
                    hasElementsAfterRequestReply = true;
                }
            }
        }

        // convert message from XML to CSV if necessary
        CPIFlowComponent previousCpiFlowComponent = parentVertex;
        // Uses the receiver channel data and the "XML to CSV" label; if a transformation is added
        // while a request-reply exists, a custom end event follows for local processes.
        parentVertex = handleMessageTransformationIfNecessary(
            resultFromPreviousStage,
            parentVertex,
            channelData,
            "XML to CSV",
            routingInfo,
            conversionInputData
        );
        if (requestReplyElementWasCreated && !previousCpiFlowComponent.getId().equals(parentVertex.getId())){
            hasElementsAfterRequestReply = true;
        }

        // add Custom End Event for local processes if there are elements after the request reply
        if (hasElementsAfterRequestReply && ProfileType.LOCAL_PROCESSES.equals(profileType)) {
            parentVertex = addCustomEndEvent(
                resultFromPreviousStage,
                conversionInputData,
                parentVertex,
                routingInfo
            );
        }

        // Added after all other components, so the SplitMessageID property is computed just before
        // the end event, once per split message when a splitter is present.
        if (ProfileType.PIPELINE_OUTBOUND.equals(profileType)) {
            parentVertex = addUniqueIdContentModifier(resultFromPreviousStage, parentVertex, routingInfo, hasSplitter);
        }

        // create final end event
        CPIComponentType endEventType = ProfileType.B2B_SCENARIO.equals(profileType) ? CPIComponentType.END_EVENT : CPIComponentType.END_MESSAGE_EVENT;
        int endEventIndex = resultFromPreviousStage.calculateCountOfComponentsByType(endEventType) + 1;
        CPIFlowComponent endEventComponent = new CpiEndEventComponent(
            endEventType,
            "End Event " + endEventIndex,
            defineReceiverInfo(conversionInputData, receiverInterfaceRule),
            routingInfo
        );
        endEventComponent.setElementIndex(endEventIndex);

        // The edge name is derived by the result from the component it leaves.
        SequenceFlowEdge toEndEventEdge = new SequenceFlowEdge(
            resultFromPreviousStage.defineSequenceFlowEdgeNameByCPIFlowComponent(parentVertex)
        );

        resultFromPreviousStage.addVertex(endEventComponent);
        resultFromPreviousStage.addEdge(parentVertex, endEventComponent, toEndEventEdge);
        // Synchronous flows already got their receiver message flow edge on the request-reply; B2B
        // flows get none here.
        if (!syncInterface && !ProfileType.B2B_SCENARIO.equals(profileType)) {
            addReceiverMessageFlowEdge(resultFromPreviousStage, conversionInputData, endEventComponent);
        }

        return Collections.emptyList();
    }

    /**
     * Appends a content modifier that creates header SapMessageID from SAP_MessageProcessingLogID,
     * but only when the receiver channel uses the IDOC or IDOC_AAE adapter; otherwise returns the
     * parent vertex unchanged.
     */
    private CPIFlowComponent addSapMessageIdContentModifierIfNecessary(
        MainProcessConversionResult resultFromPreviousStage,
        CPIFlowComponent parentVertex,
        RoutingInfo routingInfo,
        ChannelData channelData
    ) {
        if (channelData == null) {
            return parentVertex;
        }
        // Assumes a non-null communication channel and adapter metadata once channelData exists.
        String adapterName = channelData.getCommunicationChannel().getAdapterMetadata().getName();
        AdapterType adapterType = AdapterType.createFromAdapterMetadataName(adapterName);
        if (AdapterType.IDOC.equals(adapterType) || AdapterType.IDOC_AAE.equals(adapterType)) {
            ContentModifier contentModifier = ContentModifier.builder()
                .bodyType(ContentModifierBodyType.EXPRESSION)
                .propertyTable("")
                .headerTable("<row><cell id='Action'>Create</cell><cell id='Type'>header</cell><cell id='Value'>SAP_MessageProcessingLogID</cell><cell id='Default'></cell><cell id='Name'>SapMessageID</cell><cell id='Datatype'></cell></row>")
                .wrapContent("")
                .build();
            parentVertex = addNextVertex(
                resultFromPreviousStage,
                parentVertex,
                CPIFlowComponentUtils.createContentModifier(
                    contentModifier,
                    "Set SapMessageID",
                    routingInfo
                )
            );
        }
        return parentVertex;
    }

    /**
     * Three outcomes. With a null id it returns null and logs nothing. With an id that cannot be
     * resolved it returns null after logging a warning, so conversion continues without mappings.
     * With a resolved entity that has no mapping programs it throws, because an empty mapping
     * cannot be converted.
     */
    private OperationMappingEntity getOperationMappingEntity(ConversionInputData conversionInputData, DesignObjectID operationMappingId) {
        OperationMappingEntity operationMappingEntity = null;
        if (operationMappingId != null) {
            operationMappingEntity = getOperationMappingEntityById(
                conversionInputData,
                operationMappingId
            );
            if (operationMappingEntity == null) {
                MigrationLogger.addMessage(
                    conversionInputData.getMigrationLogData(),
                    MigrationLogType.WARNING,
                    MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                    String.format("Can't find operationMappingEntity by %s. Try forcible synchronization to restore linking.", operationMappingId),
                    operationMappingId.getName()
                );
            } else {
                if (CollectionUtils.isEmpty(operationMappingEntity.getMappingPrograms())) {
                    throw new ConversionException(String.format("No message mappings or archive programs were found for operation mapping '%s'", operationMappingId));
                }
            }
        }
        return operationMappingEntity;
    }

    /**
     * Builds the receiver info for the final end event. For a synchronous operation it uses the
     * configuration's own interface and sender party and component, the same values as the
     * fourth-stage info. Otherwise it uses the receiver interface and the receiver party and
     * component.
     */
    private String defineReceiverInfo(
        ConversionInputData conversionInputData,
        IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule
    ) {
        // CPI process end event
        OperationEntity operationEntity = getOperationEntity(
            conversionInputData,
            conversionInputData.getIntegratedConfiguration(),
            receiverInterfaceRule.getOperation()
        );
        // When set, the operation mapping is passed to the receiver-info builder, presumably to
        // tell apart rules sharing one interface; otherwise null is passed for it.
        boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings =
            conversionInputData.getIcoParameters().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings();

        if (operationEntity != null && Boolean.TRUE.equals(operationEntity.getSynchronous())) {
            MessageHeaderID integratedConfigurationID = conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID();
            return MigrationUtils.buildPiReceiverInfo(
                integratedConfigurationID.getInterfaceName(),
                integratedConfigurationID.getInterfaceNamespace(),
                integratedConfigurationID.getSenderPartyID(),
                integratedConfigurationID.getSenderComponentID(),
                hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings
                    ? conversionInputData.getOperationMapping()
                    : null
            );
        } else {
            return MigrationUtils.buildPiReceiverInfo(
                conversionInputData.getReceiverInterface().getName(),
                conversionInputData.getReceiverInterface().getNamespace(),
                conversionInputData.getReceiver().getPartyID(),
                conversionInputData.getReceiver().getComponentID(),
                hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings
                    ? conversionInputData.getOperationMapping()
                    : null
            );
        }
    }

    /**
     * Appends a request-reply carrying second-stage info (receiver interface with receiver party
     * and component) and third-stage info (receiver interface with the configuration's sender
     * party and component). It marks the element with setPutInMappingsLocalProcess and attaches
     * the receiver message flow edge to it instead of the end event.
     */
    private CPIFlowComponent addRequestReplyElement(
        MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData conversionInputData,
        CPIFlowComponent parentVertex
    ) {
        String secondStagePiReceiverInfo = define2ndStagePiReceiverInfo(conversionInputData);
        String thirdStagePiReceiverInfo = define3rdStagePiReceiverInfo(conversionInputData);

        parentVertex = addNextVertex(
            resultFromPreviousStage,
            parentVertex,
            createRequestReply(
                resultFromPreviousStage,
                secondStagePiReceiverInfo,
                thirdStagePiReceiverInfo,
                conversionInputData.calculateRoutingInfo()
            )
        );

        parentVertex.setPutInMappingsLocalProcess(true);
        addReceiverMessageFlowEdge(resultFromPreviousStage, conversionInputData, parentVertex);
        return parentVertex;
    }

    private CPIFlowComponent createRequestReply(
        MainProcessConversionResult resultFromPreviousStage,
        String secondStagePiReceiverInfo,
        String thirdStagePiReceiverInfo,
        RoutingInfo routingInfo
    ) {
        // Named by count: with one request-reply already in the result the new one becomes
        // "Request Reply 2".
        return new CpiRequestReplyComponent(
            String.format(
                "Request Reply %d",
                resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.REQUEST_REPLY) + 1
            ),
            secondStagePiReceiverInfo,
            thirdStagePiReceiverInfo,
            routingInfo
        );
    }

    /**
     * Appends a content modifier that sets the String property SplitMessageID to the UniqueID
     * header, with the Camel split index appended after an underscore when a splitter exists.
     */
    private CPIFlowComponent addUniqueIdContentModifier(
        MainProcessConversionResult resultFromPreviousStage,
        CPIFlowComponent parentVertex,
        RoutingInfo routingInfo,
        boolean hasSplitter
    ) {
        // Without a splitter the value is just the header expression; with one it becomes the
        // header expression followed by "_${property.CamelSplitIndex}".
        StringBuilder uniqueIdBuilder = new StringBuilder("${header.UniqueID}");
        if (hasSplitter) {
            uniqueIdBuilder.append("_${property.CamelSplitIndex}");
        }
        String uniqueId = uniqueIdBuilder.toString();
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable(
                String.format(
                    "<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>%s</cell>" +
                        "<cell id='Default'></cell><cell id='Name'>SplitMessageID</cell><cell id='Datatype'>java.lang.String</cell></row>",
                    uniqueId
                )
            )
            .headerTable("")
            .wrapContent("")
            .build();

        return addNextVertex(
            resultFromPreviousStage,
            parentVertex,
            CPIFlowComponentUtils.createContentModifier(
                contentModifier,
                "Set unique ID",
                routingInfo
            )
        );
    }

    /**
     * Appends the custom end event component, built from a constant-body content modifier whose
     * header table holds a Delete action row, with fourth-stage receiver info.
     */
    private CPIFlowComponent addCustomEndEvent(
        MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData conversionInputData,
        CPIFlowComponent parentVertex,
        RoutingInfo routingInfo
    ) {
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.CONSTANT)
            .propertyTable("")
            .headerTable("<row><cell id='Action'>Delete</cell><cell id='Type'>constant</cell><cell id='Value'></cell><cell id='Default'></cell><cell id='Name'>$name=GarravanCustomEndEvent</cell><cell id='Datatype'></cell></row>")
            .wrapContent("")
            .build();

        // Numbered among all content modifiers; with three existing ones the name is "CM4: Custom
        // End Event".
        String contentModifierName = String.format(
            "CM%d: Custom End Event",
            resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.CONTENT_MODIFIER) + 1
        );

        return addNextVertex(
            resultFromPreviousStage,
            parentVertex,
            CPIFlowComponentUtils.createCustomEndEventComponent(
                contentModifier,
                contentModifierName,
                define4thStagePiReceiverInfo(conversionInputData),
                routingInfo
            )
        );
    }

    /**
     * Receiver interface paired with the receiver's party and component; used for the
     * request-reply.
     */
    private String define2ndStagePiReceiverInfo(ConversionInputData conversionInputData) {
        return MigrationUtils.buildPiReceiverInfo(
            conversionInputData.getReceiverInterface().getName(),
            conversionInputData.getReceiverInterface().getNamespace(),
            conversionInputData.getReceiver().getPartyID(),
            conversionInputData.getReceiver().getComponentID(),
            conversionInputData.getIcoParameters().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                ? conversionInputData.getOperationMapping()
                : null
        );
    }

    /**
     * Receiver interface paired with the configuration's sender party and component; differs from
     * the second stage only in the party and component.
     */
    private String define3rdStagePiReceiverInfo(ConversionInputData conversionInputData) {
        return MigrationUtils.buildPiReceiverInfo(
            conversionInputData.getReceiverInterface().getName(),
            conversionInputData.getReceiverInterface().getNamespace(),
            conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getSenderPartyID(),
            conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getSenderComponentID(),
            conversionInputData.getIcoParameters().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                ? conversionInputData.getOperationMapping()
                : null
        );
    }

    /**
     * The configuration's own interface and sender party and component; used for the custom end
     * event, and equal to what defineReceiverInfo yields for synchronous operations.
     */
    private String define4thStagePiReceiverInfo(ConversionInputData conversionInputData) {
        MessageHeaderID integratedConfigurationID = conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID();
        return MigrationUtils.buildPiReceiverInfo(
            integratedConfigurationID.getInterfaceName(),
            integratedConfigurationID.getInterfaceNamespace(),
            integratedConfigurationID.getSenderPartyID(),
            integratedConfigurationID.getSenderComponentID(),
            conversionInputData.getIcoParameters().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                ? conversionInputData.getOperationMapping()
                : null
        );
    }

}
