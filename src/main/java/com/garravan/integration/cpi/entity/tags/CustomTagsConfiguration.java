package com.garravan.integration.cpi.entity.tags;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Custom tags configuration.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CustomTagsConfiguration {

    private String tagName;
    private boolean isMandatory;
}
