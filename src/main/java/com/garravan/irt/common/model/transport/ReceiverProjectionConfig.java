package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A receiver of an ICO ("party|component") in the projection of the ICO onto a target system:
 * whether it is excluded or ignored, and its receiver interfaces.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverProjectionConfig implements Serializable {

    private String name;

    private boolean excluded;

    private boolean ignored;

    @Builder.Default
    private List<InterfaceProjectionConfig> interfaceProjectionConfigs = new ArrayList<>();
}
