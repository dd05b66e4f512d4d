package com.garravan.integration.cpi.entity.cpi_api_package.document;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The additional attributes of an url document (its url).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AdditionalAttributes {

    private List<String> url;
}
