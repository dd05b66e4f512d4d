package com.garravan.integration.tpm.entity.integrationadvisory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Mig version.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MigVersion {

    private String messageTemplate;
}
