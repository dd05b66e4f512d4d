package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 answer of a recording request creation: the ids of the started requests.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RecordingRequestCreationResponseV1 {

    @Schema(description = "Ids of the created recording requests")
    private List<String> recordingRequestIds;
}
