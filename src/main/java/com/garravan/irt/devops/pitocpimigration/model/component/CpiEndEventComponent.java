package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;

/**
 * An end event (message end or plain end) of the iFlow; it may carry the info of the PI receiver it ends.
 */
public class CpiEndEventComponent extends CPIFlowComponent {

    public CpiEndEventComponent(CPIComponentType cpiComponentType, String name) {
        super(cpiComponentType, name);
    }

    public CpiEndEventComponent(CPIComponentType cpiComponentType, String name, String piReceiverInfo, RoutingInfo routingInfo) {
        super(cpiComponentType, name, piReceiverInfo, routingInfo);
    }
}
