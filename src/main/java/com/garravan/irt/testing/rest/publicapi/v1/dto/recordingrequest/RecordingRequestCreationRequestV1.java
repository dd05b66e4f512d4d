package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 request to start recording the messages of integration objects, one recording
 * request per object, each with the object's recording configuration.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class RecordingRequestCreationRequestV1 {

    @Schema(description = "Ids of the integration objects to record", requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> integrationObjectIds;
}
