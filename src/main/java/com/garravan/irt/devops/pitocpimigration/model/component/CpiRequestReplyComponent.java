package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;

import lombok.Getter;
import lombok.Setter;

/**
 * A request-reply step of the iFlow; it keeps the PI receiver info of the second and third stage of the call
 * and whether it belongs to the chain started by a scheduler.
 */
@Getter
@Setter
public class CpiRequestReplyComponent extends CPIFlowComponent {

    private String secondStagePiReceiverInfo;
    private String thirdStagePiReceiverInfo;
    private boolean relatedToScheduler;

    public CpiRequestReplyComponent(String name) {
        super(CPIComponentType.REQUEST_REPLY, name);
    }

    public CpiRequestReplyComponent(String name, String secondStagePiReceiverInfo, String thirdStagePiReceiverInfo,
                                    RoutingInfo routingInfo) {
        super(CPIComponentType.REQUEST_REPLY, name, routingInfo);
        this.secondStagePiReceiverInfo = secondStagePiReceiverInfo;
        this.thirdStagePiReceiverInfo = thirdStagePiReceiverInfo;
    }
}
