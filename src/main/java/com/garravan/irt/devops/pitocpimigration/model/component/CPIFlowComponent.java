package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A vertex of the conversion graph: one step of the CPI iFlow with the properties of its BPMN element.
 * Vertices are compared by their generated id, so two steps with the same name stay distinct.
 */
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
public class CPIFlowComponent {

    @EqualsAndHashCode.Include
    @ToString.Include
    private final String id = UUID.randomUUID().toString();
    private final CPIComponentType cpiComponentType;
    @ToString.Include
    private String name;
    /**
     * Information about the PI receiver the step belongs to (shown in the iFlow element description).
     */
    private String piReceiverInfo;
    private RoutingInfo routingInfo;
    private int elementIndex;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private boolean putInMappingsLocalProcess;
    private boolean putInOutboundConversionLocalProcess;
    private boolean lastElementRelatedToScheduler;

    public CPIFlowComponent(CPIComponentType cpiComponentType) {
        this.cpiComponentType = cpiComponentType;
    }

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name) {
        this(cpiComponentType);
        this.name = name;
    }

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name, RoutingInfo routingInfo) {
        this(cpiComponentType, name);
        this.routingInfo = routingInfo;
    }

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name, String piReceiverInfo, RoutingInfo routingInfo) {
        this(cpiComponentType, name, routingInfo);
        this.piReceiverInfo = piReceiverInfo;
    }
}
