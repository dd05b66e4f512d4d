package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Design object i d.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DesignObjectID implements Serializable {

    private String name;
    private String namespace;
    private String softwareComponentVersionID;
    private String receiverInterfaceRule;
    private String receiver;
}
