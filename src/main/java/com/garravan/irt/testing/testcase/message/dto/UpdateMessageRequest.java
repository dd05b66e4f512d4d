package com.garravan.irt.testing.testcase.message.dto;

import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.RunStepProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Changes a recorded message: either its payload as edited text (stringifiedPayloadChanged) or as
 * another uploaded payload (payloadId), and its dynamic configuration and trace properties.
 * forceUpdate allows a payload of another file type.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "newMessagePayload")
public class UpdateMessageRequest {

    private boolean stringifiedPayloadChanged;
    private String newMessagePayload;
    private String payloadId;
    private List<DynamicProperty> dynamicProperties;
    private List<RunStepProperty> traceMessageProperties;
    private boolean forceUpdate;
}
