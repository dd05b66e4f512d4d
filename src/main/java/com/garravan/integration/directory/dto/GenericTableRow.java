package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
public class GenericTableRow implements Serializable {

    @Builder.Default
    private List<GenericTableRowTableCell> valueTableCell = new ArrayList<>();
}
