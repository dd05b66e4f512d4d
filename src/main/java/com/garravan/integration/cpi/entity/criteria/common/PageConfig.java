package com.garravan.integration.cpi.entity.criteria.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * $top and $skip of a paged OData request.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageConfig {

    private int top;
    private int skip;

    public static PageConfig create(int top, int skip) {
        return new PageConfig(top, skip);
    }
}
