/*
 * Builds the chain of integration-flow components for one operation mapping by appending steps one
 * after another. Each add/handle method takes the current tail as parentVertex, attaches new
 * components through the inherited addNextVertex, and returns the new tail for the caller to pass
 * into the next call. Message mappings go to MessageMappingHandler, archive programs to
 * ArchiveProgramHandler, and B2B formatting to B2BFormatterHandler, while XML modifier, content
 * modifier, splitter and filter steps are built here. Generated names carry a number taken from
 * counting components of that type already in conversionResult, so the order of calls decides the
 * numbering.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandlerOperations;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ArchiveProgramEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingAdditionalComponents;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Filter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Splitter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.XmlModifier;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Lombok generates a constructor taking the three final handler fields in declaration order, so
 * callers must supply all three collaborators.
 */
@RequiredArgsConstructor
public class OperationMappingHandler extends ConversionHandlerOperations {

    /**
     * Turns each MessageMappingEntity of the matching request or response type into flow
     * components.
     */
    private final MessageMappingHandler messageMappingHandler;

    /**
     * Turns archive programs into XSLT or Java mapping steps, depending on the type read from
     * their full name.
     */
    private final ArchiveProgramHandler archiveProgramHandler;

    /**
     * Decides whether B2B formatting steps are needed around the first and last message mapping
     * and appends them.
     */
    private final B2BFormatterHandler b2BFormatterHandler;

    /**
     * Gets map of archive program name to CpiScriptResource from ConversionInputData
     */
    public CPIFlowComponent addRequestMappingPrograms(MainProcessConversionResult conversionResult,
                                                      ConversionInputData conversionInputData,
                                                      CPIFlowComponent parentVertex,
                                                      OperationMappingEntity operationMappingEntity,
                                                      RoutingInfo routingInfo) {
        // Passes the map held by the input data and the given routing info on to the private
        // overload, which fixes the program type to REQUEST.
        return addRequestMappingPrograms(
            conversionResult,
            conversionInputData.getArchiveProgramNameToCpiScriptResourceMap(),
            parentVertex,
            operationMappingEntity,
            routingInfo
        );
    }

    /**
     * Overload for callers without routing info; null is passed on and reaches every created
     * component unchanged.
     */
    public CPIFlowComponent addRequestMappingPrograms(MainProcessConversionResult conversionResult,
                                                      Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                      CPIFlowComponent parentVertex,
                                                      OperationMappingEntity operationMappingEntity) {
        return addRequestMappingPrograms(conversionResult, archiveProgramNameToCpiScriptResourceMap, parentVertex, operationMappingEntity, null);
    }

    /**
     * Fixes the mapping program type to REQUEST so that handleMappingPrograms skips every RESPONSE
     * program in the entity's list.
     */
    private CPIFlowComponent addRequestMappingPrograms(MainProcessConversionResult conversionResult,
                                                       Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                       CPIFlowComponent parentVertex,
                                                       OperationMappingEntity operationMappingEntity,
                                                       @Nullable RoutingInfo routingInfo) {
        return handleMappingPrograms(conversionResult, archiveProgramNameToCpiScriptResourceMap, parentVertex, operationMappingEntity, routingInfo, MappingProgram.Type.REQUEST);
    }

    /**
     * Gets map of archive program name to CpiScriptResource from ConversionInputData
     */
    public CPIFlowComponent addResponseMappingPrograms(MainProcessConversionResult conversionResult,
                                                       ConversionInputData conversionInputData,
                                                       CPIFlowComponent parentVertex,
                                                       OperationMappingEntity operationMappingEntity,
                                                       RoutingInfo routingInfo) {
        // Same delegation as the request variant, but the private overload below selects RESPONSE
        // programs.
        return addResponseMappingPrograms(
            conversionResult,
            conversionInputData.getArchiveProgramNameToCpiScriptResourceMap(),
            parentVertex,
            operationMappingEntity,
            routingInfo
        );
    }

    public CPIFlowComponent addResponseMappingPrograms(MainProcessConversionResult conversionResult,
                                                       Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                       CPIFlowComponent parentVertex,
                                                       OperationMappingEntity operationMappingEntity) {
        // Overload without routing info; null is forwarded as the RoutingInfo argument.
        return addResponseMappingPrograms(conversionResult, archiveProgramNameToCpiScriptResourceMap, parentVertex, operationMappingEntity, null);
    }

    private CPIFlowComponent addResponseMappingPrograms(MainProcessConversionResult conversionResult,
                                                        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                        CPIFlowComponent parentVertex,
                                                        OperationMappingEntity operationMappingEntity,
                                                        @Nullable RoutingInfo routingInfo) {
        // Fixes the type to RESPONSE so only response-side programs of the entity become
        // components.
        return handleMappingPrograms(conversionResult, archiveProgramNameToCpiScriptResourceMap, parentVertex, operationMappingEntity, routingInfo, MappingProgram.Type.RESPONSE);
    }

    public CPIFlowComponent addAdditionalComponentBeforeMappingPrograms(MainProcessConversionResult conversionResult,
                                                                        CPIFlowComponent parentVertex,
                                                                        OperationMappingEntity operationMappingEntity) {
        // Delegates with null routing info, which is then handed to the created XML modifier and
        // content modifier.
        return addAdditionalComponentBeforeMappingPrograms(conversionResult, parentVertex, operationMappingEntity, null);
    }

    /**
     * Adds the optional pre-mapping steps in a fixed order, XML modifier first and content
     * modifier second, so the content modifier hangs off the XML modifier when both are present.
     * If neither is present, parentVertex is returned unchanged.
     */
    public CPIFlowComponent addAdditionalComponentBeforeMappingPrograms(MainProcessConversionResult conversionResult,
                                                                        CPIFlowComponent parentVertex,
                                                                        OperationMappingEntity operationMappingEntity,
                                                                        RoutingInfo routingInfo) {
        OperationMappingAdditionalComponents additionalComponents = operationMappingEntity.getAdditionalComponents();
        if (additionalComponents.getXmlModifier().isPresent()) {
            // The component name is built before addNextVertex runs, so its number reflects the
            // XML modifiers already in conversionResult at that moment.
            parentVertex = addNextVertex(conversionResult, parentVertex, createXmlModifier(additionalComponents.getXmlModifier().get(), conversionResult, routingInfo));
            // The flag is set on the vertex returned by addNextVertex; only these two pre-mapping
            // steps set it, the splitter and filter added after mapping do not.
            parentVertex.setPutInMappingsLocalProcess(true);
        }
        if (additionalComponents.getContentModifier().isPresent()) {
            // The number is the count of existing content modifiers plus one; with two already in
            // conversionResult, the name becomes "CM3: build multistructure".
            String contentModifierName = String.format("CM%d: build multistructure", conversionResult.calculateCountOfComponentsByType(CPIComponentType.CONTENT_MODIFIER) + 1);
            parentVertex = addNextVertex(conversionResult, parentVertex, CPIFlowComponentUtils.createContentModifier(additionalComponents.getContentModifier().get(), contentModifierName, routingInfo));
            parentVertex.setPutInMappingsLocalProcess(true);
        }
        return parentVertex;
    }

    /**
     * Delegates with null routing info to the four-argument variant.
     */
    public CPIFlowComponent addAdditionalComponentAfterMappingPrograms(MainProcessConversionResult conversionResult,
                                                                       CPIFlowComponent parentVertex,
                                                                       OperationMappingEntity operationMappingEntity) {
        return addAdditionalComponentAfterMappingPrograms(conversionResult, parentVertex, operationMappingEntity, null);
    }

    /**
     * Appends the optional post-mapping steps, splitter first and filter after it, so a filter
     * follows the split output when both exist. Without either, the given parentVertex comes back
     * unchanged.
     */
    public CPIFlowComponent addAdditionalComponentAfterMappingPrograms(MainProcessConversionResult conversionResult,
                                                                       CPIFlowComponent parentVertex,
                                                                       OperationMappingEntity operationMappingEntity,
                                                                       RoutingInfo routingInfo) {
        OperationMappingAdditionalComponents additionalComponents = operationMappingEntity.getAdditionalComponents();
        if (additionalComponents.getSplitter().isPresent()) {
            parentVertex = addNextVertex(conversionResult, parentVertex, createSplitter(additionalComponents.getSplitter().get(), conversionResult, routingInfo));
        }
        if (additionalComponents.getFilter().isPresent()) {
            parentVertex = addNextVertex(conversionResult, parentVertex, createFilter(additionalComponents.getFilter().get(), conversionResult, routingInfo));
        }
        return parentVertex;
    }

    public CPIFlowComponent addB2BFormattingBeforeMappingPrograms(MainProcessConversionResult conversionResult,
                                                                  @Nullable Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingParametersMap,
                                                                  CPIFlowComponent parentVertex,
                                                                  OperationMappingEntity operationMappingEntity) {
        // Delegates with null routing info and null log data; both are forwarded as they are to
        // the B2B formatter handler.
        return addB2BFormattingBeforeMappingPrograms(conversionResult, messageMappingNameToB2BMessageMappingParametersMap, parentVertex, operationMappingEntity, null, null);
    }

    /**
     * Only the first message mapping in the entity's list is offered to the B2B formatter,
     * whatever its request or response type. Example: for programs [MM_A, XSLT, MM_B] only MM_A is
     * passed, and the returned vertex becomes the new tail.
     */
    public CPIFlowComponent addB2BFormattingBeforeMappingPrograms(MainProcessConversionResult conversionResult,
                                                                  @Nullable Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingParametersMap,
                                                                  CPIFlowComponent parentVertex,
                                                                  OperationMappingEntity operationMappingEntity,
                                                                  @Nullable RoutingInfo routingInfo,
                                                                  @Nullable MigrationLogData migrationLogData) {
        List<MappingProgram> mappingPrograms = operationMappingEntity.getMappingPrograms();
        // When the list holds no program typed MESSAGE_MAPPING, this is null and no id compares
        // equal to it under the equals contract, so nothing is added.
        DesignObjectID firstMessageMappingId = getFirstMessageMappingId(mappingPrograms);
        for (MappingProgram mappingProgram : mappingPrograms) {
            if (mappingProgram instanceof MessageMappingEntity) {
                DesignObjectID messageMappingId = ((MessageMappingEntity) mappingProgram).getMessageMappingId();
                // Matching is by id, not position, so every list entry carrying the same id as the
                // first message mapping triggers a call.
                if (messageMappingId.equals(firstMessageMappingId)) {
                    parentVertex = b2BFormatterHandler.addB2BFormattingBeforeMessageMappingIfNecessary(
                        conversionResult,
                        parentVertex,
                        messageMappingNameToB2BMessageMappingParametersMap,
                        routingInfo,
                        messageMappingId.getName(),
                        migrationLogData
                    );
                }
            }
        }
        return parentVertex;
    }

    public CPIFlowComponent addB2BFormattingAfterMappingPrograms(MainProcessConversionResult conversionResult,
                                                                 @Nullable Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingParametersMap,
                                                                 CPIFlowComponent parentVertex,
                                                                 OperationMappingEntity operationMappingEntity) {
        // Delegates with null routing info and null log data.
        return addB2BFormattingAfterMappingPrograms(conversionResult, messageMappingNameToB2BMessageMappingParametersMap, parentVertex, operationMappingEntity, null, null);
    }

    /**
     * Mirror of the before-variant: only the last message mapping in list order is offered to the
     * B2B formatter for post-mapping formatting. With a single message mapping, the same mapping
     * receives both before and after formatting.
     */
    public CPIFlowComponent addB2BFormattingAfterMappingPrograms(MainProcessConversionResult conversionResult,
                                                                 @Nullable Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingParametersMap,
                                                                 CPIFlowComponent parentVertex,
                                                                 OperationMappingEntity operationMappingEntity,
                                                                 @Nullable RoutingInfo routingInfo,
                                                                 @Nullable MigrationLogData migrationLogData) {
        List<MappingProgram> mappingPrograms = operationMappingEntity.getMappingPrograms();
        // Null when the list has no program typed MESSAGE_MAPPING, in which case the loop adds
        // nothing.
        DesignObjectID lastMessageMappingId = getLastMessageMappingId(mappingPrograms);
        for (MappingProgram mappingProgram : mappingPrograms) {
            if (mappingProgram instanceof MessageMappingEntity) {
                DesignObjectID messageMappingId = ((MessageMappingEntity) mappingProgram).getMessageMappingId();
                if (messageMappingId.equals(lastMessageMappingId)) {
                    parentVertex = b2BFormatterHandler.addB2BFormattingAfterMessageMappingIfNecessary(
                        conversionResult,
                        parentVertex,
                        messageMappingNameToB2BMessageMappingParametersMap,
                        routingInfo,
                        messageMappingId.getName(),
                        migrationLogData
                    );
                }
            }
        }
        return parentVertex;
    }

    /**
     * Public entry without routing info; null is forwarded to every mapping step built for the
     * given type.
     */
    public CPIFlowComponent handleMappingPrograms(MainProcessConversionResult conversionResult,
                                                  Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                  CPIFlowComponent parentVertex,
                                                  OperationMappingEntity operationMappingEntity,
                                                  MappingProgram.Type mappingProgramType) {
        return handleMappingPrograms(conversionResult, archiveProgramNameToCpiScriptResourceMap, parentVertex, operationMappingEntity, null, mappingProgramType);
    }

    /**
     * Walks the entity's programs in list order and chains one step per program of the requested
     * type, each attached to the tail left by the previous one. Programs that are neither message
     * mappings nor archive programs are skipped without output.
     */
    private CPIFlowComponent handleMappingPrograms(MainProcessConversionResult conversionResult,
                                                   Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                   CPIFlowComponent parentVertex,
                                                   OperationMappingEntity operationMappingEntity,
                                                   @Nullable RoutingInfo routingInfo,
                                                   MappingProgram.Type mappingProgramType) {
        List<MappingProgram> mappingPrograms = operationMappingEntity.getMappingPrograms();
        for (MappingProgram mappingProgram : mappingPrograms) {
            // Request and response programs share one list; this filter lets the same loop serve
            // both directions.
            if (!mappingProgram.getType().equals(mappingProgramType)) {
                continue;
            }
            if (mappingProgram instanceof MessageMappingEntity) {
                // The entity's parameter binding map goes with every message mapping so the
                // handler can bind mapping parameters.
                parentVertex = messageMappingHandler.handleMessageMapping(
                    (MessageMappingEntity) mappingProgram,
                    conversionResult,
                    parentVertex,
                    routingInfo,
                    operationMappingEntity.getMessageMappingParametersBindingMap()
                );
            } else if (mappingProgram instanceof ArchiveProgramEntity) {
                ArchiveProgramEntity archiveProgramEntity = (ArchiveProgramEntity) mappingProgram;
                // The derived type string selects the branch: "xsl" yields an XSLT step, "class" a
                // Java mapping step, and any other value throws.
                String archiveProgramType = MigrationUtils.extractMappingProgramType(archiveProgramEntity.getFullName());
                if (archiveProgramType.equals("xsl")) {
                    parentVertex = archiveProgramHandler.createXsltMapping(
                        archiveProgramEntity,
                        conversionResult,
                        parentVertex,
                        routingInfo
                    );
                } else if (archiveProgramType.equals("class")) {
                    // A null map, or no entry under the program's full name, leaves the resource
                    // null; createJavaMapping is still called with it.
                    CpiScriptResource cpiScriptResource =
                        archiveProgramNameToCpiScriptResourceMap != null
                            ? archiveProgramNameToCpiScriptResourceMap.get(archiveProgramEntity.getFullName())
                            : null;
                    parentVertex = archiveProgramHandler.createJavaMapping(
                        archiveProgramEntity,
                        conversionResult,
                        parentVertex,
                        routingInfo,
                        cpiScriptResource
                    );
                    // The script collection is recorded as linked only when a resource was found,
                    // so a missing map entry adds no collection name.
                    if (cpiScriptResource != null) {
                        conversionResult.getLinkedScriptCollectionNames().add(cpiScriptResource.getScriptCollectionName());
                    }
                } else {
                    // The exception leaves the loop, so the tail built so far is not returned to
                    // the caller.
                    throw new ApplicationException("Unsupported mapping program type: " + archiveProgramType);
                }
            }
        }
        return parentVertex;
    }

    /**
     * Returns the id of the first entry typed MESSAGE_MAPPING in list order, or null when there is
     * none.
     */
    private DesignObjectID getFirstMessageMappingId(List<MappingProgram> mappingPrograms) {
        List<MessageMappingEntity> messageMappings = getMessageMappingEntities(mappingPrograms);
        DesignObjectID firstMessageMappingId = null;
        if (!messageMappings.isEmpty()) {
            firstMessageMappingId = messageMappings.get(0).getMessageMappingId();
        }
        return firstMessageMappingId;
    }

    /**
     * Returns the id of the last entry typed MESSAGE_MAPPING; for [MM_A, XSLT, MM_B] that is
     * MM_B's id, or null on an empty result.
     */
    private DesignObjectID getLastMessageMappingId(List<MappingProgram> mappingPrograms) {
        List<MessageMappingEntity> messageMappings = getMessageMappingEntities(mappingPrograms);
        DesignObjectID lastMessageMappingId = null;
        if (!messageMappings.isEmpty()) {
            lastMessageMappingId = messageMappings.get(messageMappings.size() - 1).getMessageMappingId();
        }
        return lastMessageMappingId;
    }

    /**
     * Selection uses the program's type string rather than instanceof and keeps list order, which
     * both first/last lookups depend on; Stream.toList yields an unmodifiable list.
     */
    private List<MessageMappingEntity> getMessageMappingEntities(List<MappingProgram> mappingPrograms) {
        return mappingPrograms.stream()
            .filter(mappingProgram -> "MESSAGE_MAPPING".equals(mappingProgram.getMappingProgramType()))
            .map(messageMapping -> ((MessageMappingEntity) messageMapping))
            .toList();
    }

    /**
     * Builds an XML modifier named "Remove declaration N", where N is the existing XML modifier
     * count plus one, so the first one is "Remove declaration 1". The two removal flags come from
     * the entity; version, activity type and variant URI are fixed values.
     */
    private CPIFlowComponent createXmlModifier(XmlModifier xmlModifier,
                                               MainProcessConversionResult conversionResult,
                                               RoutingInfo routingInfo) {
        String xmlModifierName = String.format("Remove declaration %d", conversionResult.calculateCountOfComponentsByType(CPIComponentType.XML_MODIFIER) + 1);
        CPIFlowComponent cpiFlowComponent = new CPIFlowComponent(CPIComponentType.XML_MODIFIER, xmlModifierName, routingInfo);
        cpiFlowComponent.getProperties().put("removeExternalDTDs", xmlModifier.getRemoveExternalDTDs());
        cpiFlowComponent.getProperties().put("removeXmlDeclaration", xmlModifier.getRemoveXmlDeclaration());
        cpiFlowComponent.getProperties().put("componentVersion", "1.0");
        cpiFlowComponent.getProperties().put("activityType", "XmlModifier");
        cpiFlowComponent.getProperties().put("cmdVariantUri", "ctype::FlowstepVariant/cname::XmlModifier/version::1.0.0");
        return cpiFlowComponent;
    }

    /**
     * Builds a general splitter named "Split per document N", where N is the existing splitter
     * count plus one. Expression type and split expression come from the entity; streaming, the
     * stop flag, parallel processing, thread count, timeout and empty grouping are fixed values.
     */
    private CPIFlowComponent createSplitter(Splitter splitter,
                                            MainProcessConversionResult conversionResult,
                                            RoutingInfo routingInfo) {
        CPIFlowComponent cpiFlowComponent = new CPIFlowComponent(CPIComponentType.SPLITTER, String.format("Split per document %d", conversionResult.calculateCountOfComponentsByType(CPIComponentType.SPLITTER) + 1), routingInfo);
        // The enum's string value is stored rather than the enum itself, so the properties map
        // holds plain strings here.
        cpiFlowComponent.getProperties().put("exprType", splitter.getExpressionType().getStringValue());
        cpiFlowComponent.getProperties().put("splitExprValue", splitter.getSplitExprValue());
        cpiFlowComponent.getProperties().put("grouping", "");
        cpiFlowComponent.getProperties().put("Streaming", "true");
        cpiFlowComponent.getProperties().put("StopOnExecution", "true");
        cpiFlowComponent.getProperties().put("ParallelProcessing", "false");
        cpiFlowComponent.getProperties().put("SplitterThreads", "10");
        cpiFlowComponent.getProperties().put("componentVersion", "1.5");
        cpiFlowComponent.getProperties().put("activityType", "Splitter");
        cpiFlowComponent.getProperties().put("cmdVariantUri", "ctype::FlowstepVariant/cname::GeneralSplitter/version::1.5.0");
        cpiFlowComponent.getProperties().put("splitType", "GeneralSplitter");
        cpiFlowComponent.getProperties().put("timeOut", "300");
        return cpiFlowComponent;
    }

    /**
     * Builds a filter named "Remove multistructure N", where N is the existing filter count plus
     * one; the XPath type string and wrap-content setting come from the entity and the version
     * metadata is fixed.
     */
    private CPIFlowComponent createFilter(Filter filter, MainProcessConversionResult conversionResult, RoutingInfo routingInfo) {
        CPIFlowComponent cpiFlowComponent = new CPIFlowComponent(CPIComponentType.FILTER, String.format("Remove multistructure %d", conversionResult.calculateCountOfComponentsByType(CPIComponentType.FILTER) + 1), routingInfo);
        cpiFlowComponent.getProperties().put("xpathType", filter.getXpathType().getStringValue());
        cpiFlowComponent.getProperties().put("wrapContent", filter.getWrapContent());
        cpiFlowComponent.getProperties().put("componentVersion", "1.1");
        cpiFlowComponent.getProperties().put("activityType", "Filter");
        cpiFlowComponent.getProperties().put("cmdVariantUri", "ctype::FlowstepVariant/cname::Filter/version::1.1.0");
        return cpiFlowComponent;
    }
}
