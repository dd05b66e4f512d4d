/*
 * Response body sent when an asynchronous business-entity process starts, carrying the process id
 * and the path a caller polls for status or result; Lombok generates accessors, toString and both
 * constructors.
 */
package com.garravan.irt.rest.publicapi.v1.dto.businessentity;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class BusinessEntityProcessStartResponseV1 {

    @Schema(
        description = "Id of the asynchronous business-entity process that was started.",
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    private String processId;

    /**
     * The all-args constructor takes processId first and resultApiPath second, following field
     * declaration order.
     */
    @Schema(
        description = "API path to poll for the status/result of the started process.",
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    private String resultApiPath;

}
