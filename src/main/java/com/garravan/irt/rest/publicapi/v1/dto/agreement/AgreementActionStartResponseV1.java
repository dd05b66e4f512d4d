package com.garravan.irt.rest.publicapi.v1.dto.agreement;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Returned when an agreement operation is started asynchronously. Poll {@code resultApiPath} to get the status/result
 * of the process.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AgreementActionStartResponseV1 {

    /**
     * Both fields are set through the all-args constructor, so their declared order is processId
     * and then resultApiPath. Reordering them silently swaps the values at call sites.
     */
    @Schema(description = "Id of the asynchronous agreement-action process that was started.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String processId;

    @Schema(description = "API path to poll for the status/result of the started process.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String resultApiPath;

}
