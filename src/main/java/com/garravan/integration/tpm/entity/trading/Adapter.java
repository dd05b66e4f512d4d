package com.garravan.integration.tpm.entity.trading;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Adapter.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Adapter {

    private String name;
    private String version;
}
