package com.garravan.integration.directory.dto;

import java.io.Serializable;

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
public class GenericProperty implements Serializable {

    private String name;
    private PropertyValue propertyValue;
}
