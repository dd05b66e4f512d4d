package com.garravan.irt.common.facade;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

/**
 * Comparison of tracked object versions and payloads.
 */
public interface TrackedObjectsComparisonServiceFacade {

    DiffReport compareAndBuildReport(byte[] oldPayload, byte[] newPayload, FileType fileType);

    /**
     * Compares the payload of an existing object with the payload to upload; the names and
     * package are those the new version will have. With simplifiedPayloadDiff, iFlow payloads are
     * reduced to their main elements first.
     */
    DiffReport compareAndBuildReport(TrackedObject oldTrackedObject, TrackedObject newTrackedObject, byte[] oldPayload, byte[] newPayload,
                                     String newObjectName, String newPackageName, FileType fileType, String oldContentType,
                                     String newContentType, String organizationId, boolean simplifiedPayloadDiff);

    ComparisonResultIFlowsPartsResponse compareSimplifiedIFlowPartsPayloadVersions(byte[] oldBpmnModel, byte[] newBpmnModel, List<String> elementNames);
}
