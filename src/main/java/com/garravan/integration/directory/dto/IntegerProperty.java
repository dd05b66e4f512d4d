package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Integer property.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegerProperty implements Serializable {

    private String name;
    private String value;
}
