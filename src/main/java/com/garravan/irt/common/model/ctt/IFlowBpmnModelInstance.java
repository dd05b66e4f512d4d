package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.ByteArrayInputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;

/**
 * The BPMN model of an iFlow read into a Camunda model instance, which gives typed access to its
 * participants, message flows, processes and steps (the ifl properties stay extension elements).
 */
@Getter
@AllArgsConstructor
public class IFlowBpmnModelInstance {

    private final BpmnModelInstance modelInstance;

    public static IFlowBpmnModelInstance create(byte[] bpmnModelXml) {
        if (bpmnModelXml == null) {
            throw new ApplicationModelException("The BPMN model of the iFlow is empty");
        }
        try {
            return new IFlowBpmnModelInstance(Bpmn.readModelFromStream(new ByteArrayInputStream(bpmnModelXml)));
        } catch (RuntimeException ex) {
            throw new ApplicationModelException("Can't read the BPMN model of the iFlow: " + ex.getMessage(), ex);
        }
    }
}
