package com.garravan.irt.common.model.supporttool.dto;

import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Body of the requests creating or updating an external integration (e-mail or webhook target).
 */
@Data
@NoArgsConstructor
public class CreateOrUpdateExternalIntegrationRequest {

    private String name;

    private ExternalIntegrationType integrationType;

    private String email;

    private String url;

    private boolean basicAuth;

    private String username;

    @ToString.Exclude
    private String password;
}
