package com.garravan.integration.cpi.entity.partner_directory;

/**
 * Kind of a Partner Directory parameter: StringParameters or BinaryParameters of the Partner
 * Directory API.
 */
public enum PartnerDirectoryParameterType {
    STRING_PARAMETER,
    BINARY_PARAMETER
}
