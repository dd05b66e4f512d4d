package com.garravan.irt.devops.landscape.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Removes the chain link between two binary landscapes.
 */
@Getter
@Setter
@ToString
public class DeleteBinaryLandscapeLinkRequest {

    private String predecessorLandscapeId;
    private String successorLandscapeId;
}
