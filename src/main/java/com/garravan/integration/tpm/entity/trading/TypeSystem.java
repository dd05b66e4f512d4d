package com.garravan.integration.tpm.entity.trading;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Type system.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TypeSystem {

    private String id;
    private String acronym;
    private String name;
    private List<String> versions;
}
