package com.garravan.integration.tpm.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tpm business entity.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TpmBusinessEntity {

    private List<String> artifactProperties;
    private String certificateStatus;
    private String parentId;
    private String displayedName;
    private String id;
    private AdministrativeData administrativeData;
    private String objectId;
}
