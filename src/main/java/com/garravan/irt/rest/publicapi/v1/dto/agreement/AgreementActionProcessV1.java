/*
 * Mutable bean carrying the public status of one agreement-action process; Lombok supplies its
 * accessors and toString, and AgreementActionStructMapperV1Impl fills it from the process context.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agreement;

import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Projection of {@link com.garravan.irt.service.agreement.domain.AgreementActionProcessContext}.
 */
@Getter
@Setter
@ToString
public class AgreementActionProcessV1 {

    /**
     * Filled from the context's requestId, so a client's process id is the same value the service
     * knows as the request id.
     */
    private String processId;

    @Schema(description = "Current stage of the process.")
    private AgreementActionProcessStage stage;

    private boolean finished;

    private List<String> progressLogs;

    private String errorMessage;

    private String infoMessage;

    /**
     * Kept as a String: the mapper formats the context's start time here and leaves it null when
     * the context has none.
     */
    @Schema(description = "Start date, format: yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private String startDate;

    @Schema(description = "End date, format: yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private String endDate;

    private long duration;

    private long timePassed;

}
