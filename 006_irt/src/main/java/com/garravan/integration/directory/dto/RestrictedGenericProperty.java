package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Restricted generic property.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RestrictedGenericProperty {

    private String name;
    private String value;
}
