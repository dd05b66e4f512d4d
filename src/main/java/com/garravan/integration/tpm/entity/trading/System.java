package com.garravan.integration.tpm.entity.trading;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * System.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class System {

    private String id;
    private String name;
    private String purpose;
    private String alias;
    private String systemType;
    private String rawPayload;
}
