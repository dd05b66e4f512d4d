package com.garravan.irt.common.model.enumeration;

/**
 * Category of an external definition (WSDL, XSD ...) referenced by a tracked object.
 */
public enum ExternalDefinitionCategory {

    WSDL,
    XSD,
    EDMX,
    OTHER;
}
