package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Generic property.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenericProperty {

    private String name;
    private String propertyValue;
}
