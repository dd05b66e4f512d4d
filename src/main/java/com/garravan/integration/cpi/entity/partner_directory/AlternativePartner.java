package com.garravan.integration.cpi.entity.partner_directory;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Alternative partner.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlternativePartner {

    private String agency;
    private String scheme;
    private String id;
    private String lastModifiedBy;
    private Date createdTime;
    private Date lastModifiedTime;
    private String pid;
}
