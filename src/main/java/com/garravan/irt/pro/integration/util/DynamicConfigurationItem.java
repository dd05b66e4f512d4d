package com.garravan.irt.pro.integration.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One entry of the dynamic configuration of a PI message: namespace, name and value.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class DynamicConfigurationItem {

    private String namespace;
    private String name;
    private String value;
}
