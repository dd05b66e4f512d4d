/*
 * Serializable bean holding two path strings; Lombok generates the no-argument and all-argument
 * constructors, getters, setters and a toString over both.
 */
package com.garravan.diff.core.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class CollectionItemIdentificationRule implements Serializable {

    private String xpathToCollection;
    private String relativePathToElement;

}
