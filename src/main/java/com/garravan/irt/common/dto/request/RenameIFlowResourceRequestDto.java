package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Renames an iFlow resource tracked object.
 */
@Getter
@Setter
@ToString
public class RenameIFlowResourceRequestDto {

    private String resourceTrackedObjectId;
    private String newName;
    private boolean skipInitialSynchronization;
}
