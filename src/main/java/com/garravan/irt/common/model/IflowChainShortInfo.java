package com.garravan.irt.common.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Short view of an iFlow chain with its sender iFlow and the iFlows it chains.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class IflowChainShortInfo extends CpiObjectShortInfo {

    private CpiObjectShortInfo senderIFlow;

    private List<CpiObjectShortInfo> chainedIFlows = new ArrayList<>();

    public IflowChainShortInfo(IntegrationObject iflowChain, CpiObjectShortInfo senderIFlow, List<CpiObjectShortInfo> chainedIFlows) {
        super(iflowChain);
        this.senderIFlow = senderIFlow;
        this.chainedIFlows = chainedIFlows != null ? chainedIFlows : new ArrayList<>();
    }
}
