package com.garravan.integration.tpm.entity.trading;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create identifier request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateIdentifierRequest {

    private String alias;
    private String typeSystemId;
    private String identifierId;
    private String schemeName;
    private String schemeCode;
}
