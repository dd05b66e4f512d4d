package com.garravan.integration.tpm.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agreement life cycle metadata.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgreementLifeCycleMetadata {

    private boolean activated;
    private String updatedStatus;
}
