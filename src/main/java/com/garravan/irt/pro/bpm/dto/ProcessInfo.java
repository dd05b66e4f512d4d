package com.garravan.irt.pro.bpm.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * An active BPM process definition as listed by the BPM service.
 */
@Data
public class ProcessInfo implements Serializable {

    private String name;
    private String activeVersionId;
}
