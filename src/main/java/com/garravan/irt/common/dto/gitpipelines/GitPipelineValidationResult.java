package com.garravan.irt.common.dto.gitpipelines;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of the Git pipeline validation of an iFlow: a status and the content of the validation
 * file.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GitPipelineValidationResult {

    private Status status;
    private String pipelineValidationContent;

    public enum Status {
        VALIDATION_DISABLED,
        SUCCESS,
        WARNING,
        FAILED,
        FILE_NOT_FOUND
    }
}
