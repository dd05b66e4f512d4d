package com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Id of the iFlow resource renaming process just started; its progress is read by this id.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class StartIFlowResourceRenamingProcessResult {

    private String iflowResourceRenamingProcessId;
}
