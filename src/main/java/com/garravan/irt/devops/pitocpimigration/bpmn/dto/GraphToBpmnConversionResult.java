package com.garravan.irt.devops.pitocpimigration.bpmn.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The BPMN XML of the iFlow made from the conversion graph, with the ids of the elements the post-processing
 * links to: the message flow of each PI receiver and the elements around the request reply started by the scheduler.
 */
@Data
@NoArgsConstructor
public class GraphToBpmnConversionResult {

    private String bpmnXmlCpiIflow;
    private Map<String, String> piReceiverInfoToIFlowElementId = new LinkedHashMap<>();
    private String messageFlowIdOfRequestReplyRelatedToScheduler;
    private String iflowElementIdAfterRequestReplyRelatedToScheduler;
}
