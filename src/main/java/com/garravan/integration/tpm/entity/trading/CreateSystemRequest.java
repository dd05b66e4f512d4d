package com.garravan.integration.tpm.entity.trading;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create system request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateSystemRequest {

    private String name;
    private String alias;
    private String systemType;
    private String purpose;
    @Builder.Default
    private List<TypeSystemWithVersions> typeSystems = new ArrayList<>();
}
