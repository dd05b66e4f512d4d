package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Generic table row.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenericTableRow {

    private String valueTableCell;
}
