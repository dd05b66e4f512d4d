package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Generic table row table cell.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenericTableRowTableCell implements Serializable {

    private String columnName;
    private String value;
}
