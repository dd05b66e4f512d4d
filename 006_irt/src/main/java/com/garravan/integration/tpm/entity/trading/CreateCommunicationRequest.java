package com.garravan.integration.tpm.entity.trading;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create communication request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateCommunicationRequest {

    private String direction;
    private String adapterType;
    private String name;
    private String alias;
    private String securityConfigurationMode;
    private String as2PartnerId;
    private List<String> configurationProperties;
    private String userAccount;
}
