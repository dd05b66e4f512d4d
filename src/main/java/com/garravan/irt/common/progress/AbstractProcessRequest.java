package com.garravan.irt.common.progress;

import com.garravan.irt.common.util.Validator;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Common part of the requests that start a background process: the request id that identifies
 * the process, the organization, the user who started it and how it runs.
 */
@Getter
@Setter
@ToString
public abstract class AbstractProcessRequest implements Serializable {

    private String requestId;
    private String organizationId;
    private String currentUserName;
    private String currentUserTechnicalId;
    /**
     * When true, the synchronization of the involved objects before the process starts is skipped.
     */
    private boolean skipInitialSynchronization;
    /**
     * When true, the process uses the batch SQL session.
     */
    private boolean useBatchSqlSession;

    /**
     * Registers the errors of the fields every process request has: the organization it runs for.
     */
    protected void validateCommonParams(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(organizationId, "organizationId must be defined");
    }
}
