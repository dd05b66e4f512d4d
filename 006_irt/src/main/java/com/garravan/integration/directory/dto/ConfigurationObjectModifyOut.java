package com.garravan.integration.directory.dto;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Configuration object modify out.
 */
@Data
@Builder
@NoArgsConstructor
public class ConfigurationObjectModifyOut {

}
