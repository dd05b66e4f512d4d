package com.garravan.content.converter.enumeration;

/**
 * Direction of a content conversion: flat file to XML, or XML to flat file.
 */
public enum ContentConversionType {
    FLAT_TO_XML,
    XML_TO_FLAT
}
