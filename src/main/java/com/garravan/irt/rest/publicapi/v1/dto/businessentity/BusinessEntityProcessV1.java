/*
 * Public v1 view of a business-entity process, filled by the mapper from a process context and
 * documented through OpenAPI schema descriptions; Lombok supplies getters, setters and toString.
 */
package com.garravan.irt.rest.publicapi.v1.dto.businessentity;

import com.garravan.irt.service.b2b.businessentities.domain.BusinessEntityProcessStage;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BusinessEntityProcessV1 {

    @Schema(description = "Id of the process.")
    private String processId;

    @Schema(description = "Current stage of the process.")
    private BusinessEntityProcessStage stage;

    /**
     * Primitive, so an unset flag reads as false.
     */
    @Schema(description = "Whether the process has finished.")
    private boolean finished;

    /**
     * Holds a copy of the context's list, or null when the context had none.
     */
    @Schema(description = "Progress log lines collected while the process runs.")
    private List<String> progressLogs;

    @Schema(description = "Error message if the process failed, otherwise null.")
    private String errorMessage;

    @Schema(description = "Informational message about the process, if any.")
    private String infoMessage;

    /**
     * Both dates are pre-formatted strings, null when the context had no such time.
     */
    @Schema(description = "Start date, format: yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private String startDate;

    @Schema(description = "End date, format: yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private String endDate;

    /**
     * duration and timePassed are primitive longs, so they read as 0 rather than null when the
     * context supplies nothing else.
     */
    @Schema(description = "Total duration in milliseconds, 0 until the process finishes.")
    private long duration;

    @Schema(description = "Time elapsed so far in milliseconds.")
    private long timePassed;

}
