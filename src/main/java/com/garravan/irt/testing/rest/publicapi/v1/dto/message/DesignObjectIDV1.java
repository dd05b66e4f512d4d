package com.garravan.irt.testing.rest.publicapi.v1.dto.message;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 view of a design object (interface name, namespace and software component version).
 */
@Getter
@Setter
@ToString
public class DesignObjectIDV1 {

    private String name;
    private String namespace;
    private String softwareComponentVersionID;
}
