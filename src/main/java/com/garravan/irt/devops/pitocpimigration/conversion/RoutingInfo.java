package com.garravan.irt.devops.pitocpimigration.conversion;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The route of the ICO a step belongs to: the receiver and the receiver interface (with its operation mapping),
 * so the steps of one route can be grouped in the same branch or local process.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoutingInfo {

    private String receiver;
    private String receiverInterfaceName;
    private String receiverInterfaceNamespace;
    private String operationMappingName;
}
