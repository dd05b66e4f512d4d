package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.enumeration.MessageMappingFunctions;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One mapping applied to the messages of an object (for example to anonymize a field): the field
 * path, the function applied and its arguments.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageMappingObject implements Serializable {

    /**
     * XPath (XML) or JSON path of the mapped field.
     */
    private String path;

    private MessageMappingFunctions function;

    private List<String> arguments;
}
