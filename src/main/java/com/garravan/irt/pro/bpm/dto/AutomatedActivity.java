package com.garravan.irt.pro.bpm.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * An automated activity of a BPM process: the service interface it calls.
 */
@Data
public class AutomatedActivity implements Serializable {

    private String name;
    private String serviceInterfaceName;
    private String serviceInterfaceNamespace;
}
