package com.garravan.irt.common.model.cpiobjectmodel;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Base of the sender and receiver endpoint descriptions read from an iFlow model.
 */
@Data
@NoArgsConstructor
public abstract class CpiEndpointMetadata implements Serializable {

    /**
     * Id of the participant (sender or receiver) element in the BPMN model.
     */
    private String participantId;

    /**
     * Id of the message flow (channel) element in the BPMN model.
     */
    private String messageFlowId;

    private String adapterType;
}
