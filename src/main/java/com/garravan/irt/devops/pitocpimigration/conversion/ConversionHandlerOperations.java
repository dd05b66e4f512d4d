/*
 * Converts one integrated configuration's channels into parts of a flow graph held in a
 * MainProcessConversionResult. For a channel it finds an XSLT template through progressively
 * looser XsltKey lookups and runs it over the channel payload. The template's extension elements
 * and flags fill a MessageFlowEdge, and receiver vertices and edges are added to the graph. The
 * conversion result is shared, mutable state: its external-properties map, channel-mapping list,
 * linked script collection names and graph vertices are all changed by these methods. Operation
 * and operation-mapping lookups fall back to software component version IDs listed in
 * swcIdsMapping. File-CSV and MessageTransformBean module settings become chained content modifier
 * and Groovy script vertices.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication.ConversionConfigFactory;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XlstTransformationResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltTransformer;
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Holds only static constants, so every instance method works solely on its arguments and on the
 * conversion result passed in.
 */
public class ConversionHandlerOperations {

    public static final String COMPONENT_VERSION_PROPERTY = "componentVersion";
    public static final String ACTIVITY_TYPE_PROPERTY = "activityType";
    public static final String CMD_VARIANT_URI_PROPERTY = "cmdVariantUri";
    /**
     * XML CommunicationChannel document with an empty root element.
     * handleXsltTransformationForEmptyChannel feeds it to a template as the payload when no real
     * channel exists, so the template runs against no channel settings at all.
     */
    protected static final String EMPTY_CHANNEL = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><ns2:CommunicationChannel xmlns:ns2=\"http://sap.com/xi/BASIS\"/>";

    /**
     * Applies the "ComponentType" extension element, when non-empty, as the edge type, and sets
     * the edge name that the conversion result derives from it. It is called after the extension
     * elements were merged into the edge parameters. A "Name" value emitted by the XSLT is
     * therefore overwritten with the edge's name, while an edge without a "Name" parameter gets
     * none added.
     */
    public static void setComponentTypeAndName(ConversionResult conversionResult, MessageFlowEdge messageFlowEdge, Map<String, String> extensionElements) {
        String componentType = extensionElements.get("ComponentType");
        if (StringUtils.isNotEmpty(componentType)) {
            messageFlowEdge.setComponentType(componentType);
            messageFlowEdge.setName(conversionResult.defineMessageFlowEdgeNameByComponentType(componentType));
        }

        // The parameter is only refreshed, never created, so edges whose templates emit no Name
        // keep their parameter set unchanged.
        if (messageFlowEdge.getParameters().containsKey("Name")) {
            messageFlowEdge.getParameters().put("Name", messageFlowEdge.getName());
        }
    }

    /**
     * Resolves a template in up to four steps. A sender in a B2B or pipeline-outbound profile
     * always gets the SENDER/ANY default. Otherwise the exact key is tried first, then the key cut
     * down to direction and adapter type, then direction with AdapterType.UNDEFINED. Example: a
     * receiver key with adapter type A, component C and channel X misses, (RECEIVER, A) misses,
     * and (RECEIVER, UNDEFINED) hits and logs a manual action. Returns null when every step
     * misses.
     */
    public static XsltData findXsltData(Map<XsltKey, XsltData> xsltMap, XsltKey xsltKey, MigrationLogData migrationLogData, ProfileType profileType) {
        // This check runs before the exact lookup, so in these profiles an exact sender entry is
        // ignored; the result is null if no SENDER/ANY entry exists.
        if (CommunicationChannelDirection.SENDER.equals(xsltKey.getDirection()) && ProfileType.isB2bScenarioOrPipelineOutbound(profileType)) {
            return getDefaultProcessDirectSender(xsltMap);
        }

        XsltData xsltData = xsltMap.get(xsltKey);
        if (xsltData != null) {
            return xsltData;
        }

        // Second attempt drops component, interface and channel from the key, keeping only
        // direction and adapter type.
        xsltData = xsltMap.get(
            XsltKey.builder()
                .direction(xsltKey.getDirection())
                .adapterType(xsltKey.getAdapterType())
                .build()
        );
        if (xsltData != null) {
            return xsltData;
        }

        // Last attempt uses UNDEFINED as the adapter type, acting as the per-direction default
        // template.
        xsltData = xsltMap.get(
            XsltKey.builder()
                .direction(xsltKey.getDirection())
                .adapterType(AdapterType.UNDEFINED)
                .build()
        );

        // Logs only when the default was found. A sender fallback is a warning, while a receiver
        // fallback needs manual action because the default template's address must be edited. A
        // null result is returned silently, and callers then go through handleXsltAbsence.
        if (xsltData != null) {
            if (CommunicationChannelDirection.SENDER.equals(xsltKey.getDirection())) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.SENDER_PROCESSING_HANDLING,
                    String.format("XSLT file is not found for (direction='%s', adapterType='%s'). " +
                            "http/sender-default.xslt will be used",
                        xsltKey.getDirection(), xsltKey.getAdapterType()
                    ),
                    xsltKey.toString()
                );
            } else {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.MANUAL_ACTION_REQUIRED,
                    MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                    String.format(
                        "XSLT file is not found for (direction='%s', adapterType='%s'). " +
                            "process-direct/receiver-default.xslt will be used. Please update its address manually.",
                        xsltKey.getDirection(), xsltKey.getAdapterType()
                    ),
                    xsltKey.toString()
                );
            }
        }
        return xsltData;
    }

    /**
     * Looks up the SENDER direction with AdapterType.ANY and no other key fields; returns null
     * when the map has no such entry.
     */
    protected static XsltData getDefaultProcessDirectSender(Map<XsltKey, XsltData> xsltMap) {
        return xsltMap.get(
            XsltKey.builder()
                .direction(CommunicationChannelDirection.SENDER)
                .adapterType(AdapterType.ANY)
                .build()
        );
    }

    /**
     * Instance form that takes the map, log data and the profile type from the migration options
     * of the input.
     */
    protected XsltData findXsltData(ConversionInputData conversionInputData, XsltKey xsltKey) {
        return findXsltData(conversionInputData.getXsltMap(), xsltKey, conversionInputData.getMigrationLogData(), conversionInputData.getMigrationOptions().getProfileType());
    }

    /**
     * Records a missing template without throwing. The edge is flagged as not found, a channel
     * mapping without template ID is added, and a manual-action entry keyed by the key's component
     * is logged. Callers such as createReceiverMessageFlowEdge still return the edge, and
     * addReceiverMessageFlowEdge still adds it to the graph.
     */
    protected void handleXsltAbsence(
        MainProcessConversionResult conversionResult,
        ConversionInputData conversionInputData,
        XsltKey xsltKey,
        MessageFlowEdge messageFlowEdge,
        MigrationLogStage migrationLogStage
    ) {
        messageFlowEdge.setXsltFound(false);
        addChannelMapping(conversionResult, xsltKey, null);

        MigrationLogger.addMessage(
            conversionInputData.getMigrationLogData(),
            MigrationLogType.MANUAL_ACTION_REQUIRED,
            migrationLogStage,
            String.format(
                "XSLT file is not found by '%s'. Message Flow will be skipped. " +
                    "You either need to prepare a corresponding XSLT file or add a Message Flow manually after migration",
                xsltKey
            ),
            xsltKey.getComponent()
        );
    }

    /**
     * Appends one mapping per call without checking for duplicates. With null xsltData the
     * template ID and cloud-connector flag stay unset, which is how absent templates are recorded.
     */
    protected void addChannelMapping(MainProcessConversionResult conversionResult, XsltKey xsltKey, XsltData xsltData) {
        ChannelMapping channelMapping = new ChannelMapping();
        channelMapping.setXsltKey(xsltKey);
        if (xsltData != null) {
            channelMapping.setMigrationTemplateId(xsltData.getMigrationTemplateId());
            channelMapping.setUseCloudConnector(xsltData.getUseCloudConnector());
        }
        conversionResult.getChannelsMapping().add(channelMapping);
    }

    /**
     * Merges the template's external properties into the iflow-wide map, renaming keys that clash.
     * If a key already holds a different value, suffixes _2, _3 and so on are tried until a free
     * key or one with the same value is found. Example: the map holds url="a" and the template
     * yields url="b". url_2 is free, so url_2="b" is stored and every "{{url}}" in the extension
     * element values becomes "{{url_2}}". An equal value reuses the key with no rewrite.
     */
    protected void renameExternalParametersIfNecessary(
        MainProcessConversionResult conversionResult,
        XlstTransformationResult xlstTransformationResult,
        Map<String, String> extensionElements
    ) {
        Map<String, String> iflowExternalProperties = conversionResult.getIflowExternalProperties();
        for (Map.Entry<String, String> entry : xlstTransformationResult.getExternalProperties().entrySet()) {
            String oldKey = entry.getKey();
            String value = entry.getValue();
            String newKey = oldKey;

            // The counter is incremented before use, so the first suffix tried is _2, never _1.
            int i = 1;
            while (iflowExternalProperties.containsKey(newKey) && !value.equals(iflowExternalProperties.get(newKey))) {
                i++;
                newKey = String.format("%s_%d", oldKey, i);
            }
            iflowExternalProperties.put(newKey, value);

            // Rewrites the caller's extension-element map in place. The caller must run this
            // before copying those elements onto the edge, or the edge would keep macros that
            // point at the other template's value. String.replace changes every occurrence within
            // a value.
            if (!newKey.equals(oldKey)) {
                for (Map.Entry<String, String> extensionElementEntry : extensionElements.entrySet()) {
                    String extensionElementEntryValue = extensionElementEntry.getValue();
                    String oldKeyMacro = String.format("{{%s}}", oldKey);
                    if (extensionElementEntryValue.contains(oldKeyMacro)) {
                        extensionElementEntry.setValue(extensionElementEntryValue.replace(
                            oldKeyMacro,
                            String.format("{{%s}}", newKey)
                        ));
                    }
                }
            }
        }
    }

    /**
     * Connects sourceComponent to the receiver vertex named after the input's receiver. The vertex
     * is reused or created first, then the edge is built, which may run an XSLT transformation and
     * log, and finally both are added as one graph edge.
     */
    protected void addReceiverMessageFlowEdge(
        MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData conversionInputData,
        CPIFlowComponent sourceComponent
    ) {
        String receiverName = MigrationUtils.buildCPIFlowComponentName(
            conversionInputData.getReceiver().toString()
        );
        CPIFlowComponent receiverComponent = getOrCreateReceiverComponent(resultFromPreviousStage, conversionInputData, receiverName);
        MessageFlowEdge receiverMessageFlowEdge = createReceiverMessageFlowEdge(resultFromPreviousStage, conversionInputData);
        resultFromPreviousStage.addEdge(sourceComponent, receiverComponent, receiverMessageFlowEdge);
    }

    /**
     * Reuses an existing RECEIVER vertex with the same name, so several routes to one receiver
     * converge on a single vertex. If more than one matches, findAny may pick any of them.
     * Otherwise a new vertex carrying the input's routing info is created and added to the graph
     * before being returned.
     */
    protected CPIFlowComponent getOrCreateReceiverComponent(
        MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData conversionInputData,
        String receiverName
    ) {
        return resultFromPreviousStage.vertexSet()
            .stream()
            .filter(v -> v.getCpiComponentType().equals(CPIComponentType.RECEIVER) &&
                v.getName().equals(receiverName))
            .findAny()
            .orElseGet(() -> {
                CPIFlowComponent recComponent = new CPIFlowComponent(
                    CPIComponentType.RECEIVER,
                    receiverName,
                    conversionInputData.calculateRoutingInfo()
                );
                resultFromPreviousStage.addVertex(recComponent);
                return recComponent;
            });
    }

    /**
     * Returns null for a null operation. When the inbound processing has a sender interface
     * software component version, the IDs come from MigrationUtils and go through
     * getOperationEntityById, so mapped SWC IDs are also tried. Otherwise the lookup ignores the
     * version. Example: interface "OrderOut" and operation "create" try the name "OrderOut.create"
     * first, then "OrderOut", both in the interface namespace.
     */
    protected OperationEntity getOperationEntity(
        ConversionInputData conversionInputData,
        IntegratedConfiguration750 integratedConfiguration,
        String operation
    ) {
        if (operation == null) {
            return null;
        }
        if (StringUtils.isNotEmpty(integratedConfiguration.getInboundProcessing().getSenderInterfaceSoftwareComponentVersion())) {
            DesignObjectID operationIdWithSpecificOperationName = MigrationUtils.buildOperationIdWithSpecificOperationName(integratedConfiguration, operation);
            OperationEntity operationEntity = getOperationEntityById(conversionInputData, operationIdWithSpecificOperationName);

            if (operationEntity == null) {
                DesignObjectID operationIdWithoutSpecificOperationName = MigrationUtils.buildOperationIdWithoutSpecificOperationName(integratedConfiguration);
                operationEntity = getOperationEntityById(conversionInputData, operationIdWithoutSpecificOperationName);
            }
            return operationEntity;
        } else {
            // Re-keys every entry by name and namespace only, dropping the software component
            // version. Entries that differ only in version collapse into one, and which of them
            // survives depends on the source map's iteration order.
            Map<DesignObjectID, OperationEntity> map = new HashMap<>();
            for (Map.Entry<DesignObjectID, OperationEntity> entry : conversionInputData.getOperationEntityMap().entrySet()) {
                map.put(DesignObjectID.builder().name(entry.getKey().getName()).namespace(entry.getKey().getNamespace()).build(), entry.getValue());
            }
            DesignObjectID operationIdWithSpecificOperationName = DesignObjectID.builder()
                .name(String.format("%s.%s", integratedConfiguration.getIntegratedConfigurationID().getInterfaceName(), operation))
                .namespace(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace()).build();
            OperationEntity operationEntity = map.get(operationIdWithSpecificOperationName);
            if (operationEntity == null) {
                DesignObjectID operationIdWithoutSpecificOperationName = DesignObjectID.builder()
                    .name(integratedConfiguration.getIntegratedConfigurationID().getInterfaceName())
                    .namespace(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace()).build();
                operationEntity = map.get(operationIdWithoutSpecificOperationName);
            }
            return operationEntity;
        }
    }

    private MessageFlowEdge createReceiverMessageFlowEdge(MainProcessConversionResult conversionResult, ConversionInputData conversionInputData) {
        MessageFlowEdge receiverMessageFlowEdge = new MessageFlowEdge();

        CommunicationChannelID communicationChannelID = findCommunicationChannelID(conversionInputData);
        if (communicationChannelID == null) {
            CommunicationChannel fakeCommunicationChannel = new CommunicationChannel();

            fakeCommunicationChannel.setDirection(CommunicationChannelDirection.RECEIVER);

            XsltKey xsltKey = buildXsltKey(conversionInputData, fakeCommunicationChannel);

            handleReceiverChannelAbsence(conversionResult, conversionInputData, xsltKey, receiverMessageFlowEdge);
        } else {
            ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);

            if (channelData == null) {
                throw new ConversionException(String.format("Can't find channelData by %s", communicationChannelID));
            }

            XsltKey xsltKey = buildXsltKey(conversionInputData, channelData.getCommunicationChannel());

            XsltData xsltData = findXsltData(conversionInputData, xsltKey);
            if (xsltData == null) {
                handleXsltAbsence(conversionResult, conversionInputData, xsltKey, receiverMessageFlowEdge, MigrationLogStage.RECEIVER_PROCESSING_HANDLING);
            } else {
                handleXsltTransformation(conversionResult, conversionInputData, receiverMessageFlowEdge, channelData.getPayload(), xsltData, MigrationLogStage.RECEIVER_PROCESSING_HANDLING);
                // The mapping is added only after a successful transformation, so a thrown
                // ConversionException leaves no mapping for this channel.
                addChannelMapping(conversionResult, xsltKey, xsltData);
            }
        }

        return receiverMessageFlowEdge;
    }

    /**
     * Builds the template parameters from the input and runs the transformation. Any exception,
     * including one raised while building parameters, is wrapped in ConversionException, so
     * callers see a single unchecked type.
     */
    protected void handleXsltTransformation(MainProcessConversionResult conversionResult,
                                            ConversionInputData conversionInputData,
                                            MessageFlowEdge messageFlowEdge,
                                            byte[] channelPayload,
                                            XsltData xsltData,
                                            MigrationLogStage migrationLogStage) {
        try {
            Map<String, Object> parameters = buildParameters(conversionInputData, xsltData);
            var migrationLogData = conversionInputData.getMigrationLogData();

            handleXsltTransformation(conversionResult, messageFlowEdge, channelPayload, xsltData, migrationLogStage, parameters, migrationLogData);
        } catch (Exception ex) {
            throw new ConversionException("Can't complete XSLT transformation: ", ex);
        }
    }

    /**
     * Runs a template against EMPTY_CHANNEL encoded as UTF-8, using parameters supplied by the
     * caller rather than buildParameters. It passes null for both the log stage and the log data,
     * so messages the template reports reach MigrationLogger with those nulls.
     */
    protected void handleXsltTransformationForEmptyChannel(MainProcessConversionResult conversionResult,
                                                           MessageFlowEdge messageFlowEdge,
                                                           XsltData xsltData,
                                                           Map<String, Object> parameters) {
        try {
            handleXsltTransformation(conversionResult, messageFlowEdge, EMPTY_CHANNEL.getBytes(StandardCharsets.UTF_8), xsltData, null, parameters, null);
        } catch (Exception ex) {
            throw new ConversionException("Can't complete XSLT transformation: ", ex);
        }
    }

    /**
     * Core transformation step. It creates a new transformer per call and transforms the payload
     * with the parameters. It then renames clashing external properties, merges the extension
     * elements into the edge parameters and applies type and name. Next it copies the call type,
     * scheduler flag and both content modifiers onto the edge, and finally forwards every message
     * the template reported.
     */
    private void handleXsltTransformation(MainProcessConversionResult conversionResult,
                                          MessageFlowEdge messageFlowEdge,
                                          byte[] channelPayload,
                                          XsltData xsltData,
                                          MigrationLogStage migrationLogStage,
                                          Map<String, Object> parameters,
                                          MigrationLogData migrationLogData) throws Exception {
        XsltTransformer xsltTransformer = new XsltTransformer();

        XlstTransformationResult xlstTransformationResult = xsltTransformer.transform(
            xsltData.getXsltPayload(),
            channelPayload,
            parameters
        );

        Map<String, String> extensionElements = xlstTransformationResult.getExtensionElements();

        // Must precede the putAll below so the edge receives macros already pointing at renamed
        // keys.
        renameExternalParametersIfNecessary(conversionResult, xlstTransformationResult, extensionElements);

        messageFlowEdge.getParameters().putAll(extensionElements);

        // Runs after the merge so that a "Name" parameter written by the template is detected and
        // replaced with the derived edge name.
        setComponentTypeAndName(conversionResult, messageFlowEdge, extensionElements);

        messageFlowEdge.setExternalCallType(xlstTransformationResult.getExternalCallType());
        messageFlowEdge.setAddScheduler(xlstTransformationResult.isAddScheduler());
        messageFlowEdge.setContentModifierBeforeConnection(xlstTransformationResult.getContentModifierBeforeConnection());
        messageFlowEdge.setContentModifierAfterConnection(xlstTransformationResult.getContentModifierAfterConnection());

        // Placed last so each forwarded message is tagged with the edge name set above rather than
        // an earlier one.
        xlstTransformationResult.getMigrationLogTypeToMessagesMap().forEach((type, messages) -> messages.forEach(
            message -> MigrationLogger.addMessage(
                migrationLogData,
                type,
                migrationLogStage,
                message,
                messageFlowEdge.getName()
            )
        ));
    }

    /**
     * Starts from the iflow parameters and adds sender party and component, with blank values
     * becoming "". Receiver interface name and namespace are added only when a receiver interface
     * exists. locationId, runtimeProfile and useCloudConnector are added only when non-null. The
     * resulting map is what the template receives as its XSLT parameters.
     */
    private Map<String, Object> buildParameters(ConversionInputData conversionInputData, XsltData xsltData) {
        Map<String, Object> parameters = conversionInputData.getIflowParameters().toMap();
        parameters.put(
            "senderParty",
            StringUtils.defaultIfBlank(conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getSenderPartyID(), "")
        );
        parameters.put(
            "senderComponent",
            StringUtils.defaultIfBlank(conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getSenderComponentID(), "")
        );
        if (conversionInputData.getReceiverInterface() != null) {
            parameters.put(
                "receiverInterfaceName",
                StringUtils.defaultIfBlank(conversionInputData.getReceiverInterface().getName(), "")
            );
            parameters.put(
                "receiverInterfaceNamespace",
                StringUtils.defaultIfBlank(conversionInputData.getReceiverInterface().getNamespace(), "")
            );
        }

        // Example: a null or UNDEFINED processing type passes BEST_EFFORT's title, so templates
        // always receive a concrete title for this parameter.
        ProcessingType scenarioProcessingType = conversionInputData.getIcoParameters().getScenarioProcessingType();
        parameters.put(
            "scenarioProcessingType",
            (scenarioProcessingType == null || ProcessingType.UNDEFINED.equals(scenarioProcessingType))
                ? ProcessingType.BEST_EFFORT.getTitle() : scenarioProcessingType.getTitle()
        );

        if (conversionInputData.getLocationId() != null) {
            parameters.put(
                "locationId",
                conversionInputData.getLocationId()
            );
        }

        if (conversionInputData.getRuntimeProfile() != null) {
            parameters.put(
                "runtimeProfile",
                conversionInputData.getRuntimeProfile()
            );
        }

        // Passed as the string "true" or "false", and left out entirely when the template data has
        // no setting.
        if (xsltData != null && xsltData.getUseCloudConnector() != null) {
            parameters.put(
                "useCloudConnector",
                Boolean.toString(xsltData.getUseCloudConnector())
            );
        }

        return parameters;
    }

    /**
     * Callers store the returned vertex as their new parent, which is how successive components
     * are chained one after another.
     */
    protected CPIFlowComponent addNextVertex(MainProcessConversionResult mainProcessConversionResult,
                                             CPIFlowComponent parentVertex,
                                             CPIFlowComponent vertex) {
        return ConversionUtils.addNextVertex(mainProcessConversionResult, parentVertex, vertex);
    }

    /**
     * Returns the channel of the first outbound processing that matches; null when the list is
     * empty or nothing matches. Both comparisons use equals on the processing's values, which
     * therefore must be non-null.
     */
    protected CommunicationChannelID findCommunicationChannelID(ConversionInputData conversionInputData) {
        List<OutboundProcessing> outboundProcessingList = conversionInputData.getIntegratedConfiguration().getOutboundProcessing();
        CommunicationChannelID communicationChannelID = null;
        for (OutboundProcessing outboundProcessing : outboundProcessingList) {
            // finding the outbound processing whose receiver and receiver interface match conversionInputData
            if (outboundProcessing.getReceiver().equals(conversionInputData.getReceiver()) &&
                outboundProcessing.getReceiverInterface().equals(conversionInputData.getReceiverInterface())) {
                communicationChannelID = outboundProcessing.getCommunicationChannel();
                break;
            }
        }
        return communicationChannelID;
    }

    /**
     * False when either the inbound processing or its channel is missing.
     */
    protected static boolean hasSenderChannel(IntegratedConfiguration750 integratedConfiguration) {
        InboundProcessing inboundProcessing = integratedConfiguration.getInboundProcessing();
        return inboundProcessing != null && inboundProcessing.getCommunicationChannel() != null;
    }

    /**
     * Returns parentVertex unchanged for null channel data. For the "FileCSV" message protocol,
     * the chosen file content conversion mode adds either one converter script vertex or a
     * setup-properties content modifier followed by the MessageTransformBean script. Any other
     * protocol is checked for a MessageTransformBean module step instead. The returned vertex is
     * the last one appended, for the caller to chain from.
     */
    protected CPIFlowComponent handleMessageTransformationIfNecessary(MainProcessConversionResult conversionResult,
                                                                      CPIFlowComponent parentVertex,
                                                                      ChannelData channelData,
                                                                      String cpiComponentName,
                                                                      RoutingInfo routingInfo,
                                                                      ConversionInputData conversionInputData) {
        if (channelData == null) {
            return parentVertex;
        }
        CommunicationChannel communicationChannel = channelData.getCommunicationChannel();
        if ("FileCSV".equals(communicationChannel.getMessageProtocol())) {
            switch (conversionInputData.getMigrationOptions().getFileContentConversionMode()) {
                // Appends a single Groovy script vertex whose script name is derived from the
                // channel ID.
                case GARRAVAN_CONVERTER -> {
                    String groovyScriptName = MigrationUtils.buildContentConverterGroovyScriptName(
                        communicationChannel.getCommunicationChannelID()
                    );

                    CPIFlowComponent groovyScriptComponent = CPIFlowComponentUtils.createGroovyScriptComponent(
                        groovyScriptName,
                        cpiComponentName,
                        routingInfo
                    );
                    parentVertex = addNextVertex(conversionResult, parentVertex, groovyScriptComponent);
                }
                // Turns the channel's conversion settings into constant exchange properties. The
                // content modifier is appended before the script, so the properties come earlier
                // in the chain. The utilities collection name is also registered, because the
                // script vertex refers to it.
                case MESSAGE_TRANSFORM_BEAN -> {
                    Map<String, String> parametersMap = ConversionConfigFactory.buildConversionParametersMap(communicationChannel);
                    List<String> propertyRows = buildPropertyRows(parametersMap);

                    parentVertex = createSetupPropertiesContentModifier(conversionResult, parentVertex, cpiComponentName, propertyRows);
                    parentVertex = createMessageTransformBeanGroovyScript(conversionResult, parentVertex, routingInfo);
                    conversionResult.getLinkedScriptCollectionNames().add("com.sap.integration.cloud.utilities.MessageTransformations.Utilities");

                    MigrationLogger.addMessage(
                        conversionInputData.getMigrationLogData(),
                        MigrationLogType.ADVICE,
                        communicationChannel.getDirection() == CommunicationChannelDirection.SENDER ?
                            MigrationLogStage.SENDER_PROCESSING_HANDLING : MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                        "The PI File Adapter configuration may include parameters that are not fully compatible with the CPI MessageTransformBean implementation. Please verify the conversion. You can also try using the 'Garravan Converter' mode",
                        communicationChannel.getCommunicationChannelID().toString()
                    );
                }
            }
        } else {
            parentVertex = handleMessageTransformBean(
                conversionResult,
                parentVertex,
                cpiComponentName,
                routingInfo,
                communicationChannel,
                conversionInputData.getMigrationLogData()
            );
        }
        return parentVertex;
    }

    /**
     * Tries the exact ID first. Only when that misses and swcIdsMapping is non-empty does it retry
     * with each mapped software component version ID, keeping name and namespace, and return the
     * first hit. It returns null once all candidates miss; with an empty mapping the exact result,
     * possibly null, is returned.
     */
    protected OperationMappingEntity getOperationMappingEntityById(
        ConversionInputData conversionInputData,
        DesignObjectID operationMappingId
    ) {
        OperationMappingEntity operationMappingEntity = conversionInputData.getOperationMappingEntityMap().get(operationMappingId);
        if (operationMappingEntity == null && !conversionInputData.getSwcIdsMapping().isEmpty()) {
            List<String> mappedSwcIds = getMappedSwcIds(
                operationMappingId.getSoftwareComponentVersionID(),
                conversionInputData.getSwcIdsMapping()
            );
            for (String mappedSwcId : mappedSwcIds) {
                DesignObjectID mappedOperationMappingId = DesignObjectID.builder()
                    .name(operationMappingId.getName())
                    .namespace(operationMappingId.getNamespace())
                    .softwareComponentVersionID(mappedSwcId)
                    .build();
                operationMappingEntity = conversionInputData.getOperationMappingEntityMap().get(mappedOperationMappingId);
                if (operationMappingEntity != null) {
                    return operationMappingEntity;
                }
            }
            return null;
        }
        return operationMappingEntity;
    }

    /**
     * Same fallback as getOperationMappingEntityById, applied to the operation entity map.
     */
    protected OperationEntity getOperationEntityById(
        ConversionInputData conversionInputData,
        DesignObjectID operationId
    ) {
        OperationEntity operationEntity = conversionInputData.getOperationEntityMap().get(operationId);
        if (operationEntity == null && !conversionInputData.getSwcIdsMapping().isEmpty()) {
            List<String> mappedSwcIds = getMappedSwcIds(
                operationId.getSoftwareComponentVersionID(),
                conversionInputData.getSwcIdsMapping()
            );
            for (String mappedSwcId : mappedSwcIds) {
                DesignObjectID mappedOperationId = DesignObjectID.builder()
                    .name(operationId.getName())
                    .namespace(operationId.getNamespace())
                    .softwareComponentVersionID(mappedSwcId)
                    .build();
                operationEntity = conversionInputData.getOperationEntityMap().get(mappedOperationId);
                if (operationEntity != null) {
                    return operationEntity;
                }
            }
            return null;
        }
        return operationEntity;
    }

    /**
     * The mapping is keyed by IDs with all dashes removed. Example: "ab-cd" is looked up as
     * "abcd". An unknown ID yields an empty list. Each mapped ID is passed through normalizeUuid,
     * and the LinkedHashSet keeps them in insertion order, which is the order callers try them.
     */
    private List<String> getMappedSwcIds(String swcId, Map<String, LinkedHashSet<String>> swcIdsMapping) {
        String swcIdWithoutDashes = swcId.replaceAll("-", "");
        return swcIdsMapping.getOrDefault(swcIdWithoutDashes, new LinkedHashSet<>()).stream().map(MigrationUtils::normalizeUuid).toList();
    }

    /**
     * Builds the exact lookup key. Direction comes from the channel and the adapter type from the
     * metadata name, or "" without metadata. The component is always the input's receiver, and the
     * channel ID becomes a string or "". Interface name and namespace are joined with "|" and
     * blanks become "". Example: name "OrderOut" with a blank namespace gives "OrderOut|". The
     * receiver interface must be non-null here.
     */
    private XsltKey buildXsltKey(ConversionInputData conversionInputData, CommunicationChannel communicationChannel) {
        return XsltKey.builder()
            .direction(communicationChannel.getDirection())
            .adapterType(
                AdapterType.createFromAdapterMetadataName(
                    communicationChannel.getAdapterMetadata() != null ?
                        communicationChannel.getAdapterMetadata().getName() : ""
                )
            )
            .component(conversionInputData.getReceiver().toString())
            .interfaceNameAndNs(
                String.format(
                    "%s|%s",
                    StringUtils.defaultIfBlank(conversionInputData.getReceiverInterface().getName(), ""),
                    StringUtils.defaultIfBlank(conversionInputData.getReceiverInterface().getNamespace(), "")
                )
            )
            .channel(communicationChannel.getCommunicationChannelID() != null ?
                communicationChannel.getCommunicationChannelID().toString() : ""
            )
            .build();
    }

    /**
     * Mirrors handleXsltAbsence, flagging the edge and adding a template-less mapping, but logs
     * that no channel exists for the receiver and interface.
     */
    private void handleReceiverChannelAbsence(MainProcessConversionResult conversionResult, ConversionInputData conversionInputData, XsltKey xsltKey, MessageFlowEdge messageFlowEdge) {
        messageFlowEdge.setXsltFound(false);
        addChannelMapping(conversionResult, xsltKey, null);
        MigrationLogger.addMessage(
            conversionInputData.getMigrationLogData(),
            MigrationLogType.MANUAL_ACTION_REQUIRED,
            MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
            String.format(
                "Channel is not found for Receiver %s, Interface %s|%s",
                conversionInputData.getReceiver(),
                conversionInputData.getReceiverInterface().getName(),
                conversionInputData.getReceiverInterface().getNamespace()
            ),
            xsltKey.getComponent()
        );
    }

    /**
     * Finds the first module step whose normalized name is "AF_Modules/MessageTransformBean" and
     * returns the parent unchanged when there is none. It then processes only the first parameter
     * group with that step's ID. If no group matches, the parent is returned with nothing logged.
     * Only the expected conversion class as Transform.Class produces vertices; any other class
     * value only logs a warning.
     */
    private CPIFlowComponent handleMessageTransformBean(MainProcessConversionResult conversionResult,
                                                        CPIFlowComponent parentVertex, String cpiComponentName,
                                                        RoutingInfo routingInfo, CommunicationChannel communicationChannel,
                                                        MigrationLogData migrationLogData) {
        String messageTransformBeanGroupId = null;
        for (ProcessStep processStep : communicationChannel.getModuleProcess().getProcessStep()) {
            if (MigrationUtils.normalizeModuleName(processStep.getModuleName()).equals("AF_Modules/MessageTransformBean")) {
                messageTransformBeanGroupId = processStep.getParameterGroupID();
                break;
            }
        }
        if (messageTransformBeanGroupId == null) {
            return parentVertex;
        }

        for (ParameterGroup parameterGroup : communicationChannel.getModuleProcess().getParameterGroup()) {
            if (!messageTransformBeanGroupId.equals(parameterGroup.getParameterGroupID())) {
                continue;
            }

            String transformClass = null;
            List<String> propertyRows = new ArrayList<>();

            for (RestrictedGenericProperty restrictedGenericProperty : parameterGroup.getParameter()) {
                String propertyName = restrictedGenericProperty.getName();
                String propertyValue = restrictedGenericProperty.getValue();
                if ("Transform.Class".equals(propertyName)) {
                    transformClass = propertyValue;
                } else {
                    // Every parameter other than Transform.Class becomes a constant String
                    // property created under its own name. Name and value are XML-escaped so
                    // characters such as < or & cannot break the row markup.
                    propertyRows.add(
                        String.format(
                            "<row>" +
                                "<cell id='Action'>Create</cell>" +
                                "<cell id='Type'>constant</cell>" +
                                "<cell id='Value'>%s</cell>" +
                                "<cell id='Default'></cell>" +
                                "<cell id='Datatype'>java.lang.String</cell>" +
                                "<cell id='Name'>%s</cell>" +
                                "</row>",
                            StringEscapeUtils.escapeXml11(propertyValue),
                            StringEscapeUtils.escapeXml11(propertyName)
                        )
                    );
                }
            }

            if ("com.sap.aii.messaging.adapter.Conversion".equals(transformClass)) {
                parentVertex = createSetupPropertiesContentModifier(
                    conversionResult,
                    parentVertex,
                    cpiComponentName,
                    propertyRows
                );
                parentVertex = createMessageTransformBeanGroovyScript(conversionResult, parentVertex, routingInfo);
                conversionResult.getLinkedScriptCollectionNames().add("com.sap.integration.cloud.utilities.MessageTransformations.Utilities");

                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.ADVICE,
                    communicationChannel.getDirection() == CommunicationChannelDirection.SENDER ?
                        MigrationLogStage.SENDER_PROCESSING_HANDLING : MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                    String.format(
                        "The configuration of the PI %s may include parameters that are not available in CPI. Please verify the conversion.",
                        "AF_Modules/MessageTransformBean"
                    ),
                    communicationChannel.getCommunicationChannelID().toString()
                );
            } else {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    communicationChannel.getDirection() == CommunicationChannelDirection.SENDER ?
                        MigrationLogStage.SENDER_PROCESSING_HANDLING : MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                    String.format(
                        "Migration of the %s is supported only if its Transform.Class = %s. But Transform.Class for the current module equals to %s. " +
                            "Please handle it manually or use Modules Replacement feature.",
                        "AF_Modules/MessageTransformBean",
                        "com.sap.aii.messaging.adapter.Conversion",
                        transformClass
                    ),
                    communicationChannel.getCommunicationChannelID().toString()
                );
            }

            // Stops after the first group with the matching ID, so any later groups sharing that
            // ID are ignored.
            break;
        }
        return parentVertex;
    }

    /**
     * Produces the same constant-property row format as handleMessageTransformBean, one row per
     * map entry, ordered by the map's iteration order.
     */
    private List<String> buildPropertyRows(Map<String, String> parametersMap) {
        List<String> propertyRows = new ArrayList<>();
        for (Map.Entry<String, String> entry : parametersMap.entrySet()) {
            propertyRows.add(
                String.format(
                    "<row>" +
                        "<cell id='Action'>Create</cell>" +
                        "<cell id='Type'>constant</cell>" +
                        "<cell id='Value'>%s</cell>" +
                        "<cell id='Default'></cell>" +
                        "<cell id='Datatype'>java.lang.String</cell>" +
                        "<cell id='Name'>%s</cell>" +
                        "</row>",
                    StringEscapeUtils.escapeXml11(entry.getValue()),
                    StringEscapeUtils.escapeXml11(entry.getKey())
                )
            );
        }
        return propertyRows;
    }

    /**
     * Builds a content modifier that only sets properties, with an empty header table, the
     * concatenated rows as its property table, a constant body and no wrapping. It is labelled
     * after the caller's component. Example: "Sender" gives "Sender: setup properties". The new
     * vertex is appended after parentVertex and returned.
     */
    private CPIFlowComponent createSetupPropertiesContentModifier(MainProcessConversionResult conversionResult,
                                                                  CPIFlowComponent parentVertex, String cpiComponentName,
                                                                  List<String> propertyRows) {
        ContentModifier contentModifier = ContentModifier.builder()
            .headerTable("")
            .propertyTable(StringUtils.join(propertyRows, ""))
            .bodyType(ContentModifierBodyType.CONSTANT)
            .wrapContent("")
            .build();
        CPIFlowComponent contentModifierComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, String.format("%s: setup properties", cpiComponentName));
        return addNextVertex(conversionResult, parentVertex, contentModifierComponent);
    }

    /**
     * Appends a script vertex calling processData in MessageTransformBean.groovy from the
     * utilities collection; callers separately register that collection name in the result's
     * linked script collections.
     */
    private CPIFlowComponent createMessageTransformBeanGroovyScript(MainProcessConversionResult conversionResult,
                                                         CPIFlowComponent parentVertex,
                                                         RoutingInfo routingInfo) {
        CPIFlowComponent groovyScriptComponent = CPIFlowComponentUtils.createGroovyScriptComponent(
            "com.sap.integration.cloud.utilities.MessageTransformations.Utilities",
            "MessageTransformBean.groovy",
            "processData",
            "Message Transform Bean",
            routingInfo
        );
        return addNextVertex(conversionResult, parentVertex, groovyScriptComponent);
    }
}
