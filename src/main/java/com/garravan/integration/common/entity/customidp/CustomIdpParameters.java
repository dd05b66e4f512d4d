package com.garravan.integration.common.entity.customidp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the web UI login through a custom identity provider needs: the Integration Suite
 * application id and the template of the redirect request url (host, application id, host).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomIdpParameters {

    private String integrationSuiteApplicationId;
    private String redirectRequestUrlTemplate;
}
