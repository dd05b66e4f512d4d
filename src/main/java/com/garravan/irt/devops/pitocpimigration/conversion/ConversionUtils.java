package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;

/**
 * Helpers to grow the conversion graph.
 */
public final class ConversionUtils {

    private ConversionUtils() {
    }

    /**
     * Adds vertex after parentVertex (linked by a sequence flow) and returns it, the new parent of the next step.
     */
    public static <T extends CPIFlowComponent> T addNextVertex(ConversionResult conversionResult, CPIFlowComponent parentVertex, T vertex) {
        conversionResult.addVertex(vertex);
        if (parentVertex != null) {
            conversionResult.addEdge(parentVertex, vertex,
                new SequenceFlowEdge(conversionResult.defineSequenceFlowEdgeNameByCPIFlowComponent(parentVertex)));
        }
        return vertex;
    }
}
