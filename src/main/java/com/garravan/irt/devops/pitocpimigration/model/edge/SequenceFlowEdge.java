package com.garravan.irt.devops.pitocpimigration.model.edge;

import lombok.NoArgsConstructor;

/**
 * A sequence flow between two steps of the same process.
 */
@NoArgsConstructor
public class SequenceFlowEdge extends FlowEdge {

    public SequenceFlowEdge(String name) {
        setName(name);
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
