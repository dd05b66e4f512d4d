package com.garravan.integration.directory.dto;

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
public class InterfaceDetermination {

    private String interfaceDeterminationID;
    private InterfaceDetermination interfaceDetermination;
    private String rule;
}
