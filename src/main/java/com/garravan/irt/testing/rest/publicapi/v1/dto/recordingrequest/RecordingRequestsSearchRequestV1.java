package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.enumeration.RecordingStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 recording request search; fields not given don't narrow the search. The requests
 * are always limited to the caller's organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class RecordingRequestsSearchRequestV1 {

    @Schema(description = "Ids of the recording requests")
    private List<String> recordingRequestIds;
    @Schema(description = "Id of the recorded integration object")
    private String integrationObjectId;
    @Schema(description = "Ids of the testing templates the recording requests were made for")
    private List<String> testingTemplateIds;
    @Schema(description = "States of the recording requests (STARTED, FINISHED)")
    private List<RecordingStatus> recordingStatuses;
}
