package com.garravan.irt.pro.bpm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

/**
 * Details of one active BPM process version: its name and automated activities.
 */
@Data
public class ProcessDetails implements Serializable {

    private String name;
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<AutomatedActivity> automatedActivities = new ArrayList<>();
}
