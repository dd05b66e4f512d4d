package com.garravan.integration.cpi.entity.tags;

import java.io.Serializable;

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
public class CustomTag implements Serializable {

    private String name;
    private String value;
}
