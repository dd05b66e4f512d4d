package com.garravan.integration.cpi.entity.security;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A security material of the tenant (user credentials, OAuth2 client credentials, secure
 * parameter): name, kind, description and deployment data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SecurityContent {

    private String name;
    private String kind;
    private String description;
    private String deployedBy;
    private Date deployedOn;
    private String status;
}
