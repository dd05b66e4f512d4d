/*
 * Mutable bean of comparison settings with Lombok getters and setters; each field starts null or
 * false except trimWhitespacesInXml, which starts true.
 */
package com.garravan.diff.core.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ComparisonParameters {

    private String expectedMessageEncoding;
    private String actualMessageEncoding;
    private int[] arrayOfCountsCharsInComparingBlock;
    private String groupCorrelationKey;
    private String messageCorrelationKey;
    private boolean ignoreXmlAttributes;
    private boolean trimWhitespacesInXml = true;
    private boolean compareXmlAttributes;

}
