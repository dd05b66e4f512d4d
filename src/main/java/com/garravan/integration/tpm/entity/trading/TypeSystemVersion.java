package com.garravan.integration.tpm.entity.trading;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Type system version.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TypeSystemVersion {

    private String id;
    private String displayId;
}
