package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.dto.GraphToBpmnConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRequestReplyComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Writes the conversion graph as the BPMN model of a CPI iFlow: the sender and receiver vertices become
 * participants, the other vertices the steps of the integration process, the sequence flows link the steps and
 * the message flows (with the adapter parameters computed by the channel XSLTs) link the participants to the
 * process. Element ids are numbered in graph order, so the same graph always gives the same ids.
 */
public class GraphToBpmnConverter {

    private static final String PROCESS_ID = "Process_1";

    private final MigrationOptions migrationOptions;
    private final Map<XsltKey, XsltData> xsltMap;
    private MigrationLogData migrationLogData;

    public GraphToBpmnConverter(MigrationOptions migrationOptions, Map<XsltKey, XsltData> xsltMap) {
        this.migrationOptions = migrationOptions;
        this.xsltMap = xsltMap;
    }

    public GraphToBpmnConverter withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    /**
     * The iFlow model of the graph. A calculated model (the one the user got with the check and possibly laid out
     * again) is used as it is when given; the element ids of the result are those of the graph either way.
     */
    public GraphToBpmnConversionResult convert(MainProcessConversionResult conversionResult, String calculatedXml) {
        GraphToBpmnConversionResult result = new GraphToBpmnConversionResult();
        Map<CPIFlowComponent, String> vertexToId = new HashMap<>();
        StringBuilder participants = new StringBuilder();
        StringBuilder steps = new StringBuilder();
        int participantIndex = 0;
        int stepIndex = 0;
        for (CPIFlowComponent vertex : conversionResult.vertexSet()) {
            if (isParticipant(vertex)) {
                String id = "Participant_" + (++participantIndex);
                vertexToId.put(vertex, id);
                participants.append(String.format("<bpmn2:participant id=\"%s\" ifl:type=\"%s\" name=\"%s\"/>",
                    id, vertex.getCpiComponentType() == CPIComponentType.SENDER ? "EndpointSender" : "EndpointRecevier", escape(vertex.getName())));
            } else {
                String id = elementPrefix(vertex) + "_" + (++stepIndex);
                vertexToId.put(vertex, id);
            }
        }
        List<ConversionResult.Connection> connections = conversionResult.edgeList();
        StringBuilder messageFlows = new StringBuilder();
        StringBuilder sequenceFlows = new StringBuilder();
        Map<CPIFlowComponent, StringBuilder> incoming = new LinkedHashMap<>();
        Map<CPIFlowComponent, StringBuilder> outgoing = new LinkedHashMap<>();
        int messageFlowIndex = 0;
        int sequenceFlowIndex = 0;
        for (ConversionResult.Connection connection : connections) {
            String sourceId = vertexToId.get(connection.getSource());
            String targetId = vertexToId.get(connection.getTarget());
            if (connection.getEdge() instanceof MessageFlowEdge messageFlowEdge) {
                if (!messageFlowEdge.isXsltFound()) {
                    continue;
                }
                String id = "MessageFlow_" + (++messageFlowIndex);
                messageFlows.append(String.format("<bpmn2:messageFlow id=\"%s\" name=\"%s\" sourceRef=\"%s\" targetRef=\"%s\"><bpmn2:extensionElements>%s</bpmn2:extensionElements></bpmn2:messageFlow>",
                    id, escape(StringUtils.defaultString(messageFlowEdge.getName())), sourceId, targetId, properties(new LinkedHashMap<>(messageFlowEdge.getParameters()))));
                CPIFlowComponent processSide = isParticipant(connection.getTarget()) ? connection.getSource() : connection.getTarget();
                if (StringUtils.isNotEmpty(processSide.getPiReceiverInfo())) {
                    result.getPiReceiverInfoToIFlowElementId().put(processSide.getPiReceiverInfo(), id);
                }
                if (connection.getSource() instanceof CpiRequestReplyComponent requestReply && requestReply.isRelatedToScheduler()) {
                    result.setMessageFlowIdOfRequestReplyRelatedToScheduler(id);
                }
            } else if (connection.getEdge() instanceof SequenceFlowEdge sequenceFlowEdge) {
                String id = "SequenceFlow_" + (++sequenceFlowIndex);
                sequenceFlows.append(String.format("<bpmn2:sequenceFlow id=\"%s\"%s sourceRef=\"%s\" targetRef=\"%s\"/>",
                    id, sequenceFlowEdge.getName() != null ? " name=\"" + escape(sequenceFlowEdge.getName()) + "\"" : "", sourceId, targetId));
                outgoing.computeIfAbsent(connection.getSource(), v -> new StringBuilder()).append("<bpmn2:outgoing>").append(id).append("</bpmn2:outgoing>");
                incoming.computeIfAbsent(connection.getTarget(), v -> new StringBuilder()).append("<bpmn2:incoming>").append(id).append("</bpmn2:incoming>");
            }
        }
        for (CPIFlowComponent vertex : conversionResult.vertexSet()) {
            if (isParticipant(vertex)) {
                continue;
            }
            if (vertex.isLastElementRelatedToScheduler()) {
                result.setIflowElementIdAfterRequestReplyRelatedToScheduler(vertexToId.get(vertex));
            }
            if (StringUtils.isNotEmpty(vertex.getPiReceiverInfo()) && !result.getPiReceiverInfoToIFlowElementId().containsKey(vertex.getPiReceiverInfo())) {
                result.getPiReceiverInfoToIFlowElementId().put(vertex.getPiReceiverInfo(), vertexToId.get(vertex));
            }
            steps.append(step(vertex, vertexToId.get(vertex),
                incoming.getOrDefault(vertex, new StringBuilder()).toString() + outgoing.getOrDefault(vertex, new StringBuilder())));
        }
        String bpmn = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:ifl=\"http:///com.sap.ifl.model/Ifl.xsd\" id=\"Definitions_1\">"
            + "<bpmn2:collaboration id=\"Collaboration_1\" name=\"Default Collaboration\"><bpmn2:extensionElements>"
            + properties(collaborationProperties(conversionResult))
            + "</bpmn2:extensionElements>"
            + participants
            + "<bpmn2:participant id=\"Participant_Process_1\" ifl:type=\"IntegrationProcess\" name=\"Integration Process\" processRef=\"" + PROCESS_ID + "\"/>"
            + messageFlows
            + "</bpmn2:collaboration>"
            + "<bpmn2:process id=\"" + PROCESS_ID + "\" name=\"Integration Process\">"
            + steps
            + sequenceFlows
            + "</bpmn2:process></bpmn2:definitions>";
        result.setBpmnXmlCpiIflow(StringUtils.isNotBlank(calculatedXml) ? calculatedXml : bpmn);
        return result;
    }

    private Map<String, String> collaborationProperties(MainProcessConversionResult conversionResult) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("componentVersion", "1.2");
        properties.put("cmdVariantUri", "ctype::IFlowVariant/cname::IFlowConfiguration/version::1.2.4");
        properties.put("namespaceMapping", "");
        properties.put("transactionTimeout", "30");
        properties.put("transactionalHandling", "Not Required");
        properties.put("returnExceptionToSender", "false");
        if (migrationOptions != null && migrationOptions.getRuntimeProfile() != null) {
            properties.put("httpSessionHandling", "None");
        }
        return properties;
    }

    private String step(CPIFlowComponent vertex, String id, String flows) {
        String name = escape(StringUtils.defaultString(vertex.getName()));
        Map<String, String> properties = new LinkedHashMap<>();
        vertex.getProperties().forEach((key, value) -> properties.put(key, value == null ? "" : String.valueOf(value)));
        String extension = "<bpmn2:extensionElements>" + properties(properties) + "</bpmn2:extensionElements>";
        return switch (vertex.getCpiComponentType()) {
            case START_MESSAGE_EVENT -> String.format("<bpmn2:startEvent id=\"%s\" name=\"%s\">%s%s<bpmn2:messageEventDefinition/></bpmn2:startEvent>", id, name, extension, flows);
            case START_TIMER_EVENT -> String.format("<bpmn2:startEvent id=\"%s\" name=\"%s\">%s%s<bpmn2:timerEventDefinition/></bpmn2:startEvent>", id, name, extension, flows);
            case END_MESSAGE_EVENT -> String.format("<bpmn2:endEvent id=\"%s\" name=\"%s\">%s%s<bpmn2:messageEventDefinition/></bpmn2:endEvent>", id, name, extension, flows);
            case END_EVENT -> String.format("<bpmn2:endEvent id=\"%s\" name=\"%s\">%s%s</bpmn2:endEvent>", id, name, extension, flows);
            case REQUEST_REPLY -> String.format("<bpmn2:serviceTask id=\"%s\" name=\"%s\">%s%s</bpmn2:serviceTask>", id, name,
                "<bpmn2:extensionElements>" + properties(Map.of("componentVersion", "1.0", "activityType", "ExternalCall",
                    "cmdVariantUri", "ctype::FlowstepVariant/cname::ExternalCall/version::1.0.4")) + "</bpmn2:extensionElements>", flows);
            default -> String.format("<bpmn2:callActivity id=\"%s\" name=\"%s\">%s%s</bpmn2:callActivity>", id, name, extension, flows);
        };
    }

    private static String elementPrefix(CPIFlowComponent vertex) {
        return switch (vertex.getCpiComponentType()) {
            case START_MESSAGE_EVENT, START_TIMER_EVENT -> "StartEvent";
            case END_MESSAGE_EVENT, END_EVENT -> "EndEvent";
            case REQUEST_REPLY -> "ServiceTask";
            default -> "CallActivity";
        };
    }

    private static boolean isParticipant(CPIFlowComponent vertex) {
        return vertex.getCpiComponentType() == CPIComponentType.SENDER || vertex.getCpiComponentType() == CPIComponentType.RECEIVER;
    }

    private static String properties(Map<String, String> properties) {
        StringBuilder xml = new StringBuilder();
        properties.forEach((key, value) -> xml.append("<ifl:property><key>").append(escape(key)).append("</key><value>")
            .append(escape(StringUtils.defaultString(value))).append("</value></ifl:property>"));
        return xml.toString();
    }

    private static String escape(String value) {
        return StringEscapeUtils.escapeXml11(value);
    }
}
