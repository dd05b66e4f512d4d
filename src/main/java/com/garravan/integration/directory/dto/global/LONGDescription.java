package com.garravan.integration.directory.dto.global;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * L o n g description.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LONGDescription {

    private String value;
    private String languageCode;
}
