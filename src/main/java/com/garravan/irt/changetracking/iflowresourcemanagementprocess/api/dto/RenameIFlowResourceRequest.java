package com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to rename a resource of an iFlow: who asks, in which organization, the resource's tracked object and its
 * new name.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RenameIFlowResourceRequest implements Serializable {

    private String userName;
    private String userTechnicalId;
    private String organizationId;
    private boolean batchMode;
    private boolean skipInitialSynchronization;
    private String resourceTrackedObjectId;
    private String newName;
}
