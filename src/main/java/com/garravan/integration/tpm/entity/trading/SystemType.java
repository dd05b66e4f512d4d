package com.garravan.integration.tpm.entity.trading;

import com.garravan.integration.tpm.entity.AdministrativeData;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * System type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemType {

    private String id;
    private String name;
    private String deploymentType;
    private String sapProduct;
    private String documentSchemaVersion;
    private String artifactStatus;
    private String uniqueId;
    private String artifactType;
    private String displayName;
    private AdministrativeData administrativeData;
    private Map<String, List<String>> searchableAttributes;
}
