package com.garravan.integration.cpi.entity.cpi_api_package.document;

@lombok.Data
public class AdditionalAttributes {
}
