package com.garravan.integration.tpm.entity.trading;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Type system with versions.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TypeSystemWithVersions {

    private String id;
    private String name;
    private List<String> versions;
}
