/*
 * Turns the sender side of an integrated configuration into the opening vertices of a CPI flow
 * graph, then hands the end of that chain to the later conversion stages. handle first builds the
 * sender message flow edge, whose content depends on the sender channel, the profile type and an
 * XSLT lookup. It then either links a sender to a start message event or, when that edge asks for
 * a scheduler, builds a timer-driven request-reply chain. After that it appends profile-specific
 * inbound conversion steps and content modifiers, each attached after the previous tip of the
 * chain. All steps write into the shared MainProcessConversionResult graph, and the returned input
 * data carries the final vertex as the parent for the next stage.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ModulesReplacementHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.GroovyScriptForModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRequestReplyComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.AdditionalContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Conversion stage for the sender end, built on helpers inherited from ConversionHandler such as
 * addNextVertex, hasSenderChannel and the XSLT and channel-mapping handlers. It declares no
 * instance fields, so each call works only on its arguments and the shared result graph.
 */
@Slf4j
public class SenderCommunicationHandler extends ConversionHandler {

    /**
     * Runs in a fixed order: the edge first, because its scheduler flag picks the start shape,
     * then the start vertices, then the profile steps. nextParentVertex always holds the latest
     * appended vertex, and each helper receives it and returns its successor so the chain stays
     * linear. profileType must not be null, since switching on a null enum throws
     * NullPointerException.
     */
    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult mainProcessConversionResult, ConversionInputData conversionInputData) {
        MigrationOptions migrationOptions = conversionInputData.getMigrationOptions();
        ProfileType profileType = migrationOptions.getProfileType();
        IntegratedConfiguration750 integratedConfiguration = conversionInputData.getIntegratedConfiguration();
        // Sender name comes from the options or from the sender party and component
        String senderName = migrationOptions.getSenderName() != null ?
            MigrationUtils.buildCPIFlowComponentName(migrationOptions.getSenderName()) : MigrationUtils.buildSenderName(
            integratedConfiguration.getIntegratedConfigurationID().getSenderPartyID(),
            integratedConfiguration.getIntegratedConfigurationID().getSenderComponentID());
        // Must run before any vertex is added. The inherited XSLT handlers it calls receive this
        // edge, so the scheduler flag and the optional before and after content modifiers read
        // below come from that step.
        MessageFlowEdge messageFlowEdge = createSenderMessageFlowEdge(mainProcessConversionResult, conversionInputData);
        CPIFlowComponent nextParentVertex;
        // Normal case: a sender participant is linked to a start message event by the message flow
        // edge, and the start event becomes the chain tip.
        if (!messageFlowEdge.isAddScheduler()) {
            CPIFlowComponent senderComponent = new CPIFlowComponent(CPIComponentType.SENDER, senderName);
            mainProcessConversionResult.addVertex(senderComponent);
            CPIFlowComponent startMessageEventComponent = new CPIFlowComponent(CPIComponentType.START_MESSAGE_EVENT, "Start Event");
            mainProcessConversionResult.addVertex(startMessageEventComponent);
            mainProcessConversionResult.addEdge(senderComponent, startMessageEventComponent, messageFlowEdge);
            nextParentVertex = startMessageEventComponent;
        } else {
            // Scheduler case: no sender participant is drawn. A start timer event opens the chain,
            // and the message flow edge instead connects a request-reply step to a receiver.
            CPIFlowComponent startTimerEvent = CPIFlowComponentUtils.createStartTimerEvent("Start Timer");
            mainProcessConversionResult.addVertex(startTimerEvent);
            nextParentVertex = startTimerEvent;
            if (messageFlowEdge.getContentModifierBeforeConnection() != null) {
                nextParentVertex = createAdditionalContentModifier(mainProcessConversionResult, messageFlowEdge.getContentModifierBeforeConnection(), nextParentVertex);
            }
            // The name counts request-reply components before this one is added, hence the +1;
            // with two already in the graph, this one is "Request Reply 3".
            CpiRequestReplyComponent cpiRequestReplyComponent = new CpiRequestReplyComponent(String.format("Request Reply %d", mainProcessConversionResult.calculateCountOfComponentsByType(CPIComponentType.REQUEST_REPLY) + 1));
            cpiRequestReplyComponent.setRelatedToScheduler(true);
            // Appended after the timer or the before-connection modifier. It becomes the tip, so
            // an after-connection modifier follows it.
            nextParentVertex = addNextVertex(mainProcessConversionResult, nextParentVertex, cpiRequestReplyComponent);
            // The receiver is looked up or created using senderName. The message flow edge then
            // runs from the request-reply step to it, outside the main sequence.
            CPIFlowComponent receiverComponent = getOrCreateReceiverComponent(mainProcessConversionResult, conversionInputData, senderName);
            mainProcessConversionResult.addEdge(cpiRequestReplyComponent, receiverComponent, messageFlowEdge);
            if (messageFlowEdge.getContentModifierAfterConnection() != null) {
                nextParentVertex = createAdditionalContentModifier(mainProcessConversionResult, messageFlowEdge.getContentModifierAfterConnection(), nextParentVertex);
            }
            // Marks whichever vertex ended the scheduler chain: the after-connection modifier if
            // one was added, otherwise the request-reply step.
            nextParentVertex.setLastElementRelatedToScheduler(true);
        }
        // Profile types not listed here add nothing, so the start event or the end of the
        // scheduler chain is passed on unchanged.
        switch (profileType) {
            case SINGLE_PROCESS:
            case LOCAL_PROCESSES:
                nextParentVertex = handleInboundConversion(mainProcessConversionResult, conversionInputData, nextParentVertex);
                // Placed after inbound conversion, so originalPayload in this modifier holds the
                // body as it is after any conversion steps.
                nextParentVertex = addSapSenderModifier(mainProcessConversionResult, conversionInputData, nextParentVertex, senderName);
                break;
            case B2B_SCENARIO:
                nextParentVertex = handleInboundConversion(mainProcessConversionResult, conversionInputData,
                    nextParentVertex);
                nextParentVertex = addSetHeadersModifierForB2BScenario(mainProcessConversionResult, conversionInputData,
                    nextParentVertex);
                break;
            case PIPELINE_INBOUND_CONVERSION:
                nextParentVertex = handleInboundConversion(mainProcessConversionResult, conversionInputData, nextParentVertex);
                break;
            // No inbound conversion for this profile. The SAP headers are set first and the unique
            // ID second, the order in which they appear in the flow.
            case PIPELINE_INBOUND:
                nextParentVertex = addSetHeadersModifierForInboundIFlow(mainProcessConversionResult, conversionInputData, nextParentVertex, senderName);
                nextParentVertex = addSetUniqueIdForInboundIFlow(mainProcessConversionResult, conversionInputData, nextParentVertex);
                // Falls back to "PIPX01" when the option is null or empty. A whitespace-only name
                // is kept, because isNotEmpty does not trim.
                String inboundProcessingQueueName = StringUtils.isNotEmpty(migrationOptions.getInboundProcessingQueueName())
                    ? migrationOptions.getInboundProcessingQueueName() : "PIPX01";
                // The queue name becomes the iFlow's JMS_Outgoing external property rather than a
                // vertex in the graph.
                mainProcessConversionResult.getIflowExternalProperties().put("JMS_Outgoing", inboundProcessingQueueName);
                break;
            case PIPELINE_OUTBOUND:
                nextParentVertex = addSetHeadersModifierForOutboundIFlow(mainProcessConversionResult, conversionInputData,
                    nextParentVertex);
                break;
        }
        // Copies the input and replaces only the parent vertex, so the next stage attaches after
        // the last vertex added here. The single-element list means the flow does not branch at
        // this stage.
        ConversionInputData inputForNextStages = new ConversionInputData(conversionInputData)
            .withParentVertex(nextParentVertex);
        return Collections.singletonList(inputForNextStages);
    }

    /**
     * Decides how the sender is mapped and returns a new edge that the handlers below fill. There
     * are three paths: no sender channel, the pipeline inbound conversion profile, or a channel
     * looked up in channelsMap and matched to an XSLT by key. Each path returns early, so only one
     * transformation or absence handler runs per call.
     */
    private MessageFlowEdge createSenderMessageFlowEdge(
        MainProcessConversionResult conversionResult, ConversionInputData conversionInputData
    ) {
        MessageFlowEdge senderMessageFlowEdge = new MessageFlowEdge();
        InboundProcessing inboundProcessing = conversionInputData.getIntegratedConfiguration().getInboundProcessing();
        if (!hasSenderChannel(conversionInputData.getIntegratedConfiguration())) {
            // B2B and pipeline outbound profiles without a channel use the default process-direct
            // sender XSLT. It is applied to a minimal empty CommunicationChannel XML document,
            // encoded as UTF-8 bytes, in place of a channel payload.
            if (ProfileType.isB2bScenarioOrPipelineOutbound(conversionInputData.getMigrationOptions().getProfileType())) {
                XsltData xsltData = getDefaultProcessDirectSender(conversionInputData.getXsltMap());
                handleXsltTransformation(conversionResult, conversionInputData, senderMessageFlowEdge, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><ns2:CommunicationChannel xmlns:ns2=\"http://sap.com/xi/BASIS\"/>".getBytes(
                    StandardCharsets.UTF_8), xsltData, MigrationLogStage.SENDER_PROCESSING_HANDLING);
            } else {
                // Other profiles build a channel with only the sender direction set. It exists
                // just to produce an XsltKey, which then records the missing channel.
                CommunicationChannel fakeCommunicationChannel = new CommunicationChannel();
                fakeCommunicationChannel.setDirection(CommunicationChannelDirection.SENDER);
                XsltKey xsltKey = buildXsltKey(conversionInputData, fakeCommunicationChannel);
                handleSenderChannelAbsence(conversionResult, conversionInputData, xsltKey, senderMessageFlowEdge);
            }
            return senderMessageFlowEdge;
        }

        // Even when a channel exists, this profile ignores it and always applies the default
        // process-direct sender transformation to the empty channel document.
        if (conversionInputData.getMigrationOptions().getProfileType() == ProfileType.PIPELINE_INBOUND_CONVERSION) {
            XsltData xsltData = getDefaultProcessDirectSender(conversionInputData.getXsltMap());
            handleXsltTransformation(conversionResult, conversionInputData, senderMessageFlowEdge, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><ns2:CommunicationChannel xmlns:ns2=\"http://sap.com/xi/BASIS\"/>".getBytes(
                StandardCharsets.UTF_8), xsltData, MigrationLogStage.SENDER_PROCESSING_HANDLING);
            return senderMessageFlowEdge;
        }

        CommunicationChannelID communicationChannelID = inboundProcessing.getCommunicationChannel();
        ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);
        // A configured channel ID that is absent from channelsMap stops the conversion with
        // ConversionException, rather than being handled like a missing channel.
        if (channelData == null) {
            throw new ConversionException(String.format("Can't find channelData by %s", communicationChannelID));
        }
        // Here the key comes from the real channel, so its direction and adapter type reflect the
        // channel's own data.
        XsltKey xsltKey = buildXsltKey(conversionInputData, channelData.getCommunicationChannel());
        XsltData xsltData = findXsltData(conversionInputData, xsltKey);
        // When no XSLT exists for this key, the absence handler fills the edge, and the method
        // skips both the transformation and the channel mapping.
        if (xsltData == null) {
            handleXsltAbsence(
                conversionResult, conversionInputData, xsltKey, senderMessageFlowEdge, MigrationLogStage.SENDER_PROCESSING_HANDLING
            );
            return senderMessageFlowEdge;
        }
        handleXsltTransformation(
            conversionResult, conversionInputData, senderMessageFlowEdge, channelData.getPayload(), xsltData,
            MigrationLogStage.SENDER_PROCESSING_HANDLING
        );
        // A mapping is recorded unless both conditions hold: the profile is B2B or pipeline
        // outbound, and the key's direction is SENDER. For example, a B2B profile with a
        // SENDER-direction channel adds no mapping, while the same profile with any other
        // direction does.
        if (!ProfileType.isB2bScenarioOrPipelineOutbound(conversionInputData.getMigrationOptions().getProfileType())
            || !CommunicationChannelDirection.SENDER.equals(xsltKey.getDirection())) {
            addChannelMapping(conversionResult, xsltKey, xsltData);
        }
        return senderMessageFlowEdge;
    }

    /**
     * Builds the lookup key from the channel's direction and adapter type plus the configuration's
     * sender party, sender component and interface. Missing parts become empty strings: with no
     * adapter metadata the adapter type is derived from "", a null channel ID gives "", and
     * interface name "Order" with a blank namespace gives "Order|".
     */
    private XsltKey buildXsltKey(
        ConversionInputData conversionInputData, CommunicationChannel communicationChannel
    ) {
        MessageHeaderID integratedConfigurationID = conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID();
        return XsltKey.builder()
            .direction(communicationChannel.getDirection())
            .adapterType(AdapterType.createFromAdapterMetadataName(
                communicationChannel.getAdapterMetadata() != null ? communicationChannel.getAdapterMetadata().getName() : ""))
            .component(
                CommunicationComponentID.builder()
                    .partyID(integratedConfigurationID.getSenderPartyID())
                    .componentID(integratedConfigurationID.getSenderComponentID()).build().toString()
            )
            .interfaceNameAndNs(
                String.format(
                    "%s|%s",
                    StringUtils.defaultIfBlank(integratedConfigurationID.getInterfaceName(), ""),
                    StringUtils.defaultIfBlank(integratedConfigurationID.getInterfaceNamespace(), "")
                )
            )
            .channel(communicationChannel.getCommunicationChannelID() != null ? communicationChannel.getCommunicationChannelID().toString() : "")
            .build();
    }

    /**
     * For a configured sender channel, appends a message transformation labelled "CSV to XML" when
     * the helper finds one necessary. It then appends Groovy scripts replacing custom modules at
     * the BEFORE_DEFAULT_MODULES position. Without a sender channel, nothing is added and the tip
     * is returned unchanged.
     */
    private CPIFlowComponent handleInboundConversion(
        MainProcessConversionResult mainProcessConversionResult,
        ConversionInputData conversionInputData,
        CPIFlowComponent nextParentVertex
    ) {
        // Kept so the method can detect afterwards whether any step was appended.
        CPIFlowComponent cpiFlowComponentBeforeInboundConversion = nextParentVertex;
        InboundProcessing inboundProcessing = conversionInputData.getIntegratedConfiguration().getInboundProcessing();
        if (hasSenderChannel(conversionInputData.getIntegratedConfiguration())) {
            CommunicationChannelID communicationChannelID = inboundProcessing.getCommunicationChannel();
            ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);
            nextParentVertex = handleMessageTransformationIfNecessary(mainProcessConversionResult, nextParentVertex,
                    channelData, "CSV to XML", null, conversionInputData);
            ModulesReplacementHandler modulesReplacementHandler = new ModulesReplacementHandler(conversionInputData.getModuleReplacements(),
                    conversionInputData.getMigrationLogData(), mainProcessConversionResult, null);
            nextParentVertex = modulesReplacementHandler.replaceCustomModulesWithGroovyScripts(channelData, nextParentVertex,
                    GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES);
        }
        // Set on every call; it is true only when the tip's id changed, meaning at least one
        // transformation or script was added.
        mainProcessConversionResult.setHasInboundConversion(
                !cpiFlowComponentBeforeInboundConversion.getId().equals(nextParentVertex.getId()));
        return nextParentVertex;
    }

    /**
     * Handles a configuration with no sender channel in three steps. It marks the edge as having
     * no XSLT, adds a channel mapping with no XSLT data under the key, and logs a
     * MANUAL_ACTION_REQUIRED entry naming the sender component string from the key.
     */
    private void handleSenderChannelAbsence(
        MainProcessConversionResult conversionResult,
        ConversionInputData conversionInputData,
        XsltKey xsltKey,
        MessageFlowEdge messageFlowEdge) {
        messageFlowEdge.setXsltFound(false);
        addChannelMapping(conversionResult, xsltKey, null);
        MigrationLogger.addMessage(conversionInputData.getMigrationLogData(), MigrationLogType.MANUAL_ACTION_REQUIRED,
            MigrationLogStage.SENDER_PROCESSING_HANDLING, String.format("Channel is not found for Sender %s", xsltKey.getComponent()),
            xsltKey.getComponent());
    }

    /**
     * Turns an edge's extra content modifier into a flow component that carries its headers,
     * properties, body type and body and is named after it. The component is appended through
     * addNextVertex and returned as the new tip.
     */
    private CPIFlowComponent createAdditionalContentModifier(MainProcessConversionResult mainProcessConversionResult,
                                                             AdditionalContentModifier additionalContentModifier,
                                                             CPIFlowComponent nextParentVertex) {

        ContentModifier contentModifier = ContentModifier.builder()
            .headerTable(additionalContentModifier.getHeaders())
            .propertyTable(additionalContentModifier.getProperties())
            .bodyType(additionalContentModifier.getBodyType())
            .wrapContent(additionalContentModifier.getBody())
            .build();
        CPIFlowComponent contentModifierComponent = CPIFlowComponentUtils.createContentModifier(contentModifier,
                additionalContentModifier.getName());
        return addNextVertex(mainProcessConversionResult, nextParentVertex, contentModifierComponent);
    }

    /**
     * Builds a content modifier named "Add SAP_Sender". Its properties keep the current body as
     * originalPayload, set initialRunning to the constant true, and read the tenant name and the
     * Camel id. Its headers set SAP_Sender to senderName and SAP_MessageType to the configured
     * interface name.
     */
    private CPIFlowComponent addSapSenderModifier(
        MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData conversionInputData,
        CPIFlowComponent previousComponent,
        String senderName
    ) {
        ContentModifier contentModifier;
        contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${body}</cell><cell id='Default'></cell><cell id='Name'>originalPayload</cell><cell id='Datatype'></cell></row>"
                + "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>true</cell><cell id='Default'></cell><cell id='Name'>initialRunning</cell><cell id='Datatype'></cell></row>"
                + "<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${sysenv.TENANT_NAME}</cell><cell id='Default'></cell><cell id='Name'>TenantName</cell><cell id='Datatype'></cell></row>"
                + "<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${camelId}</cell><cell id='Default'></cell><cell id='Name'>IFlowName</cell><cell id='Datatype'></cell></row>")
            .headerTable(String.format("<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_Sender</cell><cell id='Datatype'></cell></row>"
                    + "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_MessageType</cell><cell id='Datatype'></cell></row>",
                senderName, conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getInterfaceName()))
            .wrapContent("")
            .build();

        // Unlike createAdditionalContentModifier, this method adds the vertex and sequence edge
        // directly and attaches the input's routing info to the component.
        CPIFlowComponent sapSenderModifier = CPIFlowComponentUtils.createContentModifier(contentModifier, "Add SAP_Sender", conversionInputData.calculateRoutingInfo());
        resultFromPreviousStage.addVertex(sapSenderModifier);
        resultFromPreviousStage.addEdge(previousComponent, sapSenderModifier, new SequenceFlowEdge());
        return sapSenderModifier;
    }

    /**
     * Pipeline outbound sets only the TenantName and IFlowName properties and a SAP_MessageType
     * header from the interface name; no SAP_Sender header is added.
     */
    private CPIFlowComponent addSetHeadersModifierForOutboundIFlow(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData, CPIFlowComponent previousComponent) {
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${sysenv.TENANT_NAME}</cell><cell id='Default'></cell><cell id='Name'>TenantName</cell><cell id='Datatype'></cell></row>"
                + "<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${camelId}</cell><cell id='Default'></cell><cell id='Name'>IFlowName</cell><cell id='Datatype'></cell></row>")
            .headerTable(String.format("<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_MessageType</cell><cell id='Datatype'></cell></row>",
                conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getInterfaceName()))
            .wrapContent("")
            .build();

        CPIFlowComponent cpiFlowComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Set Headers", conversionInputData.calculateRoutingInfo());
        resultFromPreviousStage.addVertex(cpiFlowComponent);
        resultFromPreviousStage.addEdge(previousComponent, cpiFlowComponent, new SequenceFlowEdge());
        return cpiFlowComponent;
    }

    /**
     * B2B sets only the TenantName and IFlowName properties. The header table stays empty, which
     * matches the component name "Set Properties".
     */
    private CPIFlowComponent addSetHeadersModifierForB2BScenario(MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData conversionInputData,
        CPIFlowComponent previousComponent
    ) {
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${sysenv.TENANT_NAME}</cell><cell id='Default'></cell><cell id='Name'>TenantName</cell><cell id='Datatype'></cell></row>"
                + "<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${camelId}</cell><cell id='Default'></cell><cell id='Name'>IFlowName</cell><cell id='Datatype'></cell></row>")
            .headerTable("")
            .wrapContent("")
            .build();

        CPIFlowComponent cpiFlowComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Set Properties",
            conversionInputData.calculateRoutingInfo());
        resultFromPreviousStage.addVertex(cpiFlowComponent);
        resultFromPreviousStage.addEdge(previousComponent, cpiFlowComponent, new SequenceFlowEdge());
        return cpiFlowComponent;
    }

    /**
     * Option values take priority over derived ones. The sender name uses the raw option value,
     * not the component name built in handle, and otherwise falls back to senderComponentName. The
     * interface falls back to the configured interface name, and the partner ID to the iFlow's
     * technical name.
     */
    private CPIFlowComponent addSetHeadersModifierForInboundIFlow(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData, CPIFlowComponent previousComponent, String senderComponentName) {
        MigrationOptions migrationOptions = conversionInputData.getMigrationOptions();
        String senderName = migrationOptions.getSenderName() != null ? migrationOptions.getSenderName() : senderComponentName;
        String senderInterface = migrationOptions.getSenderInterface() != null ? migrationOptions.getSenderInterface() :
            conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getInterfaceName();
        String partnerId = migrationOptions.getPartnerId() != null ? migrationOptions.getPartnerId() : conversionInputData.getIflowParameters().getTechnicalName();
        // The last header row has type header with source SAP_SenderInterface, so SAP_MessageType
        // takes its value from the header created two rows earlier rather than from a constant.
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${sysenv.TENANT_NAME}</cell><cell id='Default'></cell><cell id='Name'>TenantName</cell><cell id='Datatype'></cell></row>"
                + "<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${camelId}</cell><cell id='Default'></cell><cell id='Name'>IFlowName</cell><cell id='Datatype'></cell></row>")
            .headerTable(String.format("<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_Sender</cell><cell id='Datatype'></cell></row>"
                    + "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_SenderInterface</cell><cell id='Datatype'></cell></row>"
                    + "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>partnerId</cell><cell id='Datatype'></cell></row>"
                    + "<row><cell id='Action'>Create</cell><cell id='Type'>header</cell><cell id='Value'>SAP_SenderInterface</cell><cell id='Default'></cell><cell id='Name'>SAP_MessageType</cell><cell id='Datatype'></cell></row>",
                senderName, senderInterface, partnerId))
            .wrapContent("")
            .build();

        CPIFlowComponent cpiFlowComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Set SAP Headers", conversionInputData.calculateRoutingInfo());
        resultFromPreviousStage.addVertex(cpiFlowComponent);
        resultFromPreviousStage.addEdge(previousComponent, cpiFlowComponent, new SequenceFlowEdge());
        return cpiFlowComponent;
    }

    /**
     * Copies the SAP_RunId header into a uniqueID property. In the pipeline inbound chain it runs
     * right after the SAP headers modifier, before the stages that follow.
     */
    private CPIFlowComponent addSetUniqueIdForInboundIFlow(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData, CPIFlowComponent previousComponent) {
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>header</cell><cell id='Value'>SAP_RunId</cell><cell id='Default'></cell><cell id='Name'>uniqueID</cell><cell id='Datatype'></cell></row>")
            .headerTable("")
            .wrapContent("")
            .build();
        CPIFlowComponent cpiFlowComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Set unique ID", conversionInputData.calculateRoutingInfo());
        resultFromPreviousStage.addVertex(cpiFlowComponent);
        resultFromPreviousStage.addEdge(previousComponent, cpiFlowComponent, new SequenceFlowEdge());
        return cpiFlowComponent;
    }
}
