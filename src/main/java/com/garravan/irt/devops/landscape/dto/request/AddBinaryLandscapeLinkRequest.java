package com.garravan.irt.devops.landscape.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Chains two binary landscapes: the successor continues where the predecessor's target ends.
 */
@Getter
@Setter
@ToString
public class AddBinaryLandscapeLinkRequest {

    private String predecessorLandscapeId;
    private String successorLandscapeId;
}
