package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Generic property table.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenericPropertyTable {

    private String name;
    private String valueTableRow;
}
