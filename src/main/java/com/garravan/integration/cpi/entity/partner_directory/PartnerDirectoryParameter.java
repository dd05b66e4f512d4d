package com.garravan.integration.cpi.entity.partner_directory;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Partner directory parameter.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PartnerDirectoryParameter {

    private String contentType;
    private String value;
    private Date modificationDate;
    private String pid;
    private String id;
    private String modifiedBy;
    private Date createdTime;
    private PartnerDirectoryParameterType type;
}
