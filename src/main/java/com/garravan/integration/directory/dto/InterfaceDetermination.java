package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Interface determination.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InterfaceDetermination implements Serializable {

    private MessageHeaderID interfaceDeterminationID;
    private InterfaceDetermination interfaceDetermination;
    @Builder.Default
    private List<InterfaceDeterminationRule> rule = new ArrayList<>();
}
