package com.garravan.integration.tpm.entity.trading;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create signature verification configuration request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateSignatureVerificationConfigurationRequest {

    private String as2PartnerId;
    private String alias;
}
