package com.garravan.integration.tpm.entity;

import java.io.Serializable;
import java.util.Date;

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
public class AdministrativeData implements Serializable {

    private Date modifiedAt;
    private Date createdAt;
    private String modifiedBy;
    private String createdBy;
}
