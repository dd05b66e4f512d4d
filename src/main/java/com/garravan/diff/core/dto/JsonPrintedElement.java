package com.garravan.diff.core.dto;

import com.garravan.diff.core.enumeration.DiffType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import tools.jackson.databind.JsonNode;

/**
 * A JSON node to print: the field name it is printed under (null for array elements and the
 * root), its diff type (null when unknown), the path of its parent and the separator printed
 * after it.
 */
@Getter
@Setter
@AllArgsConstructor
public class JsonPrintedElement {

    private String fieldName;
    private JsonNode value;
    private DiffType diffType;
    private String path;
    private String separator;
}
