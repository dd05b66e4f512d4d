package com.garravan.integration.tpm.entity.trading;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The profile configuration of a company or partner profile: its id and its JSON as TPM returns it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProfileConfiguration {

    private String id;
    private String rawPayload;
}
