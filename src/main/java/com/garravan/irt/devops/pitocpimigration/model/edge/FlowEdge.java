package com.garravan.irt.devops.pitocpimigration.model.edge;

import lombok.Data;

/**
 * An edge of the conversion graph; subclasses are the sequence flows and the message flows of the iFlow.
 */
@Data
public abstract class FlowEdge {

    private String name;
}
