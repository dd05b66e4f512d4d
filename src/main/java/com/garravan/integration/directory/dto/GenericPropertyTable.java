package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
public class GenericPropertyTable implements Serializable {

    private String name;
    @Builder.Default
    private List<GenericTableRow> valueTableRow = new ArrayList<>();
}
