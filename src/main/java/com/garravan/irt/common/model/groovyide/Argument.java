package com.garravan.irt.common.model.groovyide;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named argument passed to a script in a script test case.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Argument implements Serializable {

    private String name;

    private String value;
}
