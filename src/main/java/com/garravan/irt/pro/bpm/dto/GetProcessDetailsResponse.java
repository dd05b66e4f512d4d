package com.garravan.irt.pro.bpm.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Response of the getProcessDetails operation.
 */
@Data
public class GetProcessDetailsResponse {

    @JsonProperty("return")
    private ProcessDetails _return;

    public ProcessDetails getReturn() {
        return _return;
    }
}
