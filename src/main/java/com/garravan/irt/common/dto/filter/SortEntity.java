package com.garravan.irt.common.dto.filter;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One ORDER BY entry of a paged filter: a column name from the filter's allowed list and a
 * direction.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SortEntity {

    private String columnName;
    private SortDirection sortDirection;

    public enum SortDirection {
        ASC,
        DESC
    }
}
