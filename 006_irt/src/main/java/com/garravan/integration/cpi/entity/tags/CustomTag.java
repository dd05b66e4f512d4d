package com.garravan.integration.cpi.entity.tags;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A custom tag value of a package.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CustomTag {

    private String name;
    private String value;
}
