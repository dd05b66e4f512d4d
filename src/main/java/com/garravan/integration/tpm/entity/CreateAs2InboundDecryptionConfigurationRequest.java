package com.garravan.integration.tpm.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create as2 inbound decryption configuration request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateAs2InboundDecryptionConfigurationRequest {

    private String alias;
    private String userAccount;
    private String privateKeyAlias;
}
