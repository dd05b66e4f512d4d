package com.garravan.integration.tpm.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Administrative data.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AdministrativeData {

    private String modifiedAt;
    private String createdAt;
    private String modifiedBy;
    private String createdBy;
}
