package com.garravan.irt.pro.bpm.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

/**
 * Response of the getActiveProcesses operation.
 */
@Data
public class GetActiveProcessesResponse {

    @JsonProperty("return")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<ProcessInfo> _return = new ArrayList<>();

    public List<ProcessInfo> getReturn() {
        return _return;
    }
}
