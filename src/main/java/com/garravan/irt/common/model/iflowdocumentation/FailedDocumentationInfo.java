package com.garravan.irt.common.model.iflowdocumentation;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A failed documentation of an agent as the statistics view lists it: which iFlow, why and when.
 */
@Data
@NoArgsConstructor
public class FailedDocumentationInfo {

    private String documentationId;
    private String trackedObjectId;
    private String trackedObjectName;
    private String packageName;
    private String errorGenerationMsg;
    private Date lastUpdatedAt;
}
