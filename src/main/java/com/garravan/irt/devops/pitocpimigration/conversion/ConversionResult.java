package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.FlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The directed graph the conversion builds: the iFlow steps as vertices and the sequence and message flows
 * between them as edges, kept in insertion order.
 */
public class ConversionResult {

    private final Set<CPIFlowComponent> vertices = new LinkedHashSet<>();
    private final List<Connection> edges = new ArrayList<>();

    public boolean addVertex(CPIFlowComponent vertex) {
        return vertices.add(vertex);
    }

    /**
     * Adds the edge from source to target; both vertices are added to the graph if they are not in it yet.
     */
    public void addEdge(CPIFlowComponent source, CPIFlowComponent target, FlowEdge edge) {
        vertices.add(source);
        vertices.add(target);
        edges.add(new Connection(source, target, edge));
    }

    public Set<CPIFlowComponent> vertexSet() {
        return Collections.unmodifiableSet(vertices);
    }

    public List<Connection> edgeList() {
        return Collections.unmodifiableList(edges);
    }

    public List<Connection> outgoingEdgesOf(CPIFlowComponent vertex) {
        return edges.stream().filter(connection -> connection.getSource().equals(vertex)).toList();
    }

    public List<Connection> incomingEdgesOf(CPIFlowComponent vertex) {
        return edges.stream().filter(connection -> connection.getTarget().equals(vertex)).toList();
    }

    public int calculateCountOfComponentsByType(CPIComponentType cpiComponentType) {
        return (int) vertices.stream().filter(vertex -> vertex.getCpiComponentType() == cpiComponentType).count();
    }

    /**
     * Name of a new message flow of the adapter componentType: the type itself, numbered from the second one on
     * ("SFTP", "SFTP 2", ...).
     */
    public String defineMessageFlowEdgeNameByComponentType(String componentType) {
        long count = edges.stream()
            .map(Connection::getEdge)
            .filter(edge -> edge instanceof MessageFlowEdge messageFlowEdge && Objects.equals(componentType, messageFlowEdge.getComponentType()))
            .count();
        return count == 0 ? componentType : String.format("%s %d", componentType, count + 1);
    }

    /**
     * Name of a new sequence flow leaving the vertex: none for the first one, "Route n" once the vertex branches.
     */
    public String defineSequenceFlowEdgeNameByCPIFlowComponent(CPIFlowComponent source) {
        long count = outgoingEdgesOf(source).stream().filter(connection -> connection.getEdge() instanceof SequenceFlowEdge).count();
        return count == 0 ? null : String.format("Route %d", count + 1);
    }

    /**
     * One edge of the graph with its end points.
     */
    @Getter
    @AllArgsConstructor
    public static class Connection {
        private final CPIFlowComponent source;
        private final CPIFlowComponent target;
        private final FlowEdge edge;
    }
}
