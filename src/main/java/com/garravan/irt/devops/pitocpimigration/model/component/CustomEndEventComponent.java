package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;

/**
 * A message end event that also carries the properties of a content modifier.
 */
public class CustomEndEventComponent extends CPIFlowComponent {

    public CustomEndEventComponent(String name, String piReceiverInfo, RoutingInfo routingInfo) {
        super(CPIComponentType.END_MESSAGE_EVENT, name, piReceiverInfo, routingInfo);
    }
}
