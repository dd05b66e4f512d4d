package com.garravan.irt.common.model.cpiobjectmodel;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A receiver of an iFlow as read from its BPMN model: system, channel name, component type and
 * address.
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ReceiverMetadata extends CpiEndpointMetadata implements Serializable {

    private String system;

    private String name;

    private String componentType;

    private String url;

    private String credentialName;

    /**
     * Id of the step (e.g. a send step) whose message flow leads to the receiver.
     */
    private String stepId;
}
