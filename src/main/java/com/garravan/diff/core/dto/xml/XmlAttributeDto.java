/*
 * Serializable bean for one XML attribute: name, value, two path strings and a DiffType, set
 * through Lombok's all-argument constructor or setters.
 */
package com.garravan.diff.core.dto.xml;

import com.garravan.diff.core.enumeration.DiffType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@AllArgsConstructor
@Setter
public class XmlAttributeDto implements Serializable {

    private String name;
    private String value;
    private String uniquePath;
    private String path;
    private DiffType diffType;

}
