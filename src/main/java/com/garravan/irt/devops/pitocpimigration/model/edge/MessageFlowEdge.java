package com.garravan.irt.devops.pitocpimigration.model.edge;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A message flow between a participant (sender or receiver) and the process: the adapter, with the
 * parameters computed by the channel's XSLT.
 */
@Getter
@Setter
public class MessageFlowEdge extends FlowEdge {

    private String componentType;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private boolean xsltFound = true;
    private String externalCallType;
    private boolean addScheduler;
    private AdditionalContentModifier contentModifierBeforeConnection;
    private AdditionalContentModifier contentModifierAfterConnection;
}
