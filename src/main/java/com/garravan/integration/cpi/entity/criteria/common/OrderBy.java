package com.garravan.integration.cpi.entity.criteria.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An OData $orderby on one property, ascending or descending.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrderBy {

    private String property;
    private boolean ascending;

    public String toODataValue() {
        return property + (ascending ? " asc" : " desc");
    }
}
